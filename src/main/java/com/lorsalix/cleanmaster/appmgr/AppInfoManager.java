/*
 * Loads details of every installed package on a background thread and passes each one to the
 * listener that asked for it. Each record is an AppInfo with icon, label, version, path, type,
 * usage stats and size. loadAppInfos registers the listener and starts one loader per call. The
 * loader reads the package list once, builds and hands over one record at a time, and unregisters
 * the listener in its finally block.
 */
package com.lorsalix.cleanmaster.appmgr;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.Act.ActAppUninstall;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;

import java.util.ArrayList;
import java.util.List;

public class AppInfoManager
{
    /**
     * Created on the first getInstance call and then shared.
     */
    private static AppInfoManager instance;

    public static AppInfoManager getInstance()
    {
        if( instance == null )
            instance = new AppInfoManager();
        return instance;
    }

    public static abstract class AppInfoListener
    {
        public abstract void onAppInfo( ActAppUninstall.AppInfo info );
    }

    /**
     * Holds the listeners whose loaders are still running. Additions and removals synchronize on
     * this list.
     */
    public ArrayList<AppInfoListener>   listeners;

    public AppInfoManager()
    {
        listeners   = new ArrayList<>();
    }

    private void notifyListener( AppInfoListener l, ActAppUninstall.AppInfo info )
    {
        l.onAppInfo( info );
    }

    private void removeListener( AppInfoListener l )
    {
        synchronized( listeners )
        {
            listeners.remove( l );
        }
    }

    public void loadAppInfos( AppInfoListener l )
    {
        // Each call adds the listener and starts its own loader, which passes every package to
        // that listener alone and removes it from the list when it ends.
        synchronized( listeners )
        {
            listeners.add( l );
        }
        // The call returns at once and results arrive on the loader thread. Listeners must
        // therefore hand any view work to the main thread themselves.
        new AppInfoLoader( "AppInfoGetter.getApkInfo", l ).start();
    }

    private class AppInfoLoader extends PriorityThread
    {
        private final AppInfoListener listener;

        public AppInfoLoader( String name, AppInfoListener listener )
        {
            super( name );
            this.listener = listener;
        }

        @Override
        public void run()
        {
            super.run();

            try
            {
                // Flags 0 requests the basic PackageInfo fields, including applicationInfo, which
                // is all the loop reads.
                List<PackageInfo> packages = AppMain.getInstance().getPackageManager().getInstalledPackages( 0 );

                for( int i = 0; i < packages.size(); i++ )
                {
                    PackageInfo packageInfo = packages.get( i );

                    ActAppUninstall.AppInfo appInfo = new ActAppUninstall.AppInfo();
                    // Icon and label are resolved through the package manager for each package as
                    // the loop reaches it.
                    appInfo.icon = packageInfo.applicationInfo.loadIcon( AppMain.getInstance().getPackageManager() );
                    appInfo.versionCode = packageInfo.versionCode;
                    appInfo.packageName = packageInfo.packageName;
                    appInfo.versionName = packageInfo.versionName;
                    appInfo.label = packageInfo.applicationInfo.loadLabel( AppMain.getInstance().getPackageManager() ).toString();
                    appInfo.path = packageInfo.applicationInfo.sourceDir;
                    // type is TYPE_SYSTEM (1) when FLAG_SYSTEM is set and TYPE_PERSONAL (0) otherwise.
                    if( ( packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) == 0 )
                    {
                        appInfo.type = ActAppUninstall.AppInfo.TYPE_PERSONAL;
                    } else if( ( packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM ) > 0 )
                    {
                        appInfo.type = ActAppUninstall.AppInfo.TYPE_SYSTEM;    //是系统程序
                    }

                    appInfo.stats = AppMain.getInstance().getTracker().getStats( appInfo.packageName );
                    // Stats and size are looked up by package name once the other fields are
                    // filled.
                    appInfo.size = AppMgr.getPackageSize( AppMain.getInstance(), appInfo.packageName );

                    // Each record is delivered as soon as it is built, so the listener receives
                    // packages one by one in the order getInstalledPackages returned them.
                    notifyListener( listener, appInfo );
                }
            }
            catch( Exception ignored )
            {
            }
            finally
            {
                // Runs after normal completion and also after any exception. The empty catch
                // swallows such an exception, and it ends the loop at the package that failed.
                removeListener( listener );
            }
        }
    }
}
