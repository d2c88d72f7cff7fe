package com.lorsalix.cleanmaster.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import com.lorsalix.cleanmaster.util.garbage.GarbageFile;
import com.lorsalix.cleanmaster.param.BaseParam;
import com.lorsalix.cleanmaster.param.ScanParam;
import com.lorsalix.cleanmaster.result.BaseResult;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.ucc.R;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileSystem
{
    private boolean initialized;
    private ReadWriteLock callbackLock = new ReentrantReadWriteLock();
    private TreeMap<Integer, ScanCallback> callbacks = new TreeMap<>();
    private ReadWriteLock thumbnailLock = new ReentrantReadWriteLock();
    private ReadWriteLock resultLock = new ReentrantReadWriteLock();
    private FileIndex fileIndex = new FileIndex();
    private ReadWriteLock cacheLock = new ReentrantReadWriteLock();
    private ScanRules rules = new ScanRules();
    private ScanState scanState = new ScanState();
    private TreeMap<Integer, ScanTask> tasks = new TreeMap<>();
    private AtomicInteger nextTaskId = new AtomicInteger();
    private ReadWriteLock taskLock = new ReentrantReadWriteLock();
    private ReadWriteLock summaryLock = new ReentrantReadWriteLock();
    private EngineStats engineStats = new EngineStats();
    private Context context;

    private void scanFiles(File path, ScanTask task, ItemQueue[] queues, boolean isInRoot, Counter counter) {
        // Thread for recurse tree.
        class ScanFileThread extends PriorityThread {
            public ScanFileThread[] threads;
            public Semaphore signal = new Semaphore(0);
            public Lock lock = new ReentrantLock();
            public Queue<Pair<File, Boolean>> files = new LinkedList<>();

            public ScanFileThread() {
                super("ScanFileThread");
            }

            @Override
            public void run() {
                while (true) {
                    try {
                        // A worker ends once a whole second passes with no item released to it.
                        // This idle timeout is the only way the pool stops normally, and the join
                        // loop below waits for it.
                        if (!signal.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                            break;
                        }

                        // Extract work items
                        Pair<File, Boolean> scanItem = null;

                        try {
                            lock.lock();
                            if (!files.isEmpty()) {
                                // The queue is polled under its lock because other workers add to
                                // it concurrently.
                                scanItem = files.poll();
                            }
                        } finally {
                            lock.unlock();
                        }

                        // A permit with an empty queue ends the worker.
                        if (scanItem == null) {
                            break;
                        }

                        File file = scanItem.first;
                        boolean isInRoot_Local = scanItem.second;
                        String path = file.getAbsolutePath();

                        // Report progress
                        if (path.length() > CommonUtils.rootPathLength) {
                            long progressAnswer = 0;

                            try {
                                // Check if found file
                                resultLock.readLock().lock();
                                progressAnswer = fileIndex.files.size();
                                FileIndex.FileRecord target = new FileIndex.FileRecord();
                                target.path = path;
                                // Search covered tree nodes.
                                FileIndex.FileRecord container = fileIndex.files.floor(target);
                                if (container != null) {
                                    // Zero means the same path, ignoring case
                                    int matchCount = container.path.compareToIgnoreCase(target.path);
                                    if (matchCount == 0) {
                                        counter.counter.incrementAndGet();
                                    }
                                }
                            } finally {
                                resultLock.readLock().unlock();
                            }

                            notifyProgress(task, "TotalItemCount", counter.counter.get(), progressAnswer);
                        }

                        boolean isDir = file.isDirectory();

                        // Directory paths end in "/" from here on, both for the rule keys and for
                        // the queued URLs.
                        if (isDir && !path.endsWith("/")) {
                            path += "/";
                        }

                        // Report current scanning stage
                        notifyStage(task, context.getResources().getString(R.string.Engine_ScanFile) + path);

                        // Filter this by rules
                        try {
                            cacheLock.readLock().lock();

                            // Filtering applies only to directories under the root prefix while no
                            // ancestor has matched a rule exactly. Files and already matched
                            // subtrees pass straight through.
                            if (isInRoot_Local && isDir && path.length() > CommonUtils.rootPathLength) {
                                String key = path.substring(CommonUtils.rootPathLength).toLowerCase();
                                // The two nearest rule names around the key are enough to decide a
                                // match. A key that is a prefix of a rule sorts just before it in
                                // the set.
                                String beginKey = rules.flagNames.floor(key);
                                String endKey = rules.flagNames.ceiling(key);
                                boolean beginCond = false;
                                boolean endCond = false;

                                // Match begin key case
                                if (beginKey != null) {
                                    // A rule entry may carry a "/|" suffix, and only the part
                                    // before it is compared. For example, "a/b/|x" becomes "a/b",
                                    // and the key "a/" is shorter and a prefix of it, so it is
                                    // kept.
                                    int index = beginKey.indexOf("/|");
                                    if (index != -1) {
                                        beginKey = beginKey.substring(0, index);
                                    }

                                    // A key shorter than the rule is kept only if the rule extends
                                    // it, so ancestors of a ruled folder are walked. An exact
                                    // match keeps the folder and sets isInRoot_Local false, so its
                                    // children are not filtered again. A longer key is kept.
                                    if (key.length() < beginKey.length()) {
                                        beginCond = beginKey.startsWith(key);
                                    } else if (key.length() == beginKey.length() && key.compareTo(beginKey) == 0) {
                                        isInRoot_Local = false;
                                        beginCond = true;
                                    } else {
                                        beginCond = true;
                                    }
                                } else {
                                    beginCond = true;
                                }

                                // Match end key case
                                if (endKey != null) {
                                    int index = endKey.indexOf("/|");
                                    if (index != -1) {
                                        endKey = endKey.substring(0, index);
                                    }

                                    if (key.length() < endKey.length()) {
                                        endCond = endKey.startsWith(key);
                                    } else if (key.length() == endKey.length() && key.compareTo(endKey) == 0) {
                                        isInRoot_Local = false;
                                        endCond = true;
                                    } else {
                                        endCond = true;
                                    }
                                } else {
                                    endCond = true;
                                }

                                // Skip this file because it don't match by rules
                                if (!(beginCond || endCond)) {
                                    continue;
                                }
                            }
                        } finally {
                            cacheLock.readLock().unlock();
                        }

                        // That equal to random
                        int qIndex = (int) (Math.random() * 65535) % queues.length;
                        ItemQueue q = queues[qIndex];

                        // Build the scanned item
                        GarbageFile item = new GarbageFile();
                        item.url = path;
                        item.name = item.url.toLowerCase();
                        item.isDir = isDir;

                        if (item.isDir) {
                            item.size = 0;
                        } else {
                            item.size = file.length();
                        }

                        // flags holds the slash count of the URL and serves as the depth that is
                        // checked against rules.maxDepth.
                        item.flags = CommonUtils.countSlashes(item.url);

                        // Add item to queue
                        try {
                            q.lock.lock();
                            q.items.add(item);
                        } finally {
                            q.lock.unlock();
                        }

                        // Alert queue has new item
                        q.signal.release();

                        // Break recurse if it reach max depth of rules
                        if (item.isDir && item.flags <= rules.maxDepth) {
                            File[] childs = file.listFiles();
                            // listFiles returns null when the directory cannot be read, and that
                            // case is only logged.
                            if (childs != null) {
                                // Dispatch sub-files to other threads
                                for (File child : childs) {
                                    if (child != null) {
                                        int tIndex = (int) (Math.random() * 65535) % threads.length;

                                        if (threads[tIndex] != null) {
                                            ScanFileThread t = threads[tIndex];

                                            try {
                                                t.lock.lock();
                                                Pair<File, Boolean> pendingItem = new Pair<>(child,
                                                        isInRoot_Local);
                                                t.files.add(pendingItem);
                                            } finally {
                                                t.lock.unlock();
                                            }
                                            t.signal.release();
                                        }

                                        // This task is stopped (state 3).
                                        if (awaitTask(task) == 3) {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                Log.e("CleanMaster.Exception", "Can't scan files for garbage, "
                                        + "Path=" + path);
                            }
                        }
                    } catch (InterruptedException ie) {
                        break;
                    } catch (Exception e) {
                        Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                    }

                    // Task is stopped (state 3)
                    if (awaitTask(task) == 3) {
                        break;
                    }
                }
            }
        }

        ScanParam sp = (ScanParam) task.scanner;

        // The pool holds twice threadCount workers. threadCount must be at least 1, or the modulo
        // by threads.length below divides by zero.
        ScanFileThread[] threads = new ScanFileThread[sp.threadCount * 2];

        for (int i = 0; i < threads.length; i++) {
            threads[i] = new ScanFileThread();
        }

        // Every worker gets the shared array before any worker starts, so children can be
        // dispatched to any of them.
        for (ScanFileThread t : threads) {
            t.threads = threads;
        }

        for (ScanFileThread t : threads) {
            t.start();
        }

        // That equal to random
        int tIndex = (int) (Math.random() * 65535) % threads.length;
        ScanFileThread t = threads[tIndex];

        try {
            t.lock.lock();
            Pair<File, Boolean> pendingItem = new Pair<>(path, isInRoot);
            t.files.add(pendingItem);
        } finally {
            t.lock.unlock();
        }

        // Alert queue has new item
        t.signal.release();

        // Wait all thread finish
        for (ScanFileThread thread : threads) {
            try {
                thread.join();
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * Apply rules of callback function to use-case
     *
     * @param val
     * @return true is matched rule
     */
    private boolean applyRules(ScanTask task, Object val) {
        long tBegin = System.currentTimeMillis();

        // The callbacks are copied under the read lock, so onScanCheck runs without holding
        // callbackLock.
        ArrayList<ScanCallback> callbacks = new ArrayList<>();

        try {
            callbackLock.readLock().lock();
            for (Map.Entry<Integer, ScanCallback> entry : this.callbacks.entrySet()) {
                callbacks.add(entry.getValue());
            }
        } finally {
            callbackLock.readLock().unlock();
        }

        boolean isOk=false;

        // Callbacks are tried in ascending key order, and the first one that returns true ends the
        // search.
        for (int i = 0; i < callbacks.size(); i++) {
            if (callbacks.get(i).onScanCheck(this, task.attempts, val)) {
                isOk = true;
                break;
            }
        }

        // The dispatch statistics are counted on every call, whether or not any rule matched.
        task.stats.holder.dispatchCount++;
        task.stats.holder.dispatchTime +=  System.currentTimeMillis() - tBegin;

        return isOk;
    }

    public static class FileGroup {
        public CommonUtils.GarbageType category = CommonUtils.GarbageType.NOTGARBAGE;
        public String path = "";
        public String summary = "";
        public Drawable icon = null;
        public boolean selected = false;
    }

    private static class CompressResult {
        public String path;

        public long size;

        public int quality;
        public int sampleSize;

        public long modified;
        public int width;
        public int height;

        /**
         * -1 marks a field as not yet measured, and path is null until it is set.
         */
        public void reset() {
            path = null;
            size = -1;
            quality = -1;
            modified=-1;
            sampleSize=-1;
            width=-1;
            height=-1;
        }
    }

    /**
     * Image compression request
     */
    private static class ThumbnailRequest {
        public static enum MediaType {
            INVALID,
            PICTURE,
            PHOTO,
            SCREENSHOT,
            VIDEO;
        }

        public String path;
        public MediaType type=MediaType.INVALID;
        public int quality;
        public long size;
        public float width;
        public float height;
        public Bitmap.CompressFormat format= Bitmap.CompressFormat.JPEG;
    }

    private static class ThumbnailQueue {
        final Semaphore signal = new Semaphore(0);
        final Queue<ThumbnailRequest> requests = new LinkedList<>();
        final Lock lock = new ReentrantLock();
    }

    private static class ItemQueue {
        final Semaphore signal = new Semaphore(0);
        final Queue<GarbageFile> items = new LinkedList<>();
        final Lock lock = new ReentrantLock();
    }

    private static class FileIndex {
        public long totalSize;
        public TreeSet<FileRecord> files = new TreeSet<>();

        /**
         * Only totalSize is cleared here, and the files set keeps its records.
         */
        public void reset() {
            totalSize = 0L;
        }

        public static class FileRecord implements Comparable {
            public String path;
            public long size;
            public boolean isDir;

            /**
             * Records compare by path ignoring case, so two paths that differ only in case count
             * as one entry in the set. A null or non-FileRecord argument throws
             * ClassCastException.
             */
            @Override
            public int compareTo(Object other) {
                if (other == null || !(other instanceof FileRecord)) {
                    throw new ClassCastException("FileRecord clone can't convert parameter src to current class");
                }
                FileRecord record = (FileRecord) other;
                return path.compareToIgnoreCase(record.path);
            }
        }
    }

    private static class AppSummary {
        public long totalSize;
        public long cacheSize;
        public long dataSize;
        public long codeSize;
        public long apkSize;
        public long residualSize;
        public long adSize;
        public long tempSize;
        public long logSize;
        public long thumbnailSize;
        public long emptyDirSize;
        public TreeMap<String, AppEntry> apps = new TreeMap<>();

        public void reset() {
            apps.clear();
            totalSize = 0L;
            cacheSize = 0L;
            dataSize = 0L;
            codeSize = 0L;
            apkSize = 0L;
            residualSize = 0L;
            adSize = 0L;
            tempSize = 0L;
            logSize = 0L;
            thumbnailSize = 0L;
            emptyDirSize = 0L;
        }

        public static class AppEntry {
            public String packageName;
            public int flags;
            public String label;
            public String path;
            public Drawable icon;
        }
    }

    private static class ScanTask {
        public FileSystem owner;
        public int attempts;
        public BaseParam scanner;
        public BaseResult result;
        /**
         * The state starts at 0, and the scan loops stop when awaitTask returns 3.
         */
        public AtomicInteger state = new AtomicInteger(0);
        public Lock lock = new ReentrantLock();
        public Semaphore available = new Semaphore(0);
        public TaskStats stats = new TaskStats();
    }

    private static class Counter {
        AtomicLong counter = new AtomicLong();
    }
}
