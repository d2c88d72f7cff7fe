/*
 * Application subclass that acts as the hub for the whole process. The constructor prepares the
 * app data directory and reads flag files. It then publishes the singleton and builds the
 * preferences, thumbnail cache, stat store, file tracker and logic controller objects, without
 * opening most of them. onCreate initializes preferences, reads the version and channel, and opens
 * the stat store. It then loads or creates a saved device ID, records device stats, starts the
 * file tracker and logic thread, and applies the language. onTerminate stops those pieces again in
 * reverse, so the managers are usable only between onCreate and onTerminate.
 */
package com.lorsalix.cleanmaster;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.lorsalix.cleanmaster.UIPresent.DeviceInfo;
import com.lorsalix.cleanmaster.appmgr.AppMgr;
import com.lorsalix.cleanmaster.cache.ThumbCache;
import com.lorsalix.cleanmaster.logic.LogicThreadController;
import com.lorsalix.cleanmaster.stat.StatStore;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.cleanmaster.util.FileSystem;
import com.lorsalix.cleanmaster.common.thread.CrashHandler;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;

import java.io.File;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

/**
 * Application singleton. The constructor builds the shared managers, onCreate opens and starts
 * them, and onTerminate stops them. getInstance() returns null until the constructor has run.
 */
@SuppressWarnings("PointlessBooleanExpression")
public class AppMain extends Application
{

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 单例对象
    private static AppMain          s_pInstance         = null;



    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 成员对象

    private FileSystem              m_pFileTracker      = null;
    private ThumbCache              m_pThumbCache       = null;
    /**
     * Opened in onCreate before its first record() call, and closed near the end of onTerminate
     * after the shutdown record.
     */
    private StatStore               m_pTrackDb          = null;
    /**
     * Started near the end of onCreate after the file tracker steps, and stopped first in
     * onTerminate.
     */
    private LogicThreadController   m_pLogicThreadCtrl  = null;

    private CrashHandler            m_pCrashHandler     = new CrashHandler();

    // 用于记录应用启动耗时
    private long                    m_startTime;

    // cache the settings
    private PrefsManager            m_settings          = null;

    // persistent device UUID
    private UUID                    m_pDeviceId         = null;


