package com.lorsalix.cleanmaster.util;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import com.lorsalix.cleanmaster.util.garbage.GarbageFile;
import com.lorsalix.cleanmaster.param.BaseParam;
import com.lorsalix.cleanmaster.result.BaseResult;
import com.lorsalix.cleanmaster.result.CleanResult;
import com.lorsalix.cleanmaster.util.thread.WorkerThread;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

//##########################################################################
public class FileSystem
{
    private boolean                         running;
    private boolean                         paused;

    private TreeMap<Integer,ScanCallback>   callbacks           = new TreeMap<>();
    private ReadWriteLock                   statsLock           = new ReentrantReadWriteLock();

    private ReadWriteLock                   fileIndexLock       = new ReentrantReadWriteLock();
    private FileIndex                       fileIndex           = new FileIndex();

    private ReadWriteLock                   configLock          = new ReentrantReadWriteLock();
    private ScanConfig                      scanConfig          = new ScanConfig();

    private ReadWriteLock                   iconLock            = new ReentrantReadWriteLock();
    private IconCache                       iconCache           = new IconCache();

    private ReadWriteLock                   taskLock            = new ReentrantReadWriteLock();
    private TreeMap<Integer,ScanTask>       tasks               = new TreeMap<>();
    /**
     * Starts at 0. Atomic increments give each caller a distinct value until the counter wraps
     * past Integer.MAX_VALUE.
     */
    private AtomicInteger                   nextTaskId          = new AtomicInteger();

    private ReadWriteLock                   threadLock          = new ReentrantReadWriteLock();
    /**
     * With no comparator, TreeSet uses natural ordering, so WorkerThread must implement
     * Comparable. Adding an element that compares equal to one already present leaves the set
     * unchanged.
     */
    private TreeSet<WorkerThread>           threads             = new TreeSet<>();

    private ReadWriteLock                   resultLock          = new ReentrantReadWriteLock();
    private CategoryItems                   results             = new CategoryItems();

    private static class Counter
    {
        AtomicLong      counter = new AtomicLong();
    }

    public static class StatsHolder
    {
        public ResultBuffer holder  = new ResultBuffer();
    }

    private static class ScanTask
    {
        public FileSystem                   engine;
        public BaseParam                    scanner;
        public BaseResult                   result;
        public AtomicInteger                state       = new AtomicInteger(0);
        public int                          attempts;
        public Lock                         lock        = new ReentrantLock();
        /**
         * Starts with no permits, so acquire blocks until another thread calls release.
         */
        public Semaphore                    available   = new Semaphore(0);   //信号量

        public StatsHolder                  stats       = new StatsHolder();      //状态计数
    }

    //##########################################################################
    public void start2() {
        // The check and the assignment below run without any lock, so two threads calling at once
        // can both pass the check.
        if (isStarted()) {
            throw new UnsupportedOperationException("CleanMaster.Engine.release has startuped");
        } else {
            this.paused = true;
        }
    }
    /**
     * Reports the paused flag, the same field start2 sets, so after one call to start2 any later
     * call throws. The running field is not read here.
     */
    public boolean isStarted() {
        return paused;
    }


    // 判断有未处理任务
    public boolean hasPending() {
        try {
            // The read lock lets several callers check at the same time while keeping out writers
            // that change threads.
            threadLock.readLock().lock();

            // Work counts as pending while at least one worker thread is registered.
            return (threads.isEmpty() == false);
        } finally {
            threadLock.readLock().unlock();
        }
    }

    //##########################################################################

    public CategoryItems getResults() {
        // Returns the shared instance itself without taking resultLock, so callers see and share
        // any later changes to entries.
        return this.results;
    }

    //##########################################################################
    static public class CategoryItems
    {
        /**
         * Enum keys sort in the declaration order of GarbageType.
         */
        public TreeMap<CommonUtils.GarbageType,CleanResult.CategoryStat>  entries    = new TreeMap<CommonUtils.GarbageType,CleanResult.CategoryStat>();
    }

