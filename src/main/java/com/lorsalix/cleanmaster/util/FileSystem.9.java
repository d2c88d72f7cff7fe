package com.lorsalix.cleanmaster.util;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.cleanmaster.param.BaseParam;
import com.lorsalix.cleanmaster.result.BaseResult;
import com.lorsalix.cleanmaster.util.garbage.GarbageFile;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 垃圾扫描引擎框架类型
 */
public class FileSystem {

    private ReadWriteLock callbackLock = new ReentrantReadWriteLock();
    /**
     * Keyed by listener hashCode, not by identity.
     */
    private TreeMap<Integer, ScanListener> callbacks = new TreeMap<>();

    private ReadWriteLock statsLock = new ReentrantReadWriteLock();
    private ScanStats stats = new ScanStats();

    private ReadWriteLock resultLock = new ReentrantReadWriteLock();

    private ReadWriteLock cacheLock = new ReentrantReadWriteLock();
    private ScanConfig rules = new ScanConfig();

    private ReadWriteLock taskLock = new ReentrantReadWriteLock();
    private boolean running;
    private boolean paused;
    private TreeMap<Integer, ScanTask> tasks = new TreeMap<>();
    /**
     * Task ids come from this counter. Negative ids are rejected by the public task methods.
     */
    private AtomicInteger taskIdCounter = new AtomicInteger();

    private ReadWriteLock threadLock = new ReentrantReadWriteLock();
    /**
     * A TreeSet orders threads by their compareTo, and threads that compare equal are kept only
     * once.
     */
    private TreeSet<PriorityThread> threads = new TreeSet<>();

