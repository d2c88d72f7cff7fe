/*
 * Typed wrapper over the private SharedPreferences file "setting". The last constructed instance
 * becomes the global one returned by getInstance(). init() must run before any get or set, because
 * until then the backing store is null. Setters commit through apply(), which updates memory at
 * once and writes to disk in the background without reporting failure. release() drops the store
 * again until the next init().
 */
package com.lorsalix.cleanmaster;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager
{
    /**
     * Replaced by each new construction, so the last instance built wins.
     */
    private static      PrefsManager        instance    = null;

    /**
     * Null until init() and again after release(); in that state every getter and setter throws
     * NullPointerException.
     */
    private             SharedPreferences   setting     = null;



	/**********************************************************************************************
     * 名称 : PrefsManager
     * 功能 : 构造函数
     *
     *********************************************************************************************/
    public PrefsManager()
    {
        // Only registers the instance and opens nothing, because AppMain builds it inside its own
        // constructor, before init() can usefully reach the context.
        instance = this;
    }


    /**********************************************************************************************
     * 名称 : getInstance
     * 功能 : 获得单例对象
     *
     *********************************************************************************************/
    public static PrefsManager getInstance()
    {
        return instance;
    }


	/**********************************************************************************************
     * 名称 : setFloat
     * 功能 : 存储float配置
     *
     *********************************************************************************************/
    public void setFloat(String key, float value)
    {
        SharedPreferences.Editor editor = setting.edit();
        editor.putFloat(key, value);
        // A get on this store right after apply() already sees the new value, even before the disk
        // write finishes.
        editor.apply();
    }


	/**********************************************************************************************
     * 名称 : setInt
     * 功能 : 存储int配置
     *
     *********************************************************************************************/
    public void setInt(String key, int value)
    {
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt(key, value);
        editor.apply();
    }


	/**********************************************************************************************
     * 名称 : setLong
     * 功能 : 存储long配置
     *
     *********************************************************************************************/
    public void setLong(String key, long value)
    {
        SharedPreferences.Editor editor = setting.edit();
        editor.putLong(key, value);
        editor.apply();
    }


	/**********************************************************************************************
     * 名称 : setString
     * 功能 : 存储String配置
     *
     *********************************************************************************************/
    public void setString(String key, String value)
    {
        SharedPreferences.Editor editor = setting.edit();
        editor.putString(key, value);
        editor.apply();
    }


	/**********************************************************************************************
     * 名称 : setBoolean
     * 功能 : 存储Boolean配置
     *
     *********************************************************************************************/
    public void setBoolean(String key, boolean value)
    {
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


	/**********************************************************************************************
     * 名称 : getFloat
     * 功能 : 获得float配置
     *
     *********************************************************************************************/
    public float getFloat(String key, float defaultValue)
    {
        return setting.getFloat(key, defaultValue);
    }


	/**********************************************************************************************
     * 名称 : getInt
     * 功能 : 获得int配置
     *
     *********************************************************************************************/
    public int getInt(String key, int defaultValue)
    {
        // A key that was stored with a different type makes SharedPreferences throw
        // ClassCastException instead of returning the default.
        return setting.getInt(key, defaultValue);
    }


    /**********************************************************************************************
     * 名称 : getLong
     * 功能 : 获得long配置
     *
     *********************************************************************************************/
    public long getLong(String key, long defaultValue)
    {
        return setting.getLong(key, defaultValue);
    }


	/**********************************************************************************************
     * 名称 : getString
     * 功能 : 获得string配置
     *
     *********************************************************************************************/
    public String getString(String key, String defaultValue)
    {
        return setting.getString(key, defaultValue);
    }


    /**********************************************************************************************
     * 名称 : init
     * 功能 : 初始化
     *
     *********************************************************************************************/
    public void init()
    {
        // Calling it again keeps the existing store. It needs AppMain.getInstance() to be
        // non-null, so AppMain's constructor must already have run.
        if( setting == null )
        {
            setting = AppMain.getInstance().getSharedPreferences("setting", Context.MODE_PRIVATE);
        }
    }


    /**********************************************************************************************
     * 名称 : getBoolean
     * 功能 : 获得Boolean值
     *
     *********************************************************************************************/
    public boolean getBoolean(String key, boolean defaultValue)
    {
        return setting.getBoolean(key, defaultValue);
    }


	/**********************************************************************************************
     * 名称 : release
     * 功能 : release setting
     *
     *********************************************************************************************/
    public void release()
    {
        // Drops only this wrapper's reference; values already applied stay in the file, and a
        // later init() reloads them.
        if(setting != null)
            setting = null;
    }
}