    static public class FileGroup
    {
        /**
         * String fields default to empty rather than null, so they are never null on a freshly
         * created group.
         */
        public com.lorsalix.cleanmaster.util.CommonUtils.GarbageType category  = com.lorsalix.cleanmaster.util.CommonUtils.GarbageType.NOTGARBAGE;
        public String                   path        = "";
        public String                   summary     = "";
        public Drawable                 icon        = null;
        public boolean                  selected    = false;
    }

    //##########################################################################
    static public class PrepareStats
    {
        /**
         * Atomic counters let several threads update the figures without losing increments.
         */
        public AtomicLong                   supportTime     = new AtomicLong();
        public AtomicLong                   supportCount    = new AtomicLong();

        public AtomicLong                   deviceTime      = new AtomicLong();
        public AtomicLong                   deviceCount     = new AtomicLong();

        public AtomicLong                   resourceTime    = new AtomicLong();
        public AtomicLong                   resourceCount   = new AtomicLong();

        public AtomicLong                   fsTime          = new AtomicLong();
        public AtomicLong                   fsCount         = new AtomicLong();

        public PrepareStats() {
            reset();
        }

        /**
         * Each counter is zeroed separately, not in one atomic step, so a concurrent toString can
         * print a mix of old and new values.
         */
        public void reset() {
            supportTime.set(0);
            supportCount.set(0);
            deviceTime.set(0);
            deviceCount.set(0);
            resourceTime.set(0);
            resourceCount.set(0);
            fsTime.set(0);
            fsCount.set(0);
        }

        @Override
        public String toString() {
            return "PrepareSupportTime="    + supportTime.get()         + "\n" +
                   "PrepareSupportCount="   + supportCount.get()        + "\n" +
                   "PrepareDeviceTime="     + deviceTime.get()          + "\n" +
                   "PrepareDeviceCount="    + deviceCount.get()         + "\n" +
                   "PrepareResourceTime="   + resourceTime.get()        + "\n" +
                   "PrepareResourceCount="  + resourceCount.get()       + "\n" +
                   "PrepareFSTime="         + fsTime.get()              + "\n" +
                   "PrepareFSCount="        + fsCount.get()             + "\n";
        }
    }

    /**
     * 缩略图请求
     */
    static private class ThumbnailRequest
    {
        public static enum MediaType {
            INVALID,    /**< 无效的 */
            PICTURE,    /**< 除照片和截屏外的图片 */
            PHOTO,      /**< 照片 */
            SCREENSHOT, /**< 截屏 */
            VIDEO       /**< 视频 */
        }

        public String                       path;       /**< 路径 */
        public long                         size;       /**< 文件大小 */
        public float                        width;      /**< 宽度 */
        public float                        height;     /**< 高度 */
        public int                          quality;    /**< 输出质量 */
        public Bitmap.CompressFormat        format;     /**< 格式 */

        public MediaType                    type;       /**< 媒体类型 */

        /**
         * Only type and format get explicit defaults. Path stays null, and size, dimensions and
         * quality stay 0 until they are set.
         */
        public ThumbnailRequest() {
            type    = MediaType.INVALID;
            format  = Bitmap.CompressFormat.JPEG;
        }
    }

    static private class ItemQueue
    {
        /**
         * Starts with no permits, so acquire blocks until another thread calls release.
         */
        final Semaphore                     signal          = new Semaphore(0);
        /**
         * LinkedList is not thread-safe, so items is to be touched only while holding lock.
         */
        final Queue<ThumbnailRequest>       items           = new LinkedList<ThumbnailRequest>();
        final Lock                          lock            = new ReentrantLock();
    }

    static private class TaskQueue
    {
        /**
         * Starts with no permits, so acquire blocks until another thread calls release.
         */
        final Semaphore                     signal  = new Semaphore(0);
        /**
         * LinkedList is not thread-safe, so items is to be touched only while holding lock.
         */
        final Queue<GarbageFile>            items   = new LinkedList<GarbageFile>();
        final Lock                          lock    = new ReentrantLock();
    }

