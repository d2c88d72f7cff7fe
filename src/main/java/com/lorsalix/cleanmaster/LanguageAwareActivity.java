/*
 * Base activity that applies the stored language when created, relaunches itself when the resolved
 * language later differs, and records how long each screen stays resumed.
 */
package com.lorsalix.cleanmaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.lorsalix.cleanmaster.Act.settings.ActSettingLanguage;

import java.util.Locale;

public class LanguageAwareActivity extends Activity
{
    /**
     * The resolved code seen at creation, such as "de" on a German device set to "system".
     * onWindowFocusChanged compares against it, and nothing else updates it.
     */
    private String              language    = "system";

    private long                resumeTime  = 0;


    private void applyLanguage()
    {
        language = PrefsManager.getInstance().getString("Language", "system");
        if(language.equals("system")) // 默认跟随系统语言
        {
            language = Locale.getDefault().getLanguage();
        }
        AppMain.getInstance().applyLanguage();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        applyLanguage();
    }



    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        super.onCreate(savedInstanceState, persistentState);
        applyLanguage();
    }



    @Override
    protected void onNewIntent(Intent intent)
    {
        // An intent with no action finishes this instance and starts a fresh one of the same
        // class; an intent carrying an action is ignored.
        if( intent.getAction() == null )
        {
            finish();
            Intent newIntent = new Intent(this, getClass());
            startActivity(newIntent);
        }
    }



    @Override
    protected void onPause()
    {
        String className =getClass().getName();
        // Keeps only the simple class name, so a.b.ActMain becomes ActMain.
        int idx = className.lastIndexOf('.');
        if( idx != -1 )
        {
            className = className.substring(idx + 1);
        }

        long usageTime = System.currentTimeMillis() - resumeTime;
        if( usageTime > 0 )
        {
            AppMain.getInstance().getAnalytics().record("UI.UsageTime." + className, usageTime);
        }

        super.onPause();
    }



    @Override
    protected void onResume()
    {
        super.onResume();
        resumeTime = System.currentTimeMillis();
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        String newLanguage = PrefsManager.getInstance().getString("Language", "system");
        if(newLanguage.equals("system")) // 默认跟随系统语言
        {
            newLanguage = Locale.getDefault().getLanguage();
        }

        if(!newLanguage.equals(language))
        {
            // Relaunches unless this is the language settings screen with languageChanged set.
            // Since language is not updated here, each focus gain repeats the relaunch while the
            // two codes differ.
            if( !(this instanceof ActSettingLanguage) || !((ActSettingLanguage)this).languageChanged )
            {
                Intent intent = new Intent(this, getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }
}