    /**********************************************************************************************
     * 名称 : AppMain
     * 功能 : 构造函数
     *
     *********************************************************************************************/
    public AppMain()
    {
        super();

        // file system tracker
        m_pFileTracker = new FileSystem(this);
        // Taken before the directory setup and manager construction, so the App.Startup.Time
        // recorded at the end of onCreate covers the constructor and onCreate together.
        m_startTime = System.currentTimeMillis();

        // 检查应用数据目录是否已经就绪，创建目录失败时logcat输出Error信息
        File appPath = new File(CommonUtils.appDir);
        // Three cases decide success: a missing path succeeds if mkdirs does; a path that exists
        // as a plain file must be deleted and recreated, and counts only if both steps succeed; an
        // existing directory succeeds at once.
        boolean createSuccessful = false;
        if( !appPath.exists() )
        {
            if( appPath.mkdirs() )
            {
                createSuccessful = true;
            }
        }
        else if( !appPath.isDirectory() )
        {
            boolean deleted = appPath.delete();
            if( appPath.mkdirs() )
            {
                createSuccessful = deleted;
            }
        }
        else
        {
            createSuccessful = true;
        }
        if( !createSuccessful )
        {
            // Failure is only logged and construction continues.
            Log.e("CleanMaster.Exception", "Create AppPath failed!");
        }

        {
            // Set before any manager is built, because PrefsManager.init() later reaches the
            // context through getInstance().
            s_pInstance = this;

            // upload crash dumps in background
            new PriorityThread("CrashDumpUploadThread")
            {
                @Override
                public void run()
                {
                    // Runs on its own thread, concurrently with the rest of the constructor and
                    // onCreate, so no startup step waits for it.
                    CrashHandler.sendCrashFiles();
                }
            }.start();

            // Each flag is only the existence of a file under appDir; its contents are never read,
            // and here a flag can only be switched on, never off. debugEnabled later feeds the
            // file tracker init and the UUID check in onCreate.
            File debugFlag = new File(CommonUtils.appDir + "debug");
            if( debugFlag.exists() )
            {
                CommonUtils.debugEnabled = true;
            }
            File newFeatureFlag = new File(CommonUtils.appDir + "newfeature");
            if( newFeatureFlag.exists() )
            {
                CommonUtils.newFeatureEnabled = true;
            }
            File developModeFlag = new File(CommonUtils.appDir + "develop");
            if( developModeFlag.exists() )
            {
                CommonUtils.developModeEnabled = true;
            }
            // Built without a backing store; its getters and setters only work after init() runs
            // at the start of onCreate.
            m_settings = new PrefsManager();
            m_pThumbCache = new ThumbCache(this, CommonUtils.thumbCacheDbPath);
            // Only constructed here; it is opened in onCreate before anything is recorded.
            m_pTrackDb = new StatStore(CommonUtils.statDbPath);

            m_pLogicThreadCtrl = new LogicThreadController();

            try
            {
                // Any exception from getBytes or from the encryption call is logged, and
                // construction still completes.
                CommonUtils.encryptFile(CommonUtils.needCryptPath,"Hello World!".getBytes("UTF-8"));
            }
            catch(Exception e)
            {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        }
    }



    /**********************************************************************************************
     * 名称 : getInstance
     * 功能 : 获得单例对象
     *
     *********************************************************************************************/
    public static AppMain getInstance()
    {
        return s_pInstance;
    }



    /**********************************************************************************************
     * 名称 : getTracker
     * 功能 : 获得文件系统管理器
     *
     *********************************************************************************************/
    public FileSystem getTracker()
    {
        return m_pFileTracker;
    }


    /**********************************************************************************************
     * 名称 : getImageLoader
     * 功能 : 获得缓存数据库对象
     *
     *********************************************************************************************/
    public ThumbCache getImageLoader()
    {
        return m_pThumbCache;
    }


    /**********************************************************************************************
     * 名称 : getAnalytics
     * 功能 : 获得统计存储器
     *
     *********************************************************************************************/
    public StatStore getAnalytics()
    {
        return m_pTrackDb;
    }


    /**********************************************************************************************
     * 名称 : getPrefs
	 * 功能 : 获得配置管理器
     *
     *********************************************************************************************/
    public PrefsManager getPrefs()
    {
        return m_settings;
    }


    /**********************************************************************************************
     * 名称 : applyLanguage
     * 功能 : apply the configured language
     *
     *********************************************************************************************/
    public void applyLanguage( )
    {
        // Needs preferences already initialized, which onCreate does before calling this. A
        // missing key reads as "system" and is then stored explicitly as "system".
        String language = PrefsManager.getInstance().getString("Language", "system");
        Resources res = getResources();
        Configuration config = res.getConfiguration();

        // "system" resolves to the device language. For example, on a French device "fr" matches
        // neither branch below and falls back to Locale.getDefault(), while a stored "zh" forces
        // simplified Chinese regardless of the device.
        if(language.equals("system"))
        {
            language = Locale.getDefault().getLanguage();
            PrefsManager.getInstance().setString("Language", "system");
        }

        if(language.equals("en"))
        {
            config.locale = Locale.ENGLISH;
        }
        else if(language.equals("zh"))
        {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }
        else
        {
            config.locale = Locale.getDefault();
        }

        // Writes the chosen locale into the app-level Resources configuration;
        // LanguageAwareActivity calls this again from each of its onCreate variants.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Overrides from Application

	/**********************************************************************************************
     * 名称 : onCreate
     * 功能 : 应用打开回调
     *
     *********************************************************************************************/
    @Override
    public void onCreate()
    {
        // A new thread to get root access right
        new PriorityThread("GetRootAccessRightThread")
        {
            @Override
            public void run()
            {
                // The root check runs off the main thread, in parallel with the rest of onCreate.
                AppMgr.checkRootAccess();
            }
        }.start();

        // Must come before every preferences read or write below, including those in
        // applyLanguage. The startup counter then goes 0 to 1 on the first launch and rises by one
        // on each process start.
        m_settings.init();
        // Log the start up times
        m_settings.setInt("App.Startup.Times", m_settings.getInt("App.Startup.Times", 0) + 1);
        // A failure anywhere in this block is swallowed. If getPackageInfo throws, appVersionCode
        // keeps whatever value CommonUtils already held and the channel lookup is skipped.
        try
        {
            // the version code, read by the stats and crash dump names
            CommonUtils.appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // -1 means no channel is cached yet. Bundle.getInt returns 0 for a missing key, and a
            // manifest value of -1 is turned into 0, so -1 is never saved and the manifest is read
            // only once. A null metaData throws and is swallowed, leaving distributeChannel at -1 with
            // nothing saved, so the lookup is retried on the next start.
            CommonUtils.distributeChannel = m_settings.getInt("App.DistributeChannel", -1);
            if( CommonUtils.distributeChannel == -1 )
            {
                ApplicationInfo ai = getPackageManager().
                        getApplicationInfo(getApplicationInfo().packageName, PackageManager.GET_META_DATA);
                CommonUtils.distributeChannel = ai.metaData.getInt("DISTRIBUTE_CHANNEL");
                if(CommonUtils.distributeChannel == -1) CommonUtils.distributeChannel = 0;
                m_settings.setInt("App.DistributeChannel", CommonUtils.distributeChannel);
            }

        }
        catch (Exception ignored){}

        // Opened before the listener is set and before any record call below.
        m_pTrackDb.open();
        m_pTrackDb.setListener(new StatStore.StatListener() {

            private LinkedList<Object> records = new LinkedList<>();

            @Override
            public void onRecordAdded(StatStore store, int deviceNo, String statKey, String instanceKey, long counter, long ranger) {

            }
        });
        // Counted once per process start.
        m_pTrackDb.record("App.Startup");

        try
        {
            // A null result or any exception leaves m_pDeviceId null, which sends the flow into
            // the new-device branch below.
            UUID oldUUID = CommonUtils.loadDeviceId();
            if( oldUUID != null )
            {
                // Rebuilds the UUID from its string form. In debug mode a mismatch is logged, but
                // the rebuilt value is kept either way.
                m_pDeviceId = UUID.fromString(oldUUID.toString());
                if( CommonUtils.debugEnabled && m_pDeviceId.compareTo(oldUUID) != 0 )
                {
                    Log.e("CleanMaster.Exception", "UUID fromString and toString not match!");
                }
            }
        }
        catch(Exception e)
        {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            m_pDeviceId = null;
        }

        // record the device info
        if( m_pDeviceId == null )
        {
            // A fresh random ID is saved so the next start takes the join branch. Each descriptor
            // is appended to the stat key itself, so a four-core CPU gives
            // "Device.New.CPU.Cores.4".
            m_pDeviceId = UUID.randomUUID();
            CommonUtils.saveDeviceId(m_pDeviceId);
            m_pTrackDb.record( "Device.New", m_pDeviceId.toString());
            m_pTrackDb.record( "Device.New.CPU.Name." + DeviceInfo.getCpuManufacturer()[0]);
            m_pTrackDb.record( "Device.New.CPU.Cores." + DeviceInfo.getCpuCoresNum() );
            m_pTrackDb.record( "Device.New.CPU.CoreFreq." + DeviceInfo.getMaxCpuFreq() );
            m_pTrackDb.record( "Device.New.MaxStorageSizeGB." + DeviceInfo.formatFileSize(DeviceInfo.getStorageSizes()[0]));
            m_pTrackDb.record( "Device.New.CurrentStorageSizeGB." + DeviceInfo.formatFileSize(DeviceInfo.getStorageSizes()[0] - DeviceInfo.getStorageSizes()[1]));
            m_pTrackDb.record( "Device.New.Manufactor." + DeviceInfo.getManufacturer());
            m_pTrackDb.record( "Device.New.DeviceName." + DeviceInfo.getModel());
            m_pTrackDb.record( "Device.New.OSVersion." + DeviceInfo.getAndroidVersion());
            m_pTrackDb.record( "App.New.Version." + String.valueOf(CommonUtils.appVersionCode ));
        }
        else
        {
            // Same descriptors under the Device.Join prefix. They are recorded on every start that
            // finds a saved ID, so these counts grow per launch rather than per device.
            m_pTrackDb.record( "Device.Join", m_pDeviceId.toString());
            m_pTrackDb.record( "Device.Join.CPU.Name." + DeviceInfo.getCpuManufacturer()[0]);
            m_pTrackDb.record( "Device.Join.CPU.Cores." + DeviceInfo.getCpuCoresNum() );
            m_pTrackDb.record( "Device.Join.CPU.CoreFreq." + DeviceInfo.getMaxCpuFreq() );
            m_pTrackDb.record( "Device.Join.MaxStorageSizeGB." + DeviceInfo.formatFileSize(DeviceInfo.getStorageSizes()[0]));
            m_pTrackDb.record( "Device.Join.CurrentStorageSizeGB." + DeviceInfo.formatFileSize(DeviceInfo.getStorageSizes()[0] - DeviceInfo.getStorageSizes()[1]));
            m_pTrackDb.record( "Device.Join.Manufactor." + DeviceInfo.getManufacturer());
            m_pTrackDb.record( "Device.Join.DeviceName." + DeviceInfo.getModel());
            m_pTrackDb.record( "Device.Join.OSVersion." + DeviceInfo.getAndroidVersion());
            m_pTrackDb.record( "App.Join.Version." + String.valueOf(CommonUtils.appVersionCode ));
        }

        // Init public resource
        try
        {
            // Order matters: init, start, load, then prepare. A failure in any step is logged and
            // skips the remaining steps, but startup continues.
            m_pFileTracker.init(CommonUtils.debugEnabled);
            m_pFileTracker.start();
            m_pFileTracker.load();
            m_pFileTracker.prepare( false, false, false, false );
        }catch (Exception e){ Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e)); }

        // Start logic
        m_pLogicThreadCtrl.startLogic();


        applyLanguage();
        super.onCreate();
        // Milliseconds since the constructor set m_startTime; a start at 1000 and a reading of
        // 1850 record 850.
        m_pTrackDb.record("App.Startup.Time",(System.currentTimeMillis() - m_startTime));
    }



    /**********************************************************************************************
     * 名称 : onTerminate
     * 功能 : 应用关闭回调
     *
     *********************************************************************************************/
    @Override
    public void onTerminate()
    {
        super.onTerminate();

        // Stop logic
        m_pLogicThreadCtrl.stopLogic();

        // Stopped and released only after the logic thread has been told to stop.
        m_pFileTracker.stop(true);
        m_pFileTracker.release();
        // Recorded before close, while the store is still open.
        m_pTrackDb.record("App.Shutdown");
        m_pTrackDb.close();
        // Last step; afterwards every PrefsManager getter and setter throws NullPointerException
        // until init() runs again.
        m_settings.release();

    }
}