    //##########################################################################
    static public class ResultBuffer
    {
        /**
         * These counters are plain longs, not atomic, so concurrent updates need outside locking.
         */
        public long                         setupCount;
        public long                         setupTime;

        public long                         prepareCount;
        public long                         prepareTime;

        public long                         beginCount;
        public long                         endCount;

        public long                         pauseCount;
        public long                         resumeCount;
        public long                         progressCount;
        public long                         textNotifyCount;
        public long                         dispatchCount;

        public long                         resultChangeCount;
        public long                         finishCount;

        public long                         beginTime;
        public long                         endTime;
        public long                         pauseTime;
        public long                         resumeTime;
        public long                         progressTime;
        public long                         textNotifyTime;
        public long                         dispatchTime;
        public long                         progressTime2;
        public long                         finishTime;

        /**
         * Calls reset so that a new buffer and a reset one hold the same values.
         */
        public ResultBuffer() {
            reset();
        }

        public void reset() {
            setupCount      = 0;
            setupTime       = 0;

            prepareCount    = 0;
            prepareTime     = 0;

            beginCount      = 0;
            endCount        = 0;

            pauseCount      = 0;
            resumeCount     = 0;
            progressCount   = 0;
            textNotifyCount = 0;
            dispatchCount   = 0;

            resultChangeCount = 0;
            finishCount     = 0;

            beginTime       = 0;
            endTime         = 0;
            pauseTime       = 0;
            resumeTime      = 0;
            progressTime    = 0;
            textNotifyTime  = 0;
            dispatchTime    = 0;
            progressTime2   = 0;
            finishTime      = 0;
        }

        @Override
        public String toString() {
            String result = "";

            // Each average casts to double before dividing, so fractions survive: time 10 over
            // count 4 gives 2.5, not 2. A zero count is replaced by 1, so time 500 with count 0
            // prints Avg = 500.0 rather than dividing by zero. The ResultChange line takes its
            // time from progressTime2.
            result +=   "BeginCount = " + beginCount + " BeginTime = " + beginTime + " Avg = " + ((double)beginTime / (beginCount  == 0 ? 1 : beginCount )) + "\n"+
                        "EndCount = "   + endCount   + " EndTime = "   + endTime   + " Avg = " + ((double)endTime   / (endCount    == 0 ? 1 : endCount   )) + "\n"+
                        "PauseCount = " + pauseCount + " PauseTime = " + pauseTime + " Avg = " + ((double)pauseTime / (pauseCount  == 0 ? 1 : pauseCount )) + "\n"+
                        "ResumeCount = "+ resumeCount+ " ResumeTime = "+ resumeTime+ " Avg = " + ((double)resumeTime/ (resumeCount == 0 ? 1 : resumeCount)) + "\n"+

                        "ProgressCount = "  + progressCount     + " ProgressTime = "    + progressTime    + " Avg = " + ((double)progressTime     / (progressCount      == 0 ? 1 : progressCount     )) + "\n"+
                        "TextNotifyCount = "+ textNotifyCount   + " TextNotifyTime = "  + textNotifyTime  + " Avg = " + ((double)textNotifyTime   / (textNotifyCount    == 0 ? 1 : textNotifyCount   )) + "\n"+
                        "DispatchAbleCount = "+ dispatchCount   + " DispatchAbleTime = "+ dispatchTime    + " Avg = " + ((double)dispatchTime     / (dispatchCount      == 0 ? 1 : dispatchCount     )) + "\n"+
                        "ResultChangeCount = "+ resultChangeCount+" ResultChangeTime = "+ progressTime2   + " Avg = " + ((double)progressTime2    / (resultChangeCount  == 0 ? 1 : resultChangeCount )) + "\n"+
                        "FinishCount = "    + finishCount       + " FinishTime = "      + finishTime      + " Avg = " + ((double)finishTime       / (finishCount        == 0 ? 1 : finishCount       )) + "\n";

            return result;
        }
    }

    //##########################################################################
    static private class FileIndex
    {
        public static class FileRecord implements Comparable
        {
            public String                       path;
            public long                         size;
            public boolean                      isDirectory;

