package com.lorsalix.cleanmaster.util;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.stat.StatStore;
import com.lorsalix.cleanmaster.util.CommonUtils.GarbageType;
import com.lorsalix.cleanmaster.util.garbage.AppGarbage;
import com.lorsalix.cleanmaster.util.garbage.GarbageFile;
import com.lorsalix.cleanmaster.util.garbage.GarbageGroup;
import com.lorsalix.cleanmaster.util.media.VideoCompressor;
import com.lorsalix.cleanmaster.param.BaseParam;
import com.lorsalix.cleanmaster.param.CleanParam;
import com.lorsalix.cleanmaster.result.BaseResult;
import com.lorsalix.cleanmaster.result.CleanResult;
import com.lorsalix.cleanmaster.result.ScanResult;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.ucc.R;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileSystem {
    /**
     * Running counters for a scan, plus per-package entries kept in name order. reset clears the
     * entries and zeroes every counter.
     */
    private static class ScanStats {
        public static class AppInfo {
            public Drawable icon;
            public String label;
            public String description;
            public String packageName;
            public int count;

        }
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
        public TreeMap<String, AppInfo> entries = new TreeMap<>();
        public void reset() {
            entries.clear();
            this.totalFiles = 0;
            this.totalSize = 0;
            this.apkBytes = 0;
            this.photoCount = 0;
            this.videoCount = 0;
            this.doneSizeB = 0;
            this.adSize = 0;
            this.compressedCount = 0;
            this.documentCount = 0;
            this.bigFileCount = 0;
            this.otherSize = 0;
        }
    }

    /**
     * Per-run task state. The semaphore starts with no permits and attempts starts at zero.
     */
    private static class ScanTask {
        public AtomicInteger state = new AtomicInteger(0);
        public Lock lock = new ReentrantLock();
        public Semaphore available = new Semaphore(0);
        public FileSystem engine;
        public BaseParam param;
        public BaseResult result;
        public StatsHolder stats;
        public int attempts;
        public ScanTask() {
            stats = new StatsHolder();
        }
    }

    public static class ItemInfo {
        public GarbageType type = GarbageType.NOTGARBAGE;
        public String title = "";
        public String summary = "";
        public Drawable icon = null;
        public boolean selected = false;
    }

    /**
     * Outcome of a picture compression. reset sets every number to -1 to mark it unset.
     */
    private static class CompressResult {
        public String path;
        public long size;
        public long modified;
        public int width;
        public int height;
        public int quality;
        public int sampleSize;
        public void reset(){
            this.path = null;
            this.size = -1;
            this.modified = -1;
            this.width = -1;
            this.height = -1;
            this.quality = -1;
            this.sampleSize = -1;
        }
    }

    /**
     * One compression job for the picture workers. Width and height are set to 1.0 or 0.5 in the
     * cleanup loop, and a new request starts as INVALID with JPEG format.
     */
    private static class ThumbnailRequest {
        public enum MediaType {
            INVALID,
            PICTURE,
            PHOTO,
            SCREENSHOT,
            VIDEO
        }
        public String path;
        public long size;
        public float width;
        public float height;
        public int quality;
        public Bitmap.CompressFormat format;
        public MediaType type;
        public ThumbnailRequest(){
            this.type = MediaType.INVALID;
            this.format = Bitmap.CompressFormat.JPEG;
        }
    }

    /**
     * Work queue of a single picture worker. The linked list is guarded by the lock, and the
     * semaphore wakes the worker once per item and once more at shutdown.
     */
    private static class TaskQueue {
        public TaskQueue(){
            signal = new Semaphore(0);
            items = new LinkedList<ThumbnailRequest>();
            lock = new ReentrantLock();
        }
        final Semaphore signal;
        final Queue<ThumbnailRequest> items;
        final Lock lock;
    }

    private TreeMap<Integer, ScanListener> callbacks = new TreeMap<>();
    private ReadWriteLock statsLock = new ReentrantReadWriteLock();
    private ReadWriteLock resultLock = new ReentrantReadWriteLock();
    private ReadWriteLock cacheLock = new ReentrantReadWriteLock();
    private ReadWriteLock threadLock = new ReentrantReadWriteLock();
    private ReadWriteLock statsLock2 = new ReentrantReadWriteLock();
    private CleanTotals results = new CleanTotals();
    private Context context;
    private boolean running;
    private boolean paused;
    private boolean debugMode;

    /**
     * Runs one clean pass over a finished scan result. A first pass counts the files the rules
     * accept, and a second pass deletes, compresses or optimizes them while updating the scan and
     * clean totals. Returning early on a stop still runs both finally blocks, so the scan lock is
     * released, category totals are merged and saved, and listeners get the finished callback. The
     * completion callback and the debug result dump are skipped in that case.
     */
    private void runClean(ScanTask task) {
        final CleanParam param = (CleanParam) task.param;
        final CleanResult result = (CleanResult) task.result;
        final ScanResult scanResult = param.scanResult;
        // State 3 means the task has been stopped
        int state = acquireTask(task);
        if(state == 3) {
            return;
        }
        Log.d("CleanMaster.Workflow", "Clean begin");
        try {
            AppMain.getInstance().getAnalytics().logEvent("Engine.Clean");
            notifyBegan(task);
            notifyUpdate(task);
            notifyProgress(task, "TotalItemCount", 0, 10000);
            notifyProgress(task, "TotalSize", 0, 10000);
            long filesToClean = 0;
            long totalSize = 0;
            // The scan result's read lock is held across the counting pass, the worker lifetime
            // and the whole cleanup. The inner finally releases it on every exit path, including a
            // stop.
            scanResult.lock.readLock().lock();
            try {
                notifyStage(task, context.getResources().getString(R.string.Engine_PrepareCleanProgress));
                long calculateProgressTimeStart = System.currentTimeMillis();
                {
                    // The counting pass applies the same three rule levels (group, app, file) as
                    // the cleanup pass, so the totals it reports match what the second pass will
                    // visit if the rules give the same answers. Null entries are skipped at every
                    // level.
                    Iterator<Entry<GarbageType, GarbageGroup>> iterator = scanResult.categoryMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        GarbageGroup group = iterator.next().getValue();
                        if (group != null && applyRules(task, group)) {
                            for (Entry<String, AppGarbage> entry1 : group.items.entrySet()) {
                                AppGarbage appGarbage = entry1.getValue();
                                if (appGarbage != null && applyRules(task, appGarbage)) {
                                    Iterator<Entry<String, GarbageFile>> iterator3 = appGarbage.items.entrySet().iterator();
                                    while (iterator3.hasNext()) {
                                        GarbageFile item = iterator3.next().getValue();
                                        if (item != null && applyRules(task, item)) {
                                            filesToClean++;
                                            totalSize += item.size;
                                            // Checked for each counted file, so a stop also
                                            // interrupts the counting, not only the cleanup.
                                            state = awaitTask(task);
                                            if (state == 3) {
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Log.d("CleanMaster.Workflow", "CalculateProgressInfo:" + String.valueOf(System.currentTimeMillis() - calculateProgressTimeStart) + "(ms)");

                // The real totals replace the provisional ones sent at the start, and from here on
                // the progress is reported against these numbers.
                notifyProgress(task, "TotalItemCount", 0, filesToClean);
                notifyProgress(task, "TotalSize", 0, totalSize);

                // Permits start at threadCount. The cleanup loop takes one after each picture
                // request it enqueues, and a worker gives one back after each request it finishes,
                // so the number of requests still pending stays bounded. With threadCount 4, the
                // fifth request is enqueued and the loop then blocks until one worker finishes.
                final Semaphore semaphore = new Semaphore(param.threadCount);
                // One queue per worker. Each queue's semaphore counts its queued requests plus the
                // final wake-up sent at shutdown.
                final TaskQueue[] queues = new TaskQueue[param.threadCount];
                for (int t = 0; t < queues.length; ++t) {
                    queues[t] = new TaskQueue();
                }

                // Worker that compresses queued pictures. It exits when woken with an empty queue,
                // which only happens after the shutdown release.
                class DispatchThread extends PriorityThread {
                    private TaskQueue queue;

                    public DispatchThread(TaskQueue queue) {
                        super("CleanDispatchThread");
                        this.queue = queue;
                    }
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                // One permit is taken per wake-up. Because shutdown releases each
                                // queue only after everything has been enqueued, the items queued
                                // earlier are drained before the null poll that ends the loop.
                                queue.signal.acquire();
                                ThumbnailRequest request = null;
                                try {
                                    queue.lock.lock();
                                    if (!queue.items.isEmpty()) {
                                        request = queue.items.poll();
                                    }
                                } finally {
                                    queue.lock.unlock();
                                }
                                if (request == null)
                                    break;
                                // Only the three picture media types are compressed. A video
                                // request is logged and still counts as finished, and the permit
                                // is returned for it as well.
                                if (request.type == ThumbnailRequest.MediaType.PICTURE
                                        || request.type == ThumbnailRequest.MediaType.SCREENSHOT
                                        || request.type == ThumbnailRequest.MediaType.PHOTO) {
                                    final CompressResult compressResult = compressImage(request.path,
                                            request.width, request.height, request.quality, Bitmap.CompressFormat.JPEG);
                                    if (compressResult == null) {
                                        AppMain.getInstance().getAnalytics().logValue("Engine.CompressImage.Failed", request.size);
                                        Log.e("CleanMaster.Exception", "Optimize picture failed!" + request.path);
                                    } else {
                                        AppMain.getInstance().getAnalytics().logValue("Engine.CompressImage", compressResult.modified);
                                    }
                                } else if (request.type == ThumbnailRequest.MediaType.VIDEO) {
                                    Log.e("CleanMaster.Exception", "Can't compress video, because not implement");
                                }
                                // Gives back the permit the cleanup loop took for this request,
                                // which unblocks that loop.
                                semaphore.release();
                            } catch (Exception e) {
                                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                            }
                        }
                        Log.d("CleanMaster.Workflow", "CleanDispatchThreadComplete!");
                    }
                }

                DispatchThread[] threads = new DispatchThread[param.threadCount];
                for (int t = 0; t < threads.length; ++t) {
                    threads[t] = new DispatchThread(queues[t]);
                    threads[t].start();
                }

                notifyStage(task, context.getResources().getString(R.string.Engine_BeginCleanup));
                long cleanedSize = 0;
                long filesCleaned = 0;
                // Ensures the system cache trim runs at most once per clean run.
                boolean cleanedAppCache = false;
                Iterator<Entry<GarbageType, GarbageGroup>> iterator = scanResult.categoryMap
                        .entrySet().iterator();
                while (iterator.hasNext()) {
                    GarbageGroup group = iterator.next().getValue();
                    if (group != null) {
                        if (!applyRules(task, group)){
                            AppMain.getInstance().getAnalytics().logEvent("Engine.CancelClean." + group.type.toString());
                            continue;
                        }
                        AppMain.getInstance().getAnalytics().logEvent("Engine.Clean." + group.type.toString());
                        Log.d("CleanMaster.Workflow", "Clean Garbage Group : " + group.type.toString());
                        long cleanBeginTimeStart = System.currentTimeMillis();
                        // App cache is freed through a single system call instead of per-file
                        // deletes. The whole group is then booked as one cleaned item with the
                        // group's expected size.
                        if (group.type == GarbageType.APPCACHE) {
                            notifyStage(task, context.getResources().getString(R.string.Engine_CleanupAppCacheBegin));
                            if (!cleanedAppCache) {
                                cleanedAppCache = true;
                                long cleanAppCacheTimeStart = System.currentTimeMillis();
                                PackageManager pm = context.getPackageManager();
                                try {
                                    // In debug mode the system call is skipped, but the accounting
                                    // below still runs as if it succeeded.
                                    if (!debugMode) {
                                        // Hidden system API that trims app caches to free the requested space
                                        Method method = pm.getClass().getMethod(
                                                "freeStorageAndNotify", long.class,
                                                IPackageDataObserver.class);
                                        method.invoke(pm, CommonUtils.getTotalStorage(),
                                                new IPackageDataObserver.Stub() {
                                                    @Override
                                                    public void onRemoveCompleted(String packageName, boolean succeeded) {
                                                    }
                                                });
                                    }
                                    // Worked example: a group with expectCleanSize 50 MB and
                                    // fileCount 200 takes 50 MB and 200 files off the scan totals,
                                    // but adds 50 MB and only 1 to the clean count.
                                    long skipped = group.expectCleanSize;
                                    long skipCount = group.fileCount;
                                    long fileSized = 1;
                                    scanResult.expectCleanSize -= skipped;
                                    scanResult.cleanFileCount -= skipCount;
                                    result.cleanSize += skipped;
                                    result.cleanCount += fileSized;
                                    result.accumulate(group.type, skipped, fileSized);
                                    // The group leaves the scan result only when the call did not
                                    // throw. If it threw, the group stays in the map and nothing
                                    // is booked.
                                    iterator.remove();
                                    result.pending.add(new BaseResult.Wrapper(group));
                                    notifyUpdate(task);
                                } catch (Exception e) {
                                    Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                                }
                                state = awaitTask(task);
                                if (state == 3) {
                                    return;
                                }
                                Log.d("CleanMaster.Workflow", "CleanAppCache:" + String.valueOf(System.currentTimeMillis() - cleanAppCacheTimeStart) + "(ms)");
                            }
                            notifyStage(task, context.getResources().getString(R.string.Engine_CleanupAppCacheEnd));
                        } else if (group.type == GarbageType.THUMBNAIL) {
                            notifyStage(task, context.getResources().getString(R.string.Engine_CleanupThumbnailBegin));
                            long cleanStartTime = System.currentTimeMillis();
                            Iterator<Entry<String, AppGarbage>> iterator2 = group.items
                                    .entrySet().iterator();
                            while (iterator2.hasNext()) {
                                AppGarbage garbage = iterator2.next().getValue();
                                Iterator<Entry<String, GarbageFile>> iterator3 = garbage.items.entrySet().iterator();
                                while (iterator3.hasNext()) {
                                    GarbageFile item = iterator3.next().getValue();
                                    if (item != null && applyRules(task, item)) {
                                        notifyStage(task, context.getResources().getString(R.string.Engine_CleanupFile) + item.url);
                                        // Thumbnail files are deleted by item.name, while the
                                        // other groups below delete by item.url.
                                        File itemFile = new File(item.name);
                                        // A file that fails to delete stays in its app's map. Its
                                        // app entry and the group are removed from their maps
                                        // afterwards all the same.
                                        if (debugMode || itemFile.delete()) {
                                            long skipped = item.size;
                                            long skipCount = 1;
                                            garbage.expectCleanSize -= skipped;
                                            garbage.fileCount -= skipCount;
                                            group.expectCleanSize -= skipped;
                                            group.fileCount -= skipCount;
                                            scanResult.expectCleanSize -= skipped;
                                            scanResult.cleanFileCount -= skipCount;
                                            result.cleanSize += skipped;
                                            result.cleanCount += skipCount;
                                            result.accumulate(group.type, skipped, skipCount);
                                            iterator3.remove();
                                            result.pending.add(new BaseResult.Wrapper(item));
                                            notifyUpdate(task);
                                        }
                                        state = awaitTask(task);
                                        if (state == 3) {
                                            return;
                                        }
                                    }
                                }
                                iterator2.remove();
                                result.pending.add(new BaseResult.Wrapper(garbage));
                                notifyUpdate(task);
                            }
                            Log.d("CleanMaster.Workflow", "CleanThumbnail:" + String.valueOf(System.currentTimeMillis() - cleanStartTime) + "(ms)");
                            iterator.remove();
                            result.pending.add(new BaseResult.Wrapper(group));
                            notifyUpdate(task);
                            notifyStage(task, context.getResources().getString(R.string.Engine_CleanupThumbnailEnd));
                        } else {
                            // Remaining groups are handled per file: plain deletion for most
                            // types, queued compression for pictures, and in-place compression for
                            // videos.
                            Iterator<Entry<String, AppGarbage>> iterator2 = group.items
                                    .entrySet().iterator();
                            while (iterator2.hasNext()) {
                                AppGarbage garbage = iterator2.next().getValue();
                                if (garbage != null && applyRules(task, garbage)) {
                                    Iterator<Entry<String, GarbageFile>> iterator3 = garbage.items.entrySet().iterator();
                                    while (iterator3.hasNext()) {
                                        GarbageFile item = iterator3.next().getValue();
                                        if (item != null && applyRules(task, item)) {
                                            // Only this flag decides whether the progress counters
                                            // advance. The size and count bookkeeping inside each
                                            // branch runs whether or not the file was actually
                                            // deleted or compressed.
                                            boolean cleaned = true;
                                            if (group.type == GarbageType.AD
                                                    || group.type == GarbageType.CACHE
                                                    || group.type == GarbageType.INSTALLED_APK
                                                    || group.type == GarbageType.NOTINSTALLED_APK
                                                    || group.type == GarbageType.UNINSTALL_REMAIN
                                                    || group.type == GarbageType.BIGFILE
                                                    || group.type == GarbageType.MUSIC
                                                    || group.type == GarbageType.GIF
                                                    || group.type == GarbageType.COMPRESSED
                                                    || group.type == GarbageType.DOCUMENT) {
                                                notifyStage(task, context.getResources().getString(R.string.Engine_CleanupFile) + item.url);
                                                File file = new File(item.url);
                                                // In debug mode nothing is deleted and the file
                                                // counts as cleaned.
                                                if (!debugMode && !file.delete()) {
                                                    cleaned = false;
                                                }
                                                // Each file is subtracted from its app, its group
                                                // and the scan totals, and added to the clean
                                                // result, so the four levels stay in step.
                                                long skipped = item.size;
                                                long skipped2 = 1;
                                                garbage.expectCleanSize -= skipped;
                                                garbage.fileCount -= skipped2;
                                                group.expectCleanSize -= skipped;
                                                group.fileCount -= skipped2;
                                                scanResult.expectCleanSize -= skipped;
                                                scanResult.cleanFileCount -= skipped2;
                                                result.cleanSize += skipped;
                                                result.cleanCount += skipped2;
                                                result.accumulate(group.type, skipped, skipped2);
                                            } else if (group.type == GarbageType.PICTURE
                                                    || group.type == GarbageType.PICTURE_PHOTO
                                                    || group.type == GarbageType.PICTURE_SCREENSHOT) {
                                                notifyStage(task, context.getResources().getString(R.string.Engine_OptimizeFile) + item.url);
                                                ThumbnailRequest request = null;
                                                // The requests differ only in scale and JPEG
                                                // quality: photos at half width and height with
                                                // quality 58, screenshots at full size with quality
                                                // 80, other pictures at full size with quality 100.
                                                switch (group.type) {
                                                    case PICTURE:
                                                        request = new ThumbnailRequest();
                                                        request.type = ThumbnailRequest.MediaType.PICTURE;
                                                        request.path = item.url;
                                                        request.size = item.size;
                                                        request.width = 1.0f;
                                                        request.height = 1.0f;
                                                        request.quality = 100;
                                                        request.format = Bitmap.CompressFormat.JPEG;
                                                        enqueue(request, queues);
                                                        break;
                                                    case PICTURE_PHOTO:
                                                        request = new ThumbnailRequest();
                                                        request.type = ThumbnailRequest.MediaType.PICTURE;
                                                        request.path = item.url;
                                                        request.size = item.size;
                                                        request.width = 0.5f;
                                                        request.height = 0.5f;
                                                        request.quality = 58;
                                                        request.format = Bitmap.CompressFormat.JPEG;
                                                        enqueue(request, queues);
                                                        break;
                                                    case PICTURE_SCREENSHOT:
                                                        request = new ThumbnailRequest();
                                                        request.type = ThumbnailRequest.MediaType.PICTURE;
                                                        request.path = item.url;
                                                        request.size = item.size;
                                                        request.width = 1.0f;
                                                        request.height = 1.0f;
                                                        request.quality = 80;
                                                        request.format = Bitmap.CompressFormat.JPEG;
                                                        enqueue(request, queues);
                                                        break;
                                                    default:
                                                }
                                                // Pictures book the amount returned by applyReserve
                                                // rather than the raw file size. The item is booked
                                                // as soon as its request is queued, before
                                                // compression finishes.
                                                long skipped = applyReserve(group.type, item.size);
                                                long skipCount = 1;
                                                garbage.expectCleanSize -= skipped;
                                                garbage.fileCount -= skipCount;
                                                group.expectCleanSize -= skipped;
                                                group.fileCount -= skipCount;
                                                scanResult.expectCleanSize -= skipped;
                                                scanResult.cleanFileCount -= skipCount;
                                                result.cleanSize += skipped;
                                                result.cleanCount += skipCount;
                                                result.accumulate(group.type, skipped, skipCount);
                                                // Blocks here when the number of unfinished picture
                                                // requests has used up the permits. This keeps the
                                                // enqueuing side from running far ahead of the
                                                // workers.
                                                try {
                                                    semaphore.acquire();
                                                } catch (Exception e) {
                                                    Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                                                }
                                            } else if (group.type == GarbageType.VIDEO) {
                                                notifyStage(task, context.getResources().getString(R.string.Engine_OptimizeFile) + item.url);
                                                long itemSize = applyReserve(GarbageType.VIDEO, item.size);
                                                VideoCompressor.ProbeOptions avConfig = new VideoCompressor.ProbeOptions();
                                                avConfig.setDefaults();
                                                VideoCompressor.MediaInfo avInfo = VideoCompressor.probe(item.name, avConfig);
                                                if (avInfo != null) {
                                                    String srcPath = item.name;
                                                    // The compressed video is written beside the source
                                                    // under a temporary name and only replaces the
                                                    // source after it succeeds.
                                                    String dstPath = item.name + ".tempvideo";
                                                    VideoCompressor.CancelChecker compCancelChecker = new VideoCompressor.CancelChecker() {
                                                        @Override
                                                        public boolean isEnabled() {
                                                            return true;
                                                        }
                                                        @Override
                                                        public boolean shouldContinue() {
                                                            // Lets the compressor stop mid-file when the task is
                                                            // stopped.
                                                            return awaitTask(task) != 3;
                                                        }
                                                    };
                                                    VideoCompressor.ProgressListener compCB = new VideoCompressor.ProgressListener() {
                                                        @Override
                                                        public void onProgress(long dstSize, long srcSize) {
                                                            // Ignores reports that would give a negative ratio
                                                            // or one above 1. Worked example: itemSize 30000,
                                                            // dstSize 2000 and srcSize 10000 give inProgressSize
                                                            // 6000. The multiplication comes before the division
                                                            // so integer division does not round the ratio to
                                                            // zero.
                                                            if (dstSize > srcSize || dstSize < 0 || srcSize < 0) {
                                                                return;
                                                            }
                                                            result.inProgressSize = itemSize * dstSize / srcSize;
                                                            notifyUpdate(task);
                                                        }
                                                    };
                                                    notifyStage(task, context.getResources().getString(R.string.Engine_VideoCompressing));
                                                    boolean compressed = VideoCompressor.compress(srcPath, dstPath, avInfo, compCancelChecker, compCB);
                                                    // Clears the partial size once compression ends,
                                                    // whatever the outcome.
                                                    result.inProgressSize = 0;
                                                    if (compressed) {
                                                        // In debug mode the source is kept and the
                                                        // compressed copy is discarded.
                                                        if (debugMode) {
                                                            File dstFile = new File(dstPath);
                                                            if (!dstFile.delete()) {
                                                                Log.e("CleanMaster.Exception", "CleanMaster.Engine can't delete dst video file in debug mode");
                                                            }
                                                        } else {
                                                            File srcFile = new File(srcPath);
                                                            File dstFile = new File(dstPath);
                                                            // The source is deleted first and the copy is
                                                            // renamed onto its path. If the delete fails, the
                                                            // copy is left under the temporary name and the file
                                                            // counts as not cleaned.
                                                            cleaned = false;
                                                            if (srcFile.delete()) {
                                                                cleaned = dstFile.renameTo(srcFile);
                                                            }
                                                        }
                                                    } else {
                                                        // On failure any partial output is removed so no
                                                        // temporary file is left behind.
                                                        File dstFile = new File(dstPath);
                                                        if (dstFile.exists() && !dstFile.delete()) {
                                                            Log.e("CleanMaster.Exception", "CleanMaster.Engine can't delete dst video file when compress failed!");
                                                        }
                                                        cleaned = false;
                                                    }
                                                }
                                                // Booked even when probing or compression failed.
                                                // The cleaned flag only affects the progress
                                                // counters.
                                                long skipped = applyReserve(group.type, item.size);
                                                long skipCount = 1;
                                                garbage.expectCleanSize -= skipped;
                                                garbage.fileCount -= skipCount;
                                                group.expectCleanSize -= skipped;
                                                group.fileCount -= skipCount;
                                                scanResult.expectCleanSize -= skipped;
                                                scanResult.cleanFileCount -= skipCount;
                                                result.cleanSize += skipped;
                                                result.cleanCount += skipCount;
                                                result.accumulate(group.type, skipped, skipCount);
                                            } else {
                                                Log.e("CleanMaster.Exception", "Not dispatchable garbage type:"
                                                        + group.type.toString() + " File:" + item.url);
                                            }
                                            if (cleaned) {
                                                filesCleaned++;
                                                cleanedSize += item.size;
                                                notifyProgress(task, "TotalItemCount", filesCleaned, filesToClean);
                                                notifyProgress(task, "TotalSize", cleanedSize, totalSize);
                                            }
                                            // Every visited file leaves its app's map whatever the
                                            // outcome. Files rejected by the rules stay in the
                                            // map.
                                            iterator3.remove();
                                            result.pending.add(new BaseResult.Wrapper(item));
                                            notifyUpdate(task);
                                            state = awaitTask(task);
                                            if (state == 3) {
                                                return;
                                            }
                                            // Logs a running total every 100 cleaned files.
                                            if (filesCleaned % 100 == 0) {
                                                Log.d("CleanMaster.Workflow", "Clean File Count:" + String.valueOf(result.cleanCount)
                                                        + " Clean File Size:" + CommonUtils.formatSize(result.cleanSize, true));
                                            }
                                        }
                                    }
                                    // An app entry that passed the rules is removed even if some
                                    // of its files were rejected. An app entry that failed the
                                    // rules stays in the group, but the group itself is still
                                    // removed below.
                                    iterator2.remove();
                                    result.pending.add(new BaseResult.Wrapper(garbage));
                                    notifyUpdate(task);
                                }
                            }
                            iterator.remove();
                            result.pending.add(new BaseResult.Wrapper(group));
                            notifyUpdate(task);
                            AppMain.getInstance().getAnalytics().logEvent("Engine.Clean.Complete" + group.type.toString());
                            Log.d("CleanMaster.Workflow", "Clean." + group.type.toString() + ":"
                                    + String.valueOf(System.currentTimeMillis() - cleanBeginTimeStart) + "(ms)");
                        }
                    }
                }

                // One extra permit per queue, with nothing enqueued, makes each worker poll null
                // and exit once its earlier requests are done. This has to come after the cleanup
                // loop so no request is queued after the stop signal.
                for (TaskQueue queue : queues) {
                    queue.signal.release();
                }
                // Waits for every queued picture compression to finish before the end stage and
                // the completion callback are reported.
                for (PriorityThread thread : threads) {
                    try {
                        thread.join();
                    } catch (Exception e) {
                        Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                    }
                }

                {
                    String stage = context.getResources().getString(R.string.Engine_EndCleanup);
                    if (debugMode) {
                        stage += "(TimeCost:" + (System.currentTimeMillis() - task.stats.timer.startTime) + "ms)";
                    }
                    notifyStage(task, stage);
                }
            } finally {
                scanResult.lock.readLock().unlock();
            }
            notifyComplete(task);
        } finally {
            try {
                try {
                    // Per-category counts from this run are added into the running totals under
                    // the totals' write lock. History is saved while the lock is still held.
                    statsLock2.writeLock().lock();
                    for (Entry<GarbageType, CleanResult.CategoryStat> entry : result.categoryResults.entrySet()) {
                        CleanResult.CategoryStat stat = entry.getValue();
                        CleanResult.CategoryStat other = results.categories.get(stat.type);
                        if (other == null) {
                            other = new CleanResult.CategoryStat();
                            other.type = stat.type;
                            results.categories.put(other.type, other);
                        }
                        other.count += stat.count;
                        other.size += stat.size;
                    }
                    saveHistory();
                } finally {
                    statsLock2.writeLock().unlock();
                }
                StatStore storer = AppMain.getInstance().getAnalytics();
                storer.logValue("Engine.Clean.Time", System.currentTimeMillis() - task.stats.timer.startTime);
                storer.logValue("Engine.Clean.Result.CleanSize", result.cleanSize);
                storer.logValue("Engine.Clean.Result.CleanCount", result.cleanCount);
                storer.logValue("Engine.Clean.Result.SuccessCleanSize", result.successCleanSize);
                storer.logValue("Engine.Clean.Result.SuccessCleanCount", result.successCleanCount);
                storer.logValue("Engine.Clean.Result.FailedCleanSize", result.failedCleanSize);
                storer.logValue("Engine.Clean.Result.FailedCleanCount", result.failedCleanCount);
                for (Entry<GarbageType, CleanResult.CategoryStat> entry : result.categoryResults.entrySet()) {
                    CleanResult.CategoryStat stat = entry.getValue();
                    storer.logValue("Engine.Clean.Result.GarbageGroup." + stat.type.toString() + ".Size", stat.size);
                    storer.logValue("Engine.Clean.Result.GarbageGroup." + stat.type.toString() + ".Count", stat.count);
                }
                storer.logEvent("Engine.Clean.Complete");
            } finally {
                // The finished callback is sent on every exit path, after the totals are stored
                // and logged.
                notifyFinished(task, false);
            }
        }
        // Debug-only dump of the result, read under its lock. It is skipped when the task stops
        // early.
        if (debugMode) {
            try {
                result.lock.readLock().lock();
                String resultInfo = result.toString();
                Log.d("CleanMaster.Result", resultInfo);
                CommonUtils.writeFile(CommonUtils.appDir + "last_clean.txt", resultInfo);
            } finally {
                result.lock.readLock().unlock();
            }
        }
        Log.d("CleanMaster.Workflow", "Clean End");
    }
}
