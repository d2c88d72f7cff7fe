/*
 * Shows a fixed list of downloadable companion apps and, for each row, lets the user download its
 * APK, install it, or open it once installed. Rows are built once from parallel resource arrays
 * into a map of FunctionItem records, and that map is the only state; the adapter always gets a
 * fresh copy of its values. Work runs off the main thread in two ways: AsyncTasks on a private
 * thread pool fetch icons and APKs, and an ApkInfoThread rescans install status on every resume
 * and every package add or remove. Background code changes the shared records and then posts a job
 * through the main-thread handler to rebuild the list, so views are only touched on the UI thread.
 */
package com.lorsalix.cleanmaster.Act;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AsyncExecutor;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfo;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.progress.UINumberProgressbar;
import com.lorsalix.cleanmaster.appmgr.AppMgr;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The lifecycle order matters here: onCreate builds the records and starts icon loads, onResume
 * starts a status scan, and onPause stops it before the activity leaves the screen.
 */
public class ActMoreFunction extends LanguageAwareActivity
{
    /**
     * Pool created in onCreate and shut down in onDestroy; icon loads and APK downloads both run
     * on it instead of the default AsyncTask executor.
     */
    private Executor    executor;
    /**
     * Main-thread handler that runs AsyncExecutor.Job objects posted through postUiTask, so
     * background threads never touch views directly.
     */
    private Handler     handler;

    /**
     * Registered in onCreate and unregistered in onDestroy, so package broadcasts are only heard
     * while the activity exists.
     */
    private PackageChangeReceiver packageReceiver;