            @Override
            public int compareTo(Object another) {
                // The raw Comparable accepts any Object, so both null and records of other types
                // are rejected here with ClassCastException.
                if (another == null || (another instanceof FileRecord) == false) {
                    throw new ClassCastException("FileRecord clone can't convert parameter src to current class");
                }

                FileRecord other    = (FileRecord)another;

                // Ordering ignores case. A TreeSet of records therefore treats paths that differ
                // only in case as one entry and keeps the first one added. A null path throws
                // NullPointerException here.
                return path.compareToIgnoreCase(other.path);
            }
        }

        public long                         totalSize;
        public TreeSet<FileRecord>          files;

        public FileIndex() {
            this.files  = new TreeSet<>();
        }

        public void reset() {
            // Only totalSize is zeroed; records already in files stay where they are.
            this.totalSize  = 0;
        }
    }

    private static class ScanStats
    {
        public static class AppInfo
        {
            public String                       packageName;
            public int                          count;
            public String                       label;
            public String                       label2;
            public Drawable                     icon;
        }

        public long                             totalFiles;
        public long                             totalSize;
        public long                             apkBytes;
        public long                             photoCount;
        public long                             videoCount;

        public long                             doneSizeB;
        public long                             adSize          = 0;
        public long                             compressedCount;
        public long                             documentCount;
        public long                             bigFileCount;
        public long                             otherSize;
        public TreeMap<String,AppInfo>          entries;

        public ScanStats() {
            // Only entries is created here; the counters start at 0 by Java defaults.
            this.entries    = new TreeMap<>();

        }

        public void reset() {
            this.entries.clear();

            totalFiles      = 0;
            totalSize       = 0;
            apkBytes        = 0;
            photoCount      = 0;
            videoCount      = 0;
            doneSizeB       = 0;
            adSize          = 0;
            compressedCount = 0;
            documentCount   = 0;
            bigFileCount    = 0;
            otherSize       = 0;

        }
    }

    private static class ScanConfig
    {
        public static class AdRule
        {
            public ArrayList<Integer>           ids;
            public String                       groupName;
            public String                       groupLabel;
            public boolean                      hidden;
            public boolean                      readOnly;

            public AdRule() {
                this.ids    = new ArrayList<>();
            }
        }

        public static class AppInfoRule
        {
            public int                          level;
            public String                       title;
            public String                       summary;
        }

        public static class AppPathRule
        {
            public ArrayList<Integer>           ids;
            public String                       dirName;

            public AppPathRule() {
                this.ids    = new ArrayList<>();
            }
        }

        public static class CacheRule
        {
            public ArrayList<Integer>           ids;
            public String                       name;
            public String                       path;
            public boolean                      hidden;
            public boolean                      readOnly;

            public CacheRule() {
                this.ids    = new ArrayList<>();
            }
        }

        public static class DataRule
        {
            public ArrayList<Integer>           ids;
            public String                       extPattern;
            public String                       extLabel;
            public boolean                      hidden;
            public boolean                      readOnly;

            public DataRule() {
                this.ids    = new ArrayList<>();
            }
        }

        public static class FlagRule
        {
            public String                       flagName;
            public boolean                      enabled;
        }

        public static class CriticalAppRule
        {
            public String                       packageName;
            public String                       label;
            public String                       description;
        }

        public long                             lastUpdate;
        public TreeMap<String, AdRule>          aliasRules;
        public TreeSet<String>                  whitelist;

        public TreeMap<Integer, AppInfoRule>    levelRules;
        public TreeMap<String, AppPathRule>     dirRules;
        public TreeMap<String, CacheRule>       sizeRules;
        public TreeMap<String, DataRule>        extRules;
        public TreeMap<String, FlagRule>        groupRules;

        /**
         * String sets order case-sensitively, so lookups in them match only the exact case, unlike
         * FileRecord paths.
         */
        public TreeSet<String>                  includeDirs;
        public TreeSet<String>                  excludeDirs;
        public TreeSet<String>                  includeExts;
        public TreeSet<String>                  excludeExts;
        public TreeSet<String>                  includeNames;
        public TreeSet<String>                  excludeNames;
        public TreeSet<String>                  includePackages;

