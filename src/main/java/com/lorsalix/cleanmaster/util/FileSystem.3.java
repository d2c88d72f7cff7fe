package com.lorsalix.cleanmaster.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.util.CommonUtils.GarbageType;
import com.lorsalix.cleanmaster.util.garbage.AppGarbage;
import com.lorsalix.cleanmaster.util.garbage.GarbageFile;
import com.lorsalix.cleanmaster.util.garbage.GarbageGroup;
import com.lorsalix.cleanmaster.param.BaseParam;
import com.lorsalix.cleanmaster.result.BaseResult;
import com.lorsalix.cleanmaster.result.ScanResult;
import com.lorsalix.ucc.R;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileSystem {

    private ReadWriteLock                       callbackLock    = new ReentrantReadWriteLock();
    private TreeMap<Integer, ScanCallback>      callbacks       = new TreeMap<>();
    private ReadWriteLock                       resultLock      = new ReentrantReadWriteLock();
    private ReadWriteLock                       taskLock        = new ReentrantReadWriteLock();
    private Context                             context;

    private static class ImageTaskQueue {
        final Semaphore         signal  = new Semaphore(0);
        final Queue<ImageTask>  queue   = new LinkedList<>();
        final Lock              lock    = new ReentrantLock();
    }

    private static class ImageTask {
        public String                   path;
        public long                     id;
        public float                    width;
        public float                    height;
        public int                      quality;
        public Type                     type    = Type.INVALID;
        public Bitmap.CompressFormat    format  = Bitmap.CompressFormat.JPEG;

        public enum Type {
            INVALID,
            PICTURE,
            PHOTO,
            SCREENSHOT,
            VIDEO
        }
    }

    private static class ScanTask {
        public FileSystem               engine;
        public int                      attempts;
        public BaseParam                scanner;
        public BaseResult               result;
        public AtomicInteger            state       = new AtomicInteger(0);
        public Lock                     lock        = new ReentrantLock();
        public Semaphore                available   = new Semaphore(0);

        public StatsHolder              stats       = new StatsHolder();
    }

    /**
     * Caller must hold the result's write lock, since this updates shared totals and maps with no
     * locking of its own. The file is counted in the result, its category and its app entry alike,
     * so the three totals stay in step.
     */
    private void addFile(ScanTask task, ScanResult res, GarbageType type, String key, String name, boolean critical, GarbageFile file) {

        GarbageGroup    category    = res.categoryMap.get(type);

        if(category==null){

            // A category is created only on the first file of its type and queued in pending
            // before any of its apps, so listeners see a parent before its children.
            category                = new GarbageGroup();
            category.type           = type;
            res.categoryMap.put(type,category);
            res.pending.add(new BaseResult.Wrapper(category));
            notifyProgress(task);
        }

        AppGarbage   app             = category.items.get(key);

        if(app==null){

            app                     = new AppGarbage();
            app.group               = category;
            app.key                 = key;
            app.showName            = name;
            category.items.put(app.key, app);
            res.pending.add(new BaseResult.Wrapper(app));
            notifyProgress(task);
        }

        file.owner = app;

        // Sticky flag: one critical file marks the app critical, and a later non-critical file
        // never clears it.
        if(critical)
            app.critical                = critical;

        res.size                += file.size;
        res.fileCount           += 1;
        res.cleanFileCount      += 1;

        category.size           += file.size;
        category.fileCount      += 1;

        app.size                += file.size;
        app.fileCount           += 1;

        if(category.type == GarbageType.PICTURE       || category.type == GarbageType.PICTURE_PHOTO
        || category.type == GarbageType.PICTURE_SCREENSHOT || category.type == GarbageType.VIDEO){

            // Picture and video types count only what applyReserve returns toward the expected
            // clean size. All other types count the full file size.
            long    expectCleanSizePreRes   = applyReserve(category.type, file.size);

            res.expectCleanSize             += expectCleanSizePreRes;
            category.expectCleanSize        += expectCleanSizePreRes;
            app.expectCleanSize             += expectCleanSizePreRes;
        }else{
            res.expectCleanSize             += file.size;
            category.expectCleanSize        += file.size;
            app.expectCleanSize             += file.size;
        }

        // Totals above are already added, so if the copy fails the file still counts in the sizes
        // but is neither listed nor queued.
        try {
            GarbageFile copy = file.copy();
            // Keyed by the lower-cased full path, so a second file with the same key in one app
            // replaces the first entry while both still add to the totals.
            app.items.put(file.name, copy);

            res.pending.add(new BaseResult.Wrapper(copy));
            notifyProgress(task);

        } catch (Exception except) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(except));
        }

        notifyStage(task, context.getResources().getString(R.string.Engine_AnalyzeFile) + file.url);

        // Logs once per 100 counted files, e.g. at 100, 200 and 300.
        if(res.cleanFileCount % 100 == 0) {
            Log.d("CleanMaster.Workflow", "GarbageFileCount:" + String.valueOf(res.cleanFileCount)
                + " GarbageFileSize:" + CommonUtils.formatSize(res.expectCleanSize, true));
        }
    }

    /**
     * Walks the tree depth-first and adds every regular file as a non-critical thumbnail. A path
     * that does not exist is skipped without a log.
     */
    private void scanThumbnailDir(ScanTask task, File dir, ScanResult res) {

        if (dir.exists()) {
            if (dir.isDirectory()) {

                File    files[] = dir.listFiles();

                // listFiles returns null when the directory cannot be read. That branch is logged
                // and skipped, so the scan continues.
                if (files != null) {
                    for (File e : files) {
                        scanThumbnailDir(task, e, res);
                    }
                } else {
                    Log.e("CleanMaster.Exception", "Can't scan files when scan thumbnails, Path=" + dir.getAbsolutePath());
                }
            } else {

                GarbageFile obj     = new GarbageFile();

                obj.size            = dir.length();
                obj.url             = dir.getAbsolutePath();
                obj.name            = obj.url.toLowerCase();

                notifyStage(task, context.getResources().getString(R.string.Engine_ScanFile) + obj.url);

                try {
                    res.lock.writeLock().lock();
                    addFile(task,res, CommonUtils.GarbageType.THUMBNAIL, context.getResources().getString(R.string.Engine_Thumbnail), "", false, obj);
                }finally {
                    res.lock.writeLock().unlock();
                }
            }
        }
    }

    private void notifyStage(ScanTask task, String url){

        if(url.contains(CommonUtils.externalRoot))
            url = url.replaceAll(CommonUtils.externalRoot,"");

        long        ts  = System.currentTimeMillis();
        ArrayList<ScanCallback> list = new ArrayList<>();

        // Callbacks are copied under the read lock and called after it is released. A callback
        // that registers or removes callbacks would otherwise wait on the write lock while this
        // thread holds the read lock. Calls run in ascending key order.
        try{
            callbackLock.readLock().lock();

            for(Map.Entry<Integer, ScanCallback> entry: callbacks.entrySet()){
                list.add(entry.getValue());
            }

        }finally{
            callbackLock.readLock().unlock();
        }

        for(int i=0;i<list.size();i++) {
            list.get(i).onScanPath(this, task.attempts, task.scanner, url);
        }

        // The timing includes the time spent inside the callbacks.
        task.stats.holder.textNotifyCount    += 1;
        task.stats.holder.textNotifyTime     += System.currentTimeMillis()-ts;
    }

    private void notifyResult(ScanTask task, String salesman, long size, long count){

        long        t1  = System.currentTimeMillis();
        ArrayList<ScanCallback> list = new ArrayList<>();

        try{
            callbackLock.readLock().lock();

            for(Map.Entry<Integer, ScanCallback> entry: callbacks.entrySet()){
                list.add(entry.getValue());
            }

        }finally{
            callbackLock.readLock().unlock();
        }

        for(int i=0;i<list.size();i++) {
            list.get(i).onScanResult(this, task.attempts, task.scanner, salesman, size, count);
        }

        task.stats.holder.progressCount  += 1;
        task.stats.holder.progressTime   += System.currentTimeMillis()-t1;
    }

    /**
     * The analytics event is sent before the callbacks run, and the stats are logged after them.
     */
    private void notifyFinished(ScanTask task, boolean canceled){

        if(canceled) {
            AppMain.getInstance().getAnalytics().track("Engine.Canceled." + task.scanner.type.toString());
        } else {
            AppMain.getInstance().getAnalytics().track("Engine.Ended." + task.scanner.type.toString());
        }

        long        ts  = System.currentTimeMillis();
        ArrayList<ScanCallback> list = new ArrayList<>();

        try{
            callbackLock.readLock().lock();

            for(Map.Entry<Integer, ScanCallback> entry: callbacks.entrySet()){
                list.add(entry.getValue());
            }

        }finally{
            callbackLock.readLock().unlock();
        }

        for(int i=0;i<list.size();i++) {
            list.get(i).onScanFlag(this, task.attempts, task.scanner, canceled);
        }

        task.stats.holder.endCount   += 1;
        task.stats.holder.endTime    += System.currentTimeMillis()-ts;

        Log.d("CleanMaster.Perf", task.stats.holder.toString());
    }
}