    /**
     * Shows a toast when one of the listed packages is installed, then restarts the status scan on
     * any package add or remove so the row buttons match what is now on the device.
     */
    private class PackageChangeReceiver extends BroadcastReceiver
    {
        WeakReference<ActMoreFunction> activityRef;
        PackageChangeReceiver(ActMoreFunction activity)
        {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The weak reference means a broadcast that arrives after the activity has been
            // collected does nothing.
            final ActMoreFunction activity = activityRef.get();
            if (null == activity)
                return;
            // The one-pass loop lets each check below break out to the rescan step, so a removal,
            // or an add of an unlisted package, still refreshes the rows.
            do {
                // 判断是否是安装应用广播
                if (!intent.getAction().equals("android.intent.action.PACKAGE_ADDED"))
                    break;
                final String installedText = activity.getResources().getString(R.string.more_function_installed);
                for (Map.Entry<Integer, FunctionItem> item : activity.items.entrySet()) {
                    // The data string has the form package:name, so a suffix match finds the row;
                    // for example package:a.b ends with a.b.
                    if (!intent.getDataString().endsWith(item.getValue().packageName))
                        continue;
                    final String title = activity.getResources().getString(item.getValue().titleRes);
                    // The toast goes through the handler; the string format fills the row's title
                    // into the installed message.
                    postUiTask(new AsyncExecutor.Job() {
                        @Override
                        public void call() {
                            Toast.makeText(activity, String.format(installedText, title), Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
            } while(false);

            // Any scan still running is stopped and joined first, so two threads never write the
            // same records at once.
            if (null!=activity.apkInfoThread) {
                activity.apkInfoThread.requestStop();
                activity.apkInfoThread.interrupt();
                try {
                    activity.apkInfoThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                activity.apkInfoThread = null;
            }
            // A fresh thread is started because a finished thread cannot be started again.
            apkInfoThread = new ApkInfoThread("GetApkInfoThd");
            apkInfoThread.start();
        }
    }

    /**
     * These seven arrays are parallel: index i in each describes the same row, so they must keep
     * equal length and the same order. The title ids also serve as the map keys and as the case
     * labels in the download and scan switches.
     */
    private static final int[]  titleIds            = new int[] {
        R.string.more_function_202root,
        R.string.more_function_202cloudBackup,
        R.string.more_function_wm_root,
        R.string.more_function_wm_shua
    };
    private static final int[]  descriptionIds      = new int[] {
        R.string.more_function_202root_desc,
        R.string.more_function_202cloudBackup_desc,
        R.string.more_function_wm_root_desc,
        R.string.more_function_wm_shua_desc
    };
    private static final int[]  packageNameIds      = new int[] {
        R.string.Root202PackageName,
        R.string.CloudBackup202PackageName,
        R.string.WMRootPackageName,
        R.string.WMShuaPackageName
    };
    private static final int[]  downloadNameIds     = new int[]{
        R.string.Root202DownloadName,
        R.string.CloudBackup202DownloadName,
        R.string.WMRootDownloadName,
        R.string.WMShuaDownloadName
    };
    private static final int[]  urlIds              = new int[]{
        R.string.Root202Url,
        R.string.CloudBackup202Url,
        R.string.WMRootUrl,
        R.string.WMShuaUrl
    };
    private static final int[]  iconUrlIds          = new int[]{
        R.string.Root202IconUrl,
        R.string.CloudBackup202IconUrl,
        R.string.WMRootIconUrl,
        R.string.WMShuaIconUrl
    };
    private static final int[]  iconNameIds         = new int[]{
        R.string.Root202IconName,
        R.string.CloudBackup202IconName,
        R.string.WMRootIconName,
        R.string.WMShuaIconName
    };

    /**
     * Keyed by title resource id, so rows come out in ascending id order rather than array order.
     * It is written by the UI thread, the download tasks and ApkInfoThread.
     */
    private TreeMap<Integer, FunctionItem>              items = new TreeMap<>();

    /**
     * Mutable record for one row; the adapter holds references to these same objects, so a field
     * change shows on the next redraw.
     */
    private static class FunctionItem
    {
        /**
         * Resets every field to its idle value; the list builder then overwrites the text and path
         * fields. The ad icon stays in place until IconLoadTask supplies a real one.
         */
        void setDefaults()
        {
            downloadStatus = -1;
            versionCode = -1;
            progress = 0;
            icon = AppMain.getInstance().getResources().getDrawable(R.mipmap.ic_ad);
            titleRes        = 0;
            description     = "";
            packageName     = "";
            apkPath         = "";
            downloadUrl     = "";
            iconUrl         = "";
            iconPath        = "";
            installed       = false;
            downloaded      = false;
            state           = DownloadState.DOWNLOAD;
        }

        /**
         * -1 means idle; onPreExecute of the download task sets 0, and finishDownload sets it back
         * to -1. The click handler ignores taps while it is not -1.
         */
        int                 downloadStatus;
        int                 versionCode;
        /**
         * Download progress in hundredths of a percent, from 0 to 10000, matching the progress bar
         * max set in getView.
         */
        int                 progress;
        Drawable            icon;
        int                 titleRes;
        String              description;
        String		        packageName;
        String		        apkPath;
        String		        downloadUrl;
        String		        iconUrl;
        String		        iconPath;
        boolean		        installed;
        boolean		        downloaded;
        DownloadState       state;

        /**
         * Chooses the action label in getView; only OPEN gets the primary button style.
         */
        enum DownloadState
        {
            DOWNLOAD,
            DOWNLOADING,
            INSTALL,
            INSTALLING,
            OPEN
        }
    }

    /**
     * Wraps a job in a Message; MessageHandler.dispatchMessage runs it on the main thread.
     */
    private void postUiTask(AsyncExecutor.Job job)
    {
        Message msg = Message.obtain();
        msg.obj = job;
        handler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_more_function);
        // The core pool size equals the CPU core count; because the work queue has no bound, extra
        // tasks wait in that queue.
        int cores = DeviceInfo.getCpuCoresNum();
        executor = new ThreadPoolExecutor(cores, Math.max(8, cores), 100L,
                                        TimeUnit.SECONDS, new LinkedBlockingDeque<>());
        // The no-argument Handler binds to the looper of the calling thread, which in onCreate is
        // the main thread.
        handler = new MessageHandler();
        setupCaption();
        // populateList must run before the icon loop below, which reads the records it creates.
        populateList();

        // 注册广播接收器
        packageReceiver = new PackageChangeReceiver(this);
        // Both add and remove are heard; only add gives a toast, but both trigger a rescan.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);

        // 加载所有图标
        for (int i : titleIds) {
            // Looks up by title id, which is the map key, so each of the rows gets exactly one
            // icon task.
            FunctionItem item = items.get(i);
            IconLoadTask task = new IconLoadTask(item.titleRes);
            // Parameter order is URL first and local file path second, as loadIcon reads them.
            task.executeOnExecutor(executor, item.iconUrl, item.iconPath);
        }
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // The null check covers an onCreate that failed before the receiver was created.
        if( null!=packageReceiver ) {
            unregisterReceiver( packageReceiver );
        }
        // Tasks already given still run; the idle threads end
        ((ThreadPoolExecutor) executor).shutdown();
    }

    /**
     * Static so it holds no reference to the activity; it only runs messages whose obj is a Job.
     */
    private static class MessageHandler extends Handler
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            super.dispatchMessage(msg);
            // Plain messages with no Job payload are passed to the base handler and otherwise
            // ignored.
            if (null==msg.obj || !(msg.obj instanceof AsyncExecutor.Job))
                return;
            ((AsyncExecutor.Job)msg.obj).call();
        }
    }

    /** 加载函数图标 */
    private class IconLoadTask extends AsyncTask<String, Integer, Bitmap>
    {
        /**
         * Title resource id of the row, used as its key in the activity's map.
         */
        private int itemId;
        public IconLoadTask(int itemId)
        {
            this.itemId = itemId;
        }

        /**
         * Reuses the saved icon file when both the download folder and the file exist. Otherwise
         * it fetches strings[0], decodes the bitmap and writes it to strings[1] as PNG. It returns
         * null on a non-200 reply, when the folder or file can't be made, or on any exception.
         */
        protected Bitmap loadIcon(String... strings)
        {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            Bitmap icon = null;

            // Both checks are needed; the folder check comes first, so the file check only runs
            // when the folder exists.
            if( (new File(CommonUtils.downloadDir)).exists() && (new File(strings[1])).exists() ) {
                icon = BitmapFactory.decodeFile(strings[1]);
            } else {
                try {
                    URL url = new URL(strings[0]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    // 判断HTTP回应是否成功
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                        return null;
                    // 下载
                    input = connection.getInputStream();
                    // The bitmap is decoded from the network stream before the folder checks
                    // below, so an icon that downloads but can't be saved is dropped, because
                    // those checks return null.
                    icon = BitmapFactory.decodeStream(input);
                    File dir = new File(CommonUtils.downloadDir);
                    // mkdir creates one level only, so the parent of the download folder must
                    // already exist.
                    if (!dir.exists() && !dir.mkdir())
                        return null;
                    File iconFile = new File(strings[1]);
                    if (!iconFile.exists() && !iconFile.createNewFile())
                        return null;
                    output = new FileOutputStream(iconFile);
                    // The saved PNG is what the cache branch above decodes on later visits.
                    icon.compress(Bitmap.CompressFormat.PNG, 0, output);
                } catch (Exception e) {
                    return null;
                } finally {
                    // Runs on every exit, including the early null returns. It closes the file,
                    // then the network stream, then drops the connection; close errors are
                    // swallowed so that disconnect still runs.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
            }
            return icon;
        }

        /**
         * Runs on the UI thread after the fetch. A null icon leaves the default ad drawable in
         * place; otherwise it swaps in the new one and hands the adapter a new list of the same
         * records.
         */
        protected void applyIcon(Bitmap icon)
        {
            super.onPostExecute(icon);
            if (null != icon) {
                // BitmapDrawable is built without Resources here, so it uses the default density
                // for scaling.
                items.get(itemId).icon = new BitmapDrawable(icon);
                ListView listView = (ListView) findViewById(R.id.listView);
                FunctionAdapter adapter = (FunctionAdapter) listView.getAdapter();
                // A new list is built each time rather than changing the adapter's own list.
                ArrayList<FunctionItem> itemList = new ArrayList<>();
                for (Map.Entry<Integer, FunctionItem> entry : items.entrySet()) {
                    itemList.add(entry.getValue());
                }
                adapter.setItems(itemList);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Bitmap doInBackground(String... strings)
        {
            return loadIcon(strings);
        }

        @Override
        protected void onPostExecute(Bitmap icon)
        {
            applyIcon(icon);
        }
    }

    /** 下载安装包，并安装 */
    private class ApkDownloadTask extends AsyncTask<String, Integer, String>
    {
        /**
         * The activity, used for the wake lock service and for error toasts.
         */
        private Context   context;
        private int       itemId;
        /**
         * Partial wake lock held from onPreExecute to finishDownload, so the CPU keeps running
         * while the screen is off during a download.
         */
        private PowerManager.WakeLock wakeLock;
        /**
         * Adapter row of the item, read once from params[2]; updateProgress uses it to find the
         * on-screen row.
         */
        private int listPosition = -1;
        public ApkDownloadTask(Context context, int itemId)
        {
            this.context = context;
            this.itemId = itemId;
        }

        /**
         * Streams params[0] into the file at params[1] in 100 KB chunks and publishes progress. It
         * returns null on success, or an error text that finishDownload shows in a toast.
         */
        protected String downloadApk(String... params)
        {
            // Parsed only on the first call; a non-numeric params[2] throws here, outside the try,
            // so the catch below does not handle it.
            if( listPosition==-1 ) {
                listPosition = Integer.parseInt( params[2] );
            }
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // HTTP Response Code是200(HTTP_OK)时，才可以进行下一步操作
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }
                // getContentLength获取的文件的大小，根据这个值，然后可以在下载过程中显示进度
                int fileLength = connection.getContentLength();
                // InputStream
                input = connection.getInputStream();
                File dir = new File(CommonUtils.downloadDir);
                // The file is opened only if the folder exists or could be made; otherwise control
                // falls through to the Can't create message.
                if (dir.exists() || dir.mkdir()) {
                    File apkFile = new File(params[1]);
                    // An existing file is kept and FileOutputStream truncates it, so an old
                    // partial download is overwritten, not appended to.
                    if (apkFile.exists() || apkFile.createNewFile()) {
                        // OutputStream
                        output = new FileOutputStream(apkFile);
                        // 定义一个byte数组存放从连接打开InputStream中获得的字节
                        byte data[] = new byte[100 * 1024];
                        int count;
                        // 记录当前下载的字节，用以计算进度
                        long total = 0;
                        // （-1）表示下载完毕
                        while ((count = input.read(data)) != -1) {
                            // 判断下载是否是取消状态
                            if (isCancelled()) {
                                input.close();
                                break;
                            }
                            // Running byte count; for example 500000 bytes of a 2000000-byte file
                            // gives 500000*10000/2000000 = 2500, which is 25 percent.
                            total += count;
                            // 避免fileLength是-1的情况并显示进度
                            if (fileLength > 0) {
                                // total is a long, so the product with 10000 does not overflow int
                                // before the division.
                                publishProgress((int) (total * 10000 / fileLength));
                            }
                            output.write(data, 0, count);
                        }
                        // Reached when the read loop ends; the finally block then closes both
                        // streams.
                        return null;
                    }
                }
            } catch (Exception e) {
                // The exception text becomes the error message, and the row returns to the
                // Download state in finishDownload.
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Only reached when the folder or file could not be created, because every path
            // through the try block returns.
            return "Can't create " + params[1];
        }

        /**
         * Runs on the UI thread with null for success or an error text. On success it records the
         * download in prefs, marks the row downloaded and starts the installer. Either way it ends
         * by giving the adapter a fresh list.
         */
        protected void finishDownload(final String result)
        {
            // Always released, on both branches, pairing the acquire in onPreExecute.
            wakeLock.release();
            if (result != null) {
                String str = "Download error: " + result;
                Toast.makeText(context, str, Toast.LENGTH_LONG).show();
                // Setting the status back to -1 lets the click handler start a new download.
                items.get(itemId).downloadStatus = -1;
                items.get(itemId).state = FunctionItem.DownloadState.DOWNLOAD;
            } else {
                final String apkPath = items.get(itemId).apkPath;
                // Setting this flag is what lets ApkInfoThread treat an existing APK file as a
                // complete download; onPreExecute cleared it before the transfer began.
                switch (itemId) {
                    case R.string.more_function_wm_root:
                        PrefsManager.getInstance().setBoolean("WMRootEverDownloaded", true);
                        break;
                    case R.string.more_function_wm_shua:
                        PrefsManager.getInstance().setBoolean("WMShuaEverDownloaded", true);
                        break;
                    case R.string.more_function_202root:
                        PrefsManager.getInstance().setBoolean("202RootEverDownloaded", true);
                        break;
                    case R.string.more_function_202cloudBackup:
                        PrefsManager.getInstance().setBoolean("202CloudBackupEverDownloaded", true);
                        break;
                }
                // Progress resets so a later redownload starts its bar at zero.
                items.get(itemId).downloadStatus = -1;
                items.get(itemId).progress = 0;
                items.get(itemId).state = FunctionItem.DownloadState.INSTALL;
                items.get(itemId).downloaded = true;
                // INSTALLING is set only when an install was actually started, which needs a
                // non-empty path; otherwise the row stays at INSTALL.
                if (!TextUtils.isEmpty(apkPath)) {
                    AppMgr.installApp(new File(apkPath));
                    items.get(itemId).state = FunctionItem.DownloadState.INSTALLING;
                }
            }
            // The adapter's list is replaced instead of having one row patched, so every row label
            // updates.
            final ListView listView = (ListView) findViewById(R.id.listView);
            final FunctionAdapter adapter = (FunctionAdapter) listView.getAdapter();
            ArrayList<FunctionItem> itemList = new ArrayList<>();
            for (Map.Entry<Integer, FunctionItem> item : items.entrySet()) {
                itemList.add(item.getValue());
            }
            adapter.setItems(itemList);
            adapter.notifyDataSetChanged();
        }

        /**
         * Stores the progress on the record so a row that scrolls back into view redraws it from
         * getView, then updates the visible row directly without a full adapter refresh.
         */
        protected void updateProgress(Integer... progress)
        {
            super.onProgressUpdate(progress);
            // 设置进度
            items.get(itemId).progress = progress[0];
            items.get(itemId).state = FunctionItem.DownloadState.DOWNLOADING;
            ListView listView = (ListView) findViewById(R.id.listView);
            // The item's row if it is on screen now; else getView draws the progress when it is back
            View view = listView.getChildAt( listPosition - listView.getFirstVisiblePosition() );
            if (view == null)
                return;

            UINumberProgressbar progressbar = (UINumberProgressbar)view.findViewById(R.id.progressV);

            // The max is set here again because a recycled row may not have passed through getView
            // yet.
            progressbar.setMax(10000);
            progressbar.setProgress(progress[0]);
            ((TextView)view.findViewById(R.id.action)).setText(getResources().getString(R.string.APKDownloading));
        }

        @Override
        protected String doInBackground(String... params)
        {
            return downloadApk(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            finishDownload(result);
        }

        /**
         * Runs on the UI thread before doInBackground. It takes the wake lock and clears the
         * ever-downloaded flag, so a partial file left by an interrupted transfer is not later
         * taken as a finished APK.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.acquire();
            // 下载新的安装包删除之前下载安装包生成的配置
            switch( itemId ) {
                case R.string.more_function_wm_root:
                    PrefsManager.getInstance().setBoolean("WMRootEverDownloaded", false);
                    break;
                case R.string.more_function_wm_shua:
                    PrefsManager.getInstance().setBoolean("WMShuaEverDownloaded", false);
                    break;
                case R.string.more_function_202root:
                    PrefsManager.getInstance().setBoolean("202RootEverDownloaded", false);
                    break;
                case R.string.more_function_202cloudBackup:
                    PrefsManager.getInstance().setBoolean("202CloudBackupEverDownloaded", false);
                    break;
            }
            // Status 0 makes the click handler ignore further taps on this row until
            // finishDownload resets it.
            items.get(itemId).downloadStatus = 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            updateProgress(progress);
        }
    }

    /**
     * One pass over all rows that sets installed, downloaded and state from the device, then posts
     * a list refresh after each row. It is stopped by requestStop plus interrupt and restarted by
     * onResume and the package receiver.
     */
    private class ApkInfoThread extends PriorityThread
    {
        /**
         * Checked once before the loop and again before each row, so a stop request takes effect
         * between rows, not within one.
         */
        private boolean stopRequested = false;
        public ApkInfoThread(String name)
        {
            super(name);
        }
        public void requestStop()
        {
            stopRequested = true;
        }
        @Override
        public void run()
        {
            super.run();
            // A stop requested before the thread reached run makes it exit without touching any
            // record.
            if (stopRequested)
                return;
            for (int i : titleIds) {
                if (stopRequested)
                    break;
                try {
                    FunctionItem item = items.get(i);
                    // The assignment both stores the install result and tests it; installed rows
                    // become OPEN and count as downloaded.
                    if (item.installed = DeviceInfo.isPackageInstalled(ActMoreFunction.this, item.packageName)) {
                        item.state = FunctionItem.DownloadState.OPEN;
                        item.downloaded = true;
                    } else {
                        // An uninstalled row counts as downloaded only if the APK file exists and
                        // the matching flag was set by a finished download.
                        switch (item.titleRes) {
                            case R.string.more_function_wm_root:
                                item.downloaded = DeviceInfo.fileExists(item.apkPath) && PrefsManager.getInstance().getBoolean("WMRootEverDownloaded", false);
                                break;
                            case R.string.more_function_wm_shua:
                                item.downloaded = DeviceInfo.fileExists(item.apkPath) && PrefsManager.getInstance().getBoolean("WMShuaEverDownloaded", false);
                                break;
                            case R.string.more_function_202root:
                                item.downloaded = DeviceInfo.fileExists(item.apkPath) && PrefsManager.getInstance().getBoolean("202RootEverDownloaded", false);
                                break;
                            case R.string.more_function_202cloudBackup:
                                item.downloaded = DeviceInfo.fileExists(item.apkPath) && PrefsManager.getInstance().getBoolean("202CloudBackupEverDownloaded", false);
                                break;
                        }
                        // The state follows the downloaded flag alone, so a row that was
                        // DOWNLOADING can be reset here to DOWNLOAD or INSTALL.
                        if (item.downloaded)
                            item.state = FunctionItem.DownloadState.INSTALL;
                        else
                            item.state = FunctionItem.DownloadState.DOWNLOAD;
                    }

                    // Rebuilds the adapter list on the main thread from the current records.
                    class RefreshJob extends AsyncExecutor.Job
                    {
                        @Override
                        public void call()
                        {
                            ListView listView = (ListView) findViewById(R.id.listView);
                            FunctionAdapter adapter = (FunctionAdapter) listView.getAdapter();
                            ArrayList<FunctionItem> itemList = new ArrayList<>();
                            for (Map.Entry<Integer, FunctionItem> item : items.entrySet()) {
                                itemList.add(item.getValue());
                            }
                            adapter.setItems(itemList);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // Posting once per row lets each row appear as soon as its own check is done.
                    postUiTask( new RefreshJob() );
                } catch (Exception ignored) {
                }
            }
        }
    }
    

    /**
     * Thread currently scanning, or null; it is only assigned on the main thread.
     */
    private ApkInfoThread apkInfoThread;

    /**
     * Stops and joins the scan so no refresh jobs are posted while the activity is paused; this
     * blocks the main thread until the current row check returns.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if( null!=apkInfoThread ) {
            apkInfoThread.requestStop();
            apkInfoThread.interrupt();
            try {
                apkInfoThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            apkInfoThread = null;
        }
    }

    /**
     * Any leftover scan is stopped first, then a new one starts, so returning from an installer
     * shows the new status.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if( null!=apkInfoThread ) {
            apkInfoThread.requestStop();
            apkInfoThread.interrupt();
            try {
                apkInfoThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            apkInfoThread = null;
        }
        apkInfoThread = new ApkInfoThread("GetApkInfoThd");
        apkInfoThread.start();
    }

    /**
     * Resolves the MAIN activities the package declares, takes the first one found, and starts it
     * in a new task. A package that is not installed only logs the NameNotFoundException.
     */
    private void launchApp(String packageName)
    {
        try {
            PackageInfo packageinfo = getPackageManager().getPackageInfo(packageName, 0);
            Intent resolveIntent = new Intent("android.intent.action.MAIN", null);
            resolveIntent.setPackage(packageinfo.packageName);
            List<ResolveInfo> resolveinfoList = getPackageManager()
                    .queryIntentActivities(resolveIntent, 0);
            // The first match is used, with no check on which launcher entry it is.
            ResolveInfo resolveinfo = resolveinfoList.iterator().next();
            if (resolveinfo != null) {
                String pkgName = resolveinfo.activityInfo.packageName;
                String className = resolveinfo.activityInfo.name;
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName cn = new ComponentName(pkgName, className);
                intent.setComponent(cn);
                startActivity(intent);
            }
        } catch( PackageManager.NameNotFoundException e ) {
            // The stack trace is turned into a string so the log gets it as a single message.
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
        }
    }

    /**
     * Wires the back button of the shared caption layout to log an analytics event and close the
     * activity, and sets the caption title.
     */
    private void setupCaption()
    {
        View caption = findViewById(R.id.caption);
        caption.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActMoreFunction.Back"); finish(); }
        });
        TextView txt = (TextView)caption.findViewById(R.id.indexTxt);
        txt.setText(getResources().getString(R.string.content_list_action_more_function));
    }

    /**
     * Builds one record per index of the parallel arrays, keyed by title id, then attaches a new
     * adapter filled with those records.
     */
    private void populateList()
    {
        for( int i = 0; i<titleIds.length; i++ ) {
            FunctionItem item = new FunctionItem();
            item.setDefaults();
            item.titleRes           = titleIds[i];
            item.description        = getResources().getString(descriptionIds[i]);
            item.packageName        = getResources().getString(packageNameIds[i]);
            // Download and icon URLs are the server base from CommonUtils plus a relative path
            // from resources.
            item.downloadUrl        = CommonUtils.getServerUrl() + getResources().getString(urlIds[i]);
            item.iconUrl            = CommonUtils.getServerUrl() + getResources().getString(iconUrlIds[i]);
            item.iconPath           = CommonUtils.downloadDir + getResources().getString(iconNameIds[i]);
            item.apkPath            = CommonUtils.downloadDir + getResources().getString(downloadNameIds[i]);

            // Keys are unique title ids, so a repeated id in titleIds would replace the earlier
            // record.
            items.put(item.titleRes, item);
        }

        ListView listView = findViewById(R.id.listView);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.bg)));
        // The divider uses the background colour and is 8 dp high, converted to pixels for this
        // display.
        listView.setDividerHeight(AsyncExecutor.dpToPx(this, 8.0F));
        FunctionAdapter adapter = new FunctionAdapter();
        listView.setAdapter(adapter);
        
        ArrayList<FunctionItem> itemList = new ArrayList<>();
        for( Map.Entry<Integer, FunctionItem> item : items.entrySet() ) {
            itemList.add(item.getValue());
        }
        adapter.setItems(itemList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the records in the order of the list it was last given; every caller builds that list
     * from the activity's map.
     */
    private class FunctionAdapter extends BaseAdapter
    {
        /**
         * This field shadows the activity's map of the same name, which is why the click code
         * below must write ActMoreFunction.this.items.
         */
        ArrayList<FunctionItem> items = new ArrayList<>();
        LayoutInflater inflater;

        public FunctionAdapter()
        {
            inflater = LayoutInflater.from(ActMoreFunction.this);
        }

        /**
         * Keeps the list it is handed and refreshes the view; callers also call
         * notifyDataSetChanged afterwards, which has no further effect.
         */
        public void setItems(ArrayList<FunctionItem> items)
        {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int i)
        {
            return items.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            // The position is the id, so ids are not stable if the list order changes.
            return i;
        }

        /**
         * Caches child views on each row through setTag so recycled rows skip findViewById.
         */
        class ViewHolder
        {
            ImageView   icon;
            TextView    titleText;
            TextView    descriptionText;
            UINumberProgressbar progressBar;
            TextView    actionText;
        }
        /**
         * Binds one record to a row and installs a new click listener each time, capturing this
         * record and position i.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ViewHolder viewHolder;
            // A null view means nothing can be recycled, so a new row is inflated and its holder
            // attached; otherwise the holder saved in the tag is reused.
            if (null == view) {
                view = inflater.inflate(R.layout.item_more_function, null);

                viewHolder = new ViewHolder();
                viewHolder.icon             = view.findViewById(R.id.icon);
                viewHolder.titleText        = view.findViewById(R.id.text1);
                viewHolder.descriptionText  = view.findViewById(R.id.text2);
                viewHolder.progressBar      = view.findViewById(R.id.progressV);
                viewHolder.actionText       = view.findViewById(R.id.action);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final FunctionItem item = (FunctionItem) getItem(i);
            viewHolder.icon.setImageDrawable(item.icon);
            viewHolder.titleText.setText(getResources().getString(item.titleRes));
            viewHolder.descriptionText.setText(item.description);
            // The max matches the 0 to 10000 range that downloadApk publishes.
            viewHolder.progressBar.setMax(10000);
            viewHolder.progressBar.setProgress(item.progress);
            switch( item.state ) {
                case DOWNLOAD:
                    viewHolder.actionText.setText(getResources().getString(R.string.APKDownload));
                    break;
                case DOWNLOADING:
                    viewHolder.actionText.setText(getResources().getString(R.string.APKDownloading));
                    break;
                case INSTALL:
                    viewHolder.actionText.setText(getResources().getString(R.string.APKInstall));
                    break;
                case INSTALLING:
                    viewHolder.actionText.setText(getResources().getString(R.string.APKInstalling));
                    break;
                case OPEN:
                    viewHolder.actionText.setText(getResources().getString(R.string.APKOpen));
                    break;
            }
            // Only OPEN rows get the primary button style and white text; every other state shares
            // the secondary style.
            if( item.state==FunctionItem.DownloadState.OPEN ) {
                viewHolder.actionText.setTextColor(getResources().getColor(R.color.color_base_text_white));
                viewHolder.actionText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_btn_primary));
            } else {
                viewHolder.actionText.setTextColor(getResources().getColor(R.color.text_secondary));
                viewHolder.actionText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_btn_secondary));
            }
            // Tap order: installed apps launch; a row with a download running ignores the tap; a
            // downloaded APK goes to the installer; otherwise a new download starts.
            viewHolder.actionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // installed is set only by ApkInfoThread, so a row counts as installed once a
                    // scan has seen the package.
                    if( item.installed ) {
                        launchApp(item.packageName);
                        return;
                    }
                    // 正在下载时忽略点击
                    if (item.downloadStatus != -1)
                        return;
                    // downloaded comes from the scan or from finishDownload, so an APK from an
                    // earlier session can be installed again without a new transfer.
                    if (item.downloaded) {
                        AppMgr.installApp(new File(item.apkPath));
                        // INSTALLING is shown only when root access is available; otherwise the
                        // row keeps its INSTALL label.
                        if (AppMgr.checkRootAccess()) {
                            ActMoreFunction.this.items.get(item.titleRes).state = FunctionItem.DownloadState.INSTALLING;
                        }
                        // The refresh is posted rather than run directly, so the label change
                        // appears after this click returns.
                        postUiTask(new AsyncExecutor.Job() {
                            @Override
                            public void call() {
                                ListView listView = (ListView) findViewById(R.id.listView);
                                FunctionAdapter adapter = (FunctionAdapter) listView.getAdapter();
                                ArrayList<FunctionItem> itemList = new ArrayList<>();
                                for (Map.Entry<Integer, FunctionItem> entry : ActMoreFunction.this.items.entrySet()) {
                                    itemList.add(entry.getValue());
                                }
                                adapter.setItems(itemList);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        // A download starts when no old APK exists, or when the old one could be
                        // deleted; if an existing file can't be deleted, the tap does nothing.
                        if (!(DeviceInfo.fileExists(item.apkPath) && !(new File(item.apkPath)).delete())) {
                            ApkDownloadTask task = new ApkDownloadTask(ActMoreFunction.this, item.titleRes);
                            // The third parameter is the adapter position, which updateProgress
                            // uses to find the row on screen.
                            task.executeOnExecutor(executor, item.downloadUrl, item.apkPath, String.valueOf(i));
                            // The row is marked DOWNLOADING at once, without waiting for the first
                            // progress update.
                            ActMoreFunction.this.items.get(item.titleRes).state = FunctionItem.DownloadState.DOWNLOADING;
                            postUiTask(new AsyncExecutor.Job() {
                                @Override
                                public void call() {
                                    ListView listView = (ListView) findViewById(R.id.listView);
                                    FunctionAdapter adapter = (FunctionAdapter) listView.getAdapter();
                                    ArrayList<FunctionItem> itemList = new ArrayList<>();
                                    for (Map.Entry<Integer, FunctionItem> entry : ActMoreFunction.this.items.entrySet()) {
                                        itemList.add(entry.getValue());
                                    }
                                    adapter.setItems(itemList);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            });

            return view;
        }
    }
}