        public TreeMap<String, CriticalAppRule> packageRules;
        public TreeSet<String>                  flagNames;

        public float                            lowThreshold;
        public float                            midThreshold;
        public float                            highThreshold;
        public int                              maxDepth;

        public ScanConfig() {
            lastUpdate      = 0;
            aliasRules      = new TreeMap<>();
            whitelist       = new TreeSet<>();

            levelRules      = new TreeMap<>();
            dirRules        = new TreeMap<>();
            sizeRules       = new TreeMap<>();
            extRules        = new TreeMap<>();
            groupRules      = new TreeMap<>();

            includeDirs     = new TreeSet<>();
            excludeDirs     = new TreeSet<>();
            includeExts     = new TreeSet<>();
            excludeExts     = new TreeSet<>();
            includeNames    = new TreeSet<>();
            excludeNames    = new TreeSet<>();
            includePackages = new TreeSet<>();

            packageRules    = new TreeMap<>();
            flagNames       = new TreeSet<>();

            // lowThreshold and midThreshold start out equal. These defaults are repeated in
            // reset(), so change both places together or a reset config will differ from a new
            // one.
            lowThreshold    = 6.0F;
            midThreshold    = 6.0F;
            highThreshold   = 8.0F;

            maxDepth        = 4;
        }

        public void reset() {
            this.lastUpdate     = 0;
            this.aliasRules.clear();
            this.whitelist.clear();

            this.levelRules.clear();
            this.dirRules.clear();
            this.sizeRules.clear();
            this.extRules.clear();
            this.groupRules.clear();

            this.includeDirs.clear();
            this.excludeDirs.clear();
            this.includeExts.clear();
            this.excludeExts.clear();
            this.includeNames.clear();
            this.excludeNames.clear();
            this.includePackages.clear();

            this.packageRules.clear();
            this.flagNames.clear();

            // These values must match the constructor's defaults.
            this.lowThreshold   = 6.0F;
            this.midThreshold   = 6.0F;
            this.highThreshold  = 8.0F;

            this.maxDepth       = 4;
        }
    }

    private static class CompressResult
    {
        public String                       path;
        public long                         size;
        public long                         modified;
        public int                          width;
        public int                          height;
        public int                          quality;
        public int                          sampleSize;

        /**
         * No constructor calls this, so a new instance holds 0 and null; the -1 values appear only
         * after reset.
         */
        public void reset() {
            path        = null;
            size        = -1;
            modified    = -1;
            width       = -1;
            height      = -1;
            quality     = -1;
            sampleSize  = -1;
        }
    }

    private static class IconCache
    {
        public long                         size;
        public Drawable                     adIcon;
        public Drawable                     appIcon;
        public Drawable                     cacheIcon;
        public Drawable                     apkIcon;
        public Drawable                     compressedIcon;
        public Drawable                     bigFileIcon;
        public Drawable                     apkIcon2;
        public Drawable                     icon6;
        public Drawable                     cacheIcon2;
        public Drawable                     icon8;
        public Drawable                     icon9;
        public Drawable                     documentIcon;
        public Drawable                     emptyIcon;
        public Drawable                     checkIcon;

        public IconCache() {
            // Calls reset so that a new cache and a reset one hold the same values.
            reset();
        }

        /**
         * After reset every icon is null, so readers must handle null until the icons are assigned
         * again.
         */
        public void reset() {
            this.size           = 0;
            this.adIcon         = null;
            this.appIcon        = null;
            this.cacheIcon      = null;
            this.apkIcon        = null;
            this.compressedIcon = null;
            this.bigFileIcon    = null;
            this.apkIcon2       = null;
            this.icon6          = null;
            this.cacheIcon2     = null;
            this.icon8          = null;
            this.icon9          = null;
            this.documentIcon   = null;
            this.emptyIcon      = null;
            this.checkIcon      = null;
        }
    }
}