    /**
     * Keys are looked up in lower case, so packageRules only matches entries stored lower-cased.
     * Null or empty names return false without taking the lock.
     */
    public boolean hasSupportEntry(String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return false;
        }
        try {
            cacheLock.readLock().lock();
            return rules.packageRules.containsKey(pkgName.toLowerCase());
        } finally {
            cacheLock.readLock().unlock();
        }
    }

    
    /**
     * Threads are stopped, with cancellation, before the initialized check, so they are stopped
     * even when this then throws. Each store is cleared under its own write lock, never two at
     * once.
     */
    public void release() {
        if (isStarted()) {
            stopThreads(true);
        }
        if (!isInitialized()) {
            throw new UnsupportedOperationException("CleanMaster.Engine.release has not initialized");
        }
        try {
            cacheLock.writeLock().lock();
            rules.reset();
        } finally {
            cacheLock.writeLock().unlock();
        }
        try {
            statsLock.writeLock().lock();
            stats.reset();
        } finally {
            statsLock.writeLock().unlock();
        }
        try {
            taskLock.writeLock().lock();
            tasks.clear();
        } finally {
            taskLock.writeLock().unlock();
        }
        try {
            threadLock.writeLock().lock();
            threads.clear();
        } finally {
            threadLock.writeLock().unlock();
        }
        // Set without a lock, after all stores are cleared.
        running = false;
    }
    
    /**
     * Writes state 2 under the task lock. notifyPaused runs after the lock is released, so
     * listeners never hold it.
     */
    public void pauseTask(int nTaskID) {
        if (nTaskID < 0) {
            throw new InvalidParameterException("CleanMaster.Engine.pause nTaskID is below zero");
        }
        ScanTask task = getTask(nTaskID);
        if (task == null) {
            throw new InvalidParameterException("CleanMaster.Engine.pause the task is not exist");
        }
        try {
            task.lock.lock();
            AppMain.getInstance().getAnalytics().onEvent("Engine.Pause." + task.scanner.type.toString());
            task.state.set(2);
        } finally {
            task.lock.unlock();
        }
        notifyPaused(task);
    }

    /**
     * Listeners are keyed by hashCode, so two listeners with equal hash codes share one slot. An
     * unknown listener is ignored and null throws.
     */
    public void unregisterCallback(ScanListener listener) {
        if (listener == null) {
            throw new NullPointerException("CleanMaster.Engine.unregistCallBack param is null");
        }
        try {
            callbackLock.writeLock().lock();
            if (!callbacks.containsKey(listener.hashCode())) {
                return;
            }
            try {
                callbacks.remove(listener.hashCode());
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        } finally {
            callbackLock.writeLock().unlock();
        }
    }

    /**
     * Task ids are copied under the read lock and cancelled after it is released, so cancel runs
     * without holding taskLock. The try wraps the whole loop, so one InvalidParameterException
     * stops cancelling the remaining ids.
     */
    public void stopThreads(boolean bCancel) {
        if (!isStarted()) {
            throw new UnsupportedOperationException("CleanMaster.Engine.release has not startuped");
        }
        if (bCancel) {
            ArrayList<Integer> results = new ArrayList<>();
            try {
                taskLock.readLock().lock();
                for (Integer id : tasks.navigableKeySet()) {
                    results.add(id);
                }
            } finally {
                taskLock.readLock().unlock();
            }
            try {
                for (int i = 0; i < results.size(); i++) {
                    cancel(results.get(i));
                }
            } catch (InvalidParameterException exception) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(exception));
            }
        }
        // Threads are copied and joined without holding threadLock. This blocks until every copied
        // thread has ended, and only then is `paused` cleared.
        TreeSet<PriorityThread> tempThreads = new TreeSet<>();
        try {
            threadLock.readLock().lock();
            tempThreads.addAll(threads);
        } finally {
            threadLock.readLock().unlock();
        }
        for (PriorityThread t : tempThreads) {
            try {
                t.join();
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        }
        paused = false;
    }

    /**
     * Writes state 1 under the task lock, then adds one permit to `available` so a waiting worker
     * sees the new state. Each call adds a permit, so repeated resumes accumulate permits.
     */
    public void resumeTask(int nTaskID) {
        if (nTaskID < 0) {
            throw new InvalidParameterException("CleanMaster.Engine.resume nTaskID is below zero");
        }
        ScanTask task = getTask(nTaskID);
        if (task == null) {
            throw new InvalidParameterException("CleanMaster.Engine.resume the task is not exist");
        }
        try {
            task.lock.lock();
            AppMain.getInstance().getAnalytics().onEvent("Engine.Resume." + task.scanner.type.toString());
            task.state.set(1);
        } finally {
            task.lock.unlock();
        }
        task.available.release();
        notifyResumed(task);
    }

    public boolean isInitialized() {
        return running;
    }

    /**
     * Returns the value last written by pauseTask (2), resumeTask (1), or the initial 0 from
     * ScanTask.
     */
    public int getTaskState(int nTaskID) {
        if (nTaskID < 0) {
            throw new InvalidParameterException("CleanMaster.Engine.getTaskState nTaskID is below zero");
        }
        ScanTask task = getTask(nTaskID);
        if (task == null) {
            throw new InvalidParameterException("CleanMaster.Engine.getTaskState the task is not exist");
        }
        try {
            task.lock.lock();
            return task.state.get();
        } finally {
            task.lock.unlock();
        }
    }
    
    public boolean saveSupportData() {
        final int binversion = 7;
        DataOutputStream out = null;
        BufferedOutputStream buffered = null;
        FileOutputStream output = null;
        try {
            // The old support file is removed before the new one is written, so a failed save
            // leaves no previous copy behind. File.delete also returns false when the file does
            // not exist, so this log also appears on a first save.
            if (!new File(CommonUtils.supportPath).delete()) {
                Log.e("CleanMaster.Exception", "Can't delete old binary support file");
            }
            if (!new File(CommonUtils.supportPath + ".temp").delete()) {
                Log.e("CleanMaster.Exception", "Can't delete old temp binary support file");
            }
            output = new FileOutputStream(CommonUtils.supportPath + ".temp");
            // 1024 * 1024 = 1 MiB buffer. Closing `out` flushes it into `output`.
            buffered = new BufferedOutputStream(output, 1024 * 1024);
            out = new DataOutputStream(buffered);

            // header: magic number and format version
            out.writeInt(115);
            // The sections below carry no tags, only counts and values. A reader has to consume
            // them in exactly this order, so any change to order or fields needs a new binversion.
            out.writeInt(binversion);
            out.writeInt(rules.aliasRules.size());
            for (Map.Entry<String, ScanConfig.AdRule> entry : rules.aliasRules.entrySet()) {
                ScanConfig.AdRule rule = entry.getValue();
                CommonUtils.writeString(out, rule.groupName);
                CommonUtils.writeString(out, rule.groupLabel);
                out.writeInt(rule.ids.size());
                for (int j = 0; j < rule.ids.size(); j++) {
                    out.writeInt(rule.ids.get(j));
                }
                out.writeBoolean(rule.hidden);
                out.writeBoolean(rule.readOnly);
            }
            out.writeInt(rules.whitelist.size());
            for (String s : rules.whitelist) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.levelRules.size());
            for (Map.Entry<Integer, ScanConfig.AppInfoRule> entry : rules.levelRules.entrySet()) {
                ScanConfig.AppInfoRule rule = entry.getValue();
                out.writeInt(rule.level);
                CommonUtils.writeString(out, rule.title);
                CommonUtils.writeString(out, rule.summary);
            }
            out.writeInt(rules.dirRules.size());
            for (Map.Entry<String, ScanConfig.AppPathRule> entry : rules.dirRules.entrySet()) {
                ScanConfig.AppPathRule rule = entry.getValue();
                CommonUtils.writeString(out, rule.dirName);
                out.writeInt(rule.ids.size());
                for (int j = 0; j < rule.ids.size(); j++) {
                    out.writeInt(rule.ids.get(j));
                }
            }
            out.writeInt(rules.sizeRules.size());
            for (Map.Entry<String, ScanConfig.CacheRule> entry : rules.sizeRules.entrySet()) {
                ScanConfig.CacheRule rule = entry.getValue();
                CommonUtils.writeString(out, rule.name);
                CommonUtils.writeString(out, rule.path);
                out.writeInt(rule.ids.size());
                for (int j = 0; j < rule.ids.size(); j++) {
                    out.writeInt(rule.ids.get(j));
                }
                out.writeBoolean(rule.hidden);
                out.writeBoolean(rule.readOnly);
            }
            out.writeInt(rules.extRules.size());
            for (Map.Entry<String, ScanConfig.DataRule> entry : rules.extRules.entrySet()) {
                ScanConfig.DataRule rule = entry.getValue();
                CommonUtils.writeString(out, rule.extPattern);
                CommonUtils.writeString(out, rule.extLabel);
                out.writeInt(rule.ids.size());
                for (int j = 0; j < rule.ids.size(); j++) {
                    out.writeInt(rule.ids.get(j));
                }
                out.writeBoolean(rule.hidden);
                out.writeBoolean(rule.readOnly);
            }
            out.writeInt(rules.groupRules.size());
            for (Map.Entry<String, ScanConfig.FlagRule> entry : rules.groupRules.entrySet()) {
                ScanConfig.FlagRule rule = entry.getValue();
                CommonUtils.writeString(out, rule.flagName);
                out.writeBoolean(rule.enabled);
            }
            out.writeInt(rules.includeDirs.size());
            for (String s : rules.includeDirs) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.excludeDirs.size());
            for (String s : rules.excludeDirs) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.includeExts.size());
            for (String s : rules.includeExts) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.excludeExts.size());
            for (String s : rules.excludeExts) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.includeNames.size());
            for (String s : rules.includeNames) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.excludeNames.size());
            for (String s : rules.excludeNames) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.includePackages.size());
            for (String s : rules.includePackages) {
                CommonUtils.writeString(out, s);
            }
            out.writeInt(rules.packageRules.size());
            for (Map.Entry<String, ScanConfig.CriticalAppRule> entry : rules.packageRules.entrySet()) {
                ScanConfig.CriticalAppRule rule = entry.getValue();
                CommonUtils.writeString(out, rule.packageName);
                CommonUtils.writeString(out, rule.label);
                CommonUtils.writeString(out, rule.description);
            }
            // The three float thresholds end the file, with no trailing count.
            out.writeFloat(rules.lowThreshold);
            out.writeFloat(rules.midThreshold);
            out.writeFloat(rules.highThreshold);
        } catch (Exception exception) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(exception));
            return false;
        } finally {
            // Close order is outermost first; closing `out` already closes the wrapped streams,
            // and the later closes repeat it.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    String stackTrace = CommonUtils.stackTraceToString(e);
                    Log.e("CleanMaster.Exception", stackTrace + e.getMessage());
                }
            }
            if (buffered != null) {
                try {
                    buffered.close();
                } catch (Exception e) {
                    String stackTrace = CommonUtils.stackTraceToString(e);
                    Log.e("CleanMaster.Exception", stackTrace + e.getMessage());
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    String stackTrace = CommonUtils.stackTraceToString(e);
                    Log.e("CleanMaster.Exception", stackTrace + e.getMessage());
                }
            }
            // This block runs whether or not writing succeeded. The three streams are closed
            // first, so the buffered bytes reach disk before the temp file is encrypted. Only then
            // is it renamed onto the final name.
            try {
                FileCrypt.encryptFile(CommonUtils.supportPath + ".temp", "Hello World!".getBytes("UTF-8"));
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
            // renameTo returns false rather than throwing when the rename fails, so that case is
            // only logged.
            try {
                if (!new File(CommonUtils.supportPath + ".temp").renameTo(new File(CommonUtils.supportPath))) {
                    Log.e("CleanMaster.Exception", "Can't rename binary support from temp to nottemp");
                }
            } catch (Exception e) {
                String stackTrace = CommonUtils.stackTraceToString(e);
                Log.e("CleanMaster.Exception", stackTrace + e.getMessage());
            }
        }
        File checkFile = new File(CommonUtils.supportPath);
        // 543 * 1024 = 556,032 bytes; a smaller file is treated as broken, deleted and reported as
        // false. This check is skipped when writing threw, because the catch returns first.
        if (checkFile.length() < 543 * 1024) {
            Log.e("CleanMaster.Exception", "The support binary file is too small, maybe broken!");
            if (!checkFile.delete()) {
                Log.e("CleanMaster.Exception", "Delete broken binary file failed!");
            }
            return false;
        }
        return true;
    }

    public static class StatsHolder {
        public ResultBuffer holder;

        public StatsHolder() {
            holder = new ResultBuffer();
        }
    }

    /**
     * Defaults are empty strings rather than null, and the category starts as NOTGARBAGE.
     */
    public static class FileGroup {
        public CommonUtils.GarbageType category = CommonUtils.GarbageType.NOTGARBAGE;
        public String path = "";
        public String summary = "";
        public Drawable icon = null;
        public boolean selected = false;
    }
    
    private static class ScanStats {
        public TreeMap<String, AppInfo> entries;
        public long totalFiles;
        public long totalSize;
        public long apkBytes;
        public long photoCount;
        public long videoCount;
        public long doneSizeB;
        public long adSize;
        public long compressedCount;
        public long documentCount;
        public long bigFileCount;
        public long otherSize;

        /**
         * Clears the entries map and zeroes every counter; the constructor sets the same starting
         * values.
         */
        public void reset() {
            entries.clear();
            totalFiles = 0;
            totalSize = 0;
            apkBytes = 0;
            photoCount = 0;
            videoCount = 0;
            doneSizeB = 0;
            adSize = 0;
            compressedCount = 0;
            documentCount = 0;
            bigFileCount = 0;
            otherSize = 0;
        }

        public static class AppInfo {
            public String packageName;
            public int count;
            public String label;
            public String label2;
            public Drawable icon;
        }

        
        public ScanStats() {
            entries = new TreeMap<>();
            totalFiles = 0;
            totalSize = 0;
            apkBytes = 0;
            photoCount = 0;
            videoCount = 0;
            doneSizeB = 0;
            adSize = 0;
            compressedCount = 0;
            documentCount = 0;
            bigFileCount = 0;
            otherSize = 0;
        }
    }

    private static class IconCache {
        public Drawable appIcon;
        public Drawable cacheIcon;
        public Drawable apkIcon2;
        public Drawable cacheIcon2;
        public Drawable apkIcon;
        public Drawable adIcon;
        public Drawable documentIcon;
        public Drawable emptyIcon;
        public Drawable bigFileIcon;
        public Drawable stub3;
        public Drawable stub1;
        public Drawable stub2;
        public long size;
        public Drawable compressedIcon;
        public Drawable checkIcon;

        public void reset() {
            size = 0;
            appIcon = null;
            cacheIcon = null;
            apkIcon = null;
            documentIcon = null;
            apkIcon2 = null;
            stub3 = null;
            cacheIcon2 = null;
            stub2 = null;
            stub1 = null;
            adIcon = null;
            compressedIcon = null;
            emptyIcon = null;
            bigFileIcon = null;
            checkIcon = null;
        }

        
        /**
         * Starts from reset(), so every icon is null and size is 0.
         */
        public IconCache() {
            reset();
        }
    }
    
    private static class ScanTask {
        public StatsHolder stats;
        public Lock lock;
        public BaseParam scanner;
        public BaseResult result;
        public FileSystem engine;
        public Semaphore available;
        public AtomicInteger state;
        public int attempts;

        /**
         * `available` starts with no permits, so an acquire on it blocks until resumeTask releases
         * one.
         */
        public ScanTask() {
            state = new AtomicInteger(0);
            stats = new StatsHolder();
            lock = new ReentrantLock();
            available = new Semaphore(0);
        }
    }
    
    /**
     * `items` is a plain LinkedList, so every access has to go through `lock`. `signal` starts at
     * zero, so an acquire waits for a producer's release.
     */
    private static class TaskQueue {
        final Semaphore signal;
        final Queue<ScanJob> items;
        final Lock lock;

        
        public TaskQueue() {
            signal = new Semaphore(0);
            lock = new ReentrantLock();
            items = new LinkedList<>();
        }
    }

    /**
     * Same pattern as TaskQueue: `lock` guards the list, and `signal` starts with no permits.
     */
    private static class ItemQueue {
        final Lock lock;
        final Semaphore signal;
        final Queue<GarbageFile> items;

        
        public ItemQueue() {
            signal = new Semaphore(0);
            lock = new ReentrantLock();
            items = new LinkedList<>();
        }
    }
    
    private static class CompressResult {

        public String path;
        public long size;
        public long modified;
        public int width;
        public int height;
        public int quality;
        public int sampleSize;

        /**
         * -1 marks each field as unset. There is no constructor, so fields stay null or 0 until
         * reset is called.
         */
        public void reset() {
            this.path = null;
            this.size = -1;
            this.modified = -1;
            this.width = -1;
            this.height = -1;
            this.quality = -1;
            this.sampleSize = -1;
        }
    }
    
}
