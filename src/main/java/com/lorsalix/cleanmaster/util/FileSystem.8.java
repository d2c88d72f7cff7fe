package com.lorsalix.cleanmaster.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.Log;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.param.BaseParam;
import com.lorsalix.cleanmaster.result.BaseResult;
import com.lorsalix.cleanmaster.result.CleanResult;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.cleanmaster.util.work.WorkItem;
import com.lorsalix.ucc.R;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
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

/**
 * Scan state is split into sections, each with its own ReadWriteLock, so steps touching different
 * sections can run at once.
 */
public class FileSystem {

    private boolean                         m_running;
    private TreeMap<Integer, ScanCallback>  m_callbacks         = new TreeMap<>();


    private ReadWriteLock                   m_filesLock         = new ReentrantReadWriteLock();
    private ScanStats                       m_files             = new ScanStats();


    private ReadWriteLock                   m_resultsLock       = new ReentrantReadWriteLock();
    private FileIndex                       m_results           = new FileIndex();

    private ReadWriteLock                   m_rulesLock         = new ReentrantReadWriteLock();
    private ScanConfig                      m_rules             = new ScanConfig();

    private ReadWriteLock                   m_iconsLock         = new ReentrantReadWriteLock();
    private IconCache                       m_icons             = new IconCache();

    private ReadWriteLock                   m_tasksLock         = new ReentrantReadWriteLock();
    private TreeMap<Integer, ScanTask>      m_tasks             = new TreeMap<>();
    private AtomicInteger                   m_taskIdCounter     = new AtomicInteger();

    private ReadWriteLock                   m_threadsLock       = new ReentrantReadWriteLock();
    private TreeSet<PriorityThread>         m_threads           = new TreeSet<>();

    private ReadWriteLock                   m_devicesLock       = new ReentrantReadWriteLock();

    private PathRules                       m_listener          = new PathRules();

    private Context                         m_context;

    /**
     * -1 marks each size and dimension as not yet known after reset.
     */
    private static class CompressResult {
        public String   path;
        public long     srcSize;
        public long     dstSize;
        public int      srcWidth;
        public int      srcHeight;
        public int      dstWidth;
        public int      dstHeight;

        public void reset() {
            path        = null;
            srcSize     = -1;
            dstSize     = -1;
            srcWidth    = -1;
            srcHeight   = -1;
            dstWidth    = -1;
            dstHeight   = -1;
        }
    }

    private static class CompressQueue {
        /**
         * The semaphore starts with zero permits, so an acquire blocks until a matching release.
         */
        final Semaphore                 available   = new Semaphore(0);
        final Queue<CompressRequest>    requests    = new LinkedList<>();
        final Lock                      lock        = new ReentrantLock();
    }

    private static class WorkQueue {
        /**
         * The semaphore starts with zero permits, so an acquire blocks until a matching release.
         */
        final Semaphore         available   = new Semaphore(0);
        final Queue<WorkItem>   items       = new LinkedList<>();
        final Lock              lock        = new ReentrantLock();
    }

    private static class CompressRequest {
        public String                   path;
        public long                     size;
        public float                    ratio;
        public float                    scale;
        public int                      quality;
        public MediaType                type    = MediaType.INVALID;
        public Bitmap.CompressFormat    format  = Bitmap.CompressFormat.JPEG;

        public enum MediaType {
            INVALID,
            PICTURE,
            PHOTO,
            SCREENSHOT,
            VIDEO
        }
    }

    public static class CategoryResults {
        public TreeMap<CommonUtils.GarbageType, CleanResult> results = new TreeMap<>();
    }

    public static class FileGroup {
        public CommonUtils.GarbageType  category = CommonUtils.GarbageType.NOTGARBAGE;
        public String                   path     = "";
        public String                   summary  = "";
        public Drawable                 icon     = null;
        public boolean                  selected = false;
    }

    public static class StatsHolder {
        public ResultBuffer holder = new ResultBuffer();
    }

    static private class Counter {
        AtomicLong counter = new AtomicLong();
    }

    // 文件系统扫描的文件记录
    private static class FileIndex {
        /**
         * Records are ordered by path alone, so size and isDirectory play no part in lookups.
         */
        public static class FileRecord implements Comparable {
            public String    path;
            public long      size;
            public boolean   isDirectory;

            @Override
            public int compareTo(Object o1) {
                if (o1==null || !(o1 instanceof FileRecord)) throw new ClassCastException("FileRecord clone can't convert parameter src to current class");
                FileRecord rhs = (FileRecord)o1;
                // The order ignores case, so two paths differing only in case count as one record
                // in the TreeSet and the later add is dropped. Comparing against null or a
                // non-FileRecord throws ClassCastException.
                return path.compareToIgnoreCase(rhs.path);
            }
        };
        public TreeSet<FileRecord>  files;
        public long                 totalSize;

        public void reset() {
            // Zeroing totalSize is what makes the next prepare walk the file system again.
            totalSize = 0;
        }

        public FileIndex() {
            files    = new TreeSet<>();
        }
    };

    // 设备上数据统计的中间暂存信息
    private static class ScanStats {

        public static class AppInfo {
            public String   packageName;
            public int      count;
            public String   label;
            public String   label2;
            public Drawable icon;
        };

        public TreeMap<String, AppInfo>     entries;
        public long                         totalFiles;
        public long                         totalSize;
        public long                         apkBytes;
        public long                         photoCount;
        public long                         videoCount;
        public long                         doneSizeB;
        public long                         adSize;
        public long                         compressedCount;
        public long                         documentCount;
        public long                         bigFileCount;
        public long                         otherSize;

        /**
         * Clearing entries and zeroing totalFiles makes the next prepare reload the installed-app
         * list.
         */
        public void reset() {
            entries.clear();
            totalFiles          = 0;
            totalSize           = 0;
            apkBytes            = 0;
            photoCount          = 0;
            videoCount          = 0;
            doneSizeB           = 0;
            adSize              = 0;
            compressedCount     = 0;
            documentCount       = 0;
            bigFileCount        = 0;
            otherSize           = 0;
        }

        public ScanStats() {
            entries             = new TreeMap<>();
        }
    };

    // 缓存的图标资源
    private static class IconCache {
        public Drawable     appIcon;
        public Drawable     cacheIcon;
        public Drawable     apkIcon;
        public Drawable     documentIcon;
        public Drawable     apkIcon2;
        public Drawable     icon6;
        public Drawable     cacheIcon2;
        public Drawable     icon8;
        public Drawable     icon9;
        public Drawable     adIcon;
        public Drawable     compressedIcon;
        public Drawable     emptyIcon;
        public Drawable     bigFileIcon;
        public Drawable     checkIcon;
        public long         size;

        public void reset() {
            size                = 0;
            appIcon             = null;
            cacheIcon           = null;
            apkIcon             = null;
            documentIcon        = null;
            apkIcon2            = null;
            icon6               = null;
            cacheIcon2          = null;
            icon8               = null;
            icon9               = null;
            adIcon              = null;
            compressedIcon      = null;
            emptyIcon           = null;
            bigFileIcon         = null;
            checkIcon           = null;
        }

        /**
         * size starts at zero, so the first prepare always loads the icons.
         */
        public IconCache() {
            reset();
        }
    }

    // 保存一次扫描任务的所有信息
    private static class ScanTask {

        public AtomicInteger                            state;
        public Lock                                     lock;
        public Semaphore                                available;

        public FileSystem                               engine;
        public BaseParam                                scanner;
        public BaseResult                               result;
        public StatsHolder                              stats;
        public int                                      attempts;

        /**
         * state starts at 0, and available has no permits until one is released.
         */
        public ScanTask() {
            state       = new AtomicInteger(0);
            lock        = new ReentrantLock();
            available   = new Semaphore(0);
            stats       = new StatsHolder();
        }
    }

    /*************************************************************************
     **
     ** 接口函数实现
     **
     **************************************************************************/

    public void prepare(final boolean rulesreset, final boolean statsreset, final boolean filesreset, final boolean synchronous) {
        // prepare runs four steps on its own thread: the file walk, the rules load, the
        // installed-app list and the icons. Each step is guarded by its own write lock and runs
        // only when its marker field is zero. Flags ask for a step to be reset first; icons have
        // no reset flag.
        PriorityThread thread = new PriorityThread("PrepareThread") { public void run() {try {

            // 准备文件系统
            PriorityThread thread = new PriorityThread("FS") {
            public void scanFile(File dir, int level) {
                FileIndex.FileRecord record = new FileIndex.FileRecord();

                record.path = dir.getAbsolutePath();
                record.size = dir.length();
                record.isDirectory = dir.isDirectory();

                // Directories and files alike are recorded with their length from File.length().
                m_results.files.add(record);

                // The record is added before this test, so levels 0 to 3 are all indexed, but a
                // directory at level 3 is not listed. With the root at level 0, root/a/b/c is
                // recorded and c's children are not.
                if (level == 3 || !record.isDirectory)
                    return;
                File[] list = dir.listFiles();
                if (list != null) {
                    for (File child : list) {
                        scanFile(child, level + 1);
                    }
                } else {
                    Log.e("CleanMaster.Exception", "Can't scan files when prepare, Path=" + dir.getAbsolutePath());
                }
            }
            // The walk holds the results write lock for its whole length, so readers of m_results
            // wait until it ends.
            public void run() {
                long start = System.currentTimeMillis();

                try {

                    m_resultsLock.writeLock().lock();

                    if (filesreset) m_results.reset();

                    if (m_results.totalSize == 0) {
                        AppMain.getInstance().getAnalytics().logEvent("Engine.Prepare.FS");

                        // The scan's start time doubles as the "already scanned" marker. Any
                        // nonzero totalSize skips the walk, and only filesreset zeroes it. It is
                        // stored before the walk, so a walk that throws partway is not retried
                        // until a call passes filesreset.
                        m_results.totalSize = System.currentTimeMillis();
                        scanFile(new File(CommonUtils.externalRoot), 0);
                    }

                } finally {
                    m_resultsLock.writeLock().unlock();
                }

                // The measured time includes any wait for the write lock, not just the walk.
                long time = System.currentTimeMillis() - start;
                m_listener.fsTime.addAndGet(time);
                m_listener.fsCount.incrementAndGet();

                AppMain.getInstance().getAnalytics().logTiming("Engine.Prepare.FS.Time", time);

                Log.d("CleanMaster.Workflow", "PreparedFS:" + String.valueOf(time) + "(ms)");
            }
            };
            thread.start();


            // 准备support.db
            {
                long start = System.currentTimeMillis();
                try {
                    m_rulesLock.writeLock().lock();

                    if (rulesreset) m_rules.reset();

                    if (m_rules.lastUpdate == 0) {
                        AppMain.getInstance().getAnalytics().logEvent("Engine.Prepare.Support");

                        // The same marker scheme applies here. The timestamp is set before
                        // anything loads, so a load that fails partway leaves lastUpdate nonzero,
                        // and the rules stay as they are until a call passes rulesreset.
                        m_rules.lastUpdate = System.currentTimeMillis();

                        // When loadSupportFile returns true, the asset copy, the database load and
                        // saveSupportData are all skipped. The file delete and the album step
                        // below still run.
                        boolean fe = loadSupportFile();
                        if (!fe) {
                            SQLiteDatabase db = null;
                            try {
                                CommonUtils.copyAsset(m_context, "support.db", CommonUtils.supportDbPath);

                                // The copied asset goes through FileCrypt.xorFile into a ".temp"
                                // sibling. The delete and rename then put that output at
                                // supportDbPath. A failed delete or rename is only logged, and the
                                // open below uses whatever file is at that path.
                                FileCrypt.xorFile(CommonUtils.supportDbPath, CommonUtils.supportDbPath + ".temp", "Hello World!".getBytes("UTF-8"));

                                File f1 = new File(CommonUtils.supportDbPath);
                                File f2 = new File(CommonUtils.supportDbPath + ".temp");

                                // 删除原文件，将处理后的文件重命名为support.db
                                if (f1.exists() && !f1.delete()) {
                                    Log.e("CleanMaster.Exception", "Can't delete old support.db");
                                }
                                if (!f2.renameTo(f1)) {
                                    Log.e("CleanMaster.Exception", "Can't rename support.db.temp to support.db");
                                }
                            } catch (Exception e) {
                                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                            }

                            try {
                                // Without CREATE_IF_NECESSARY the file must already exist. A
                                // failure to open goes to the outer catch, which skips the whole
                                // load but still reaches saveSupportData.
                                db = SQLiteDatabase.openDatabase(CommonUtils.supportDbPath, null, SQLiteDatabase.OPEN_READWRITE);
                                if (db == null || !db.isOpen()) {
                                    IOException ioe = new IOException("CleanMaster.Engine.prepare can't open database");
                                    throw ioe;
                                }

                                // 关闭同步写入
                                db.execSQL("PRAGMA synchronous = OFF;");

                                // 设置1K页
                                db.execSQL("PRAGMA page_size = 1024;");

                                // 设置缓存页数
                                db.execSQL("PRAGMA cache_size = 10000;");

                                db.beginTransaction();
                                try {
                                    // Any exception in this block abandons every table after the
                                    // failing one. Examples are a NULL column reaching
                                    // toLowerCase, or a SETTING value that Float.valueOf cannot
                                    // parse. Tables read before the failure stay in m_rules.
                                    try {
                                        Cursor cursor;

                                        cursor = db.rawQuery("SELECT path, desc, app_info_id_list, exist_regular, critical FROM AD;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.AdRule rule = new ScanConfig.AdRule();
                                            rule.desc = cursor.getString(1).toLowerCase();
                                            CommonUtils.parseIntList(cursor.getString(2).toLowerCase(), rule.appIds);
                                            rule.isRegex = cursor.getInt(3) != 0;
                                            if (rule.isRegex) {
                                                String path = cursor.getString(0).toLowerCase();
                                                // Regex rules are keyed with the "REGEXP:" prefix,
                                                // which keeps them apart in the map from a literal
                                                // rule with the same text. addPath receives the bare
                                                // lower-cased pattern.
                                                rule.path = "REGEXP:" + path;
                                                addPath(path);
                                            } else {
                                                rule.path = cursor.getString(0).toLowerCase();
                                                addPath(rule.path);
                                            }
                                            rule.critical = cursor.getInt(4) != 0;
                                            m_rules.aliasRules.put(rule.path, rule);
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT content FROM APK_PATH;", null);
                                        while (cursor.moveToNext()) {
                                            String path = cursor.getString(0).toLowerCase();
                                            m_rules.whitelist.add(path);
                                            addPath(path);
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT id, pak_name, app_name FROM APP_INFO;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.AppInfoRule rule = new ScanConfig.AppInfoRule();
                                            rule.level = cursor.getInt(0);
                                            rule.title = cursor.getString(1).toLowerCase();
                                            rule.summary = cursor.getString(2).toLowerCase();
                                            m_rules.levelRules.put(rule.level, rule);
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT content, app_info_id_list FROM APP_PATH;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.AppPathRule rule = new ScanConfig.AppPathRule();
                                            rule.path = cursor.getString(0).toLowerCase();
                                            CommonUtils.parseIntList(cursor.getString(1).toLowerCase(), rule.appIds);
                                            m_rules.dirRules.put(rule.path, rule);
                                            addPath(rule.path);
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT path, desc, app_info_id_list, exist_regular, critical FROM CACHE;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.CacheRule rule = new ScanConfig.CacheRule();
                                            rule.desc = cursor.getString(1).toLowerCase();
                                            CommonUtils.parseIntList(cursor.getString(2).toLowerCase(), rule.appIds);
                                            rule.isRegex = cursor.getInt(3) != 0;
                                            if (rule.isRegex) {
                                                String path = cursor.getString(0).toLowerCase();
                                                rule.path = "REGEXP:" + path;
                                                addPath(path);
                                            } else {
                                                rule.path = cursor.getString(0).toLowerCase();
                                                addPath(rule.path);
                                            }
                                            rule.critical = cursor.getInt(4) != 0;
                                            m_rules.sizeRules.put(rule.path, rule);
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT path, desc, app_info_id_list, exist_regular, critical FROM DATA;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.DataRule rule = new ScanConfig.DataRule();
                                            rule.desc = cursor.getString(1).toLowerCase();
                                            CommonUtils.parseIntList(cursor.getString(2).toLowerCase(), rule.appIds);
                                            rule.isRegex = cursor.getInt(3) != 0;
                                            if (rule.isRegex) {
                                                String path = cursor.getString(0).toLowerCase();
                                                rule.path = "REGEXP:" + path;
                                                addPath(path);
                                            } else {
                                                rule.path = cursor.getString(0).toLowerCase();
                                                addPath(rule.path);
                                            }
                                            rule.critical = cursor.getInt(4) != 0;
                                            m_rules.extRules.put(rule.path, rule);
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT path, exist_regular FROM WHITE_LIST;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.FlagRule rule = new ScanConfig.FlagRule();
                                            rule.isRegex = cursor.getInt(1) != 0;
                                            if (rule.isRegex) {
                                                rule.path = "REGEXP:" + cursor.getString(0).toLowerCase();
                                            } else {
                                                rule.path = cursor.getString(0).toLowerCase();
                                            }

                                            m_rules.groupRules.put(rule.path, rule);
                                            // The same key, including any "REGEXP:" prefix, is
                                            // removed from flagNames. A regex white-list entry
                                            // therefore only removes a regex-keyed name.
                                            m_rules.flagNames.remove(rule.path);
                                        }
                                        cursor.close();

                                        // FILE_EXT types go to these sets: picture to includeDirs,
                                        // video to excludeDirs, music to includeExts, compressed
                                        // to excludeExts, document to includeNames. Code reading
                                        // these sets must follow this mapping.
                                        cursor = db.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'picture';", null);
                                        while (cursor.moveToNext()) {
                                            m_rules.includeDirs.add(cursor.getString(0).toLowerCase());
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'video';", null);
                                        while (cursor.moveToNext()) {
                                            m_rules.excludeDirs.add(cursor.getString(0).toLowerCase());
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'music';", null);
                                        while (cursor.moveToNext()) {
                                            m_rules.includeExts.add(cursor.getString(0).toLowerCase());
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'compressed';", null);
                                        while (cursor.moveToNext()) {
                                            m_rules.excludeExts.add(cursor.getString(0).toLowerCase());
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT ext FROM FILE_EXT WHERE type = 'document';", null);
                                        while (cursor.moveToNext()) {
                                            m_rules.includeNames.add(cursor.getString(0).toLowerCase());
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT name, value FROM SETTING;", null);
                                        while (cursor.moveToNext()) {
                                            String name = cursor.getString(0);
                                            String value = cursor.getString(1);

                                            // Names match exactly and case-sensitively, and
                                            // unknown names are ignored. A missing row leaves that
                                            // threshold unchanged.
                                            if (name.compareTo("PhotoExpectCompressRatio") == 0) {
                                                m_rules.lowThreshold = Float.valueOf(value);
                                            } else if (name.compareTo("ScreenshotExpectCompressRatio") == 0) {
                                                m_rules.midThreshold = Float.valueOf(value);
                                            } else if (name.compareTo("VideoRecordExpectCompressRatio") == 0) {
                                                m_rules.highThreshold = Float.valueOf(value);
                                            }
                                        }
                                        cursor.close();

                                        // Photo keywords go to excludeNames and Screenshot
                                        // keywords to includePackages. The album filter below
                                        // keeps a directory if it contains either kind.
                                        cursor = db.rawQuery("SELECT keyword FROM PATH_KEYWORD WHERE type = 'Photo';", null);
                                        while (cursor.moveToNext()) {
                                            String path = cursor.getString(0).toLowerCase();
                                            m_rules.excludeNames.add(path);
                                        }
                                        cursor.close();


                                        cursor = db.rawQuery("SELECT keyword FROM PATH_KEYWORD WHERE type = 'Screenshot';", null);
                                        while (cursor.moveToNext()) {
                                            String path = cursor.getString(0).toLowerCase();
                                            m_rules.includePackages.add(path);
                                        }
                                        cursor.close();

                                        cursor = db.rawQuery("SELECT pak_name, app_name, machine_name FROM CRITICAL_ANDROID_APP;", null);
                                        while (cursor.moveToNext()) {
                                            ScanConfig.CriticalAppRule rule = new ScanConfig.CriticalAppRule();
                                            rule.packageName = cursor.getString(0).toLowerCase();
                                            rule.appName = cursor.getString(1);
                                            rule.machineName = cursor.getString(2);
                                            m_rules.packageRules.put(rule.packageName, rule);
                                        }

                                    } catch (Exception e) {
                                        Log.e("CleanMaster.Engine", "Load database failed!");
                                        Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                                    }
                                    // This is reached after a swallowed load error too, so partial
                                    // rules are kept. The statements only read, so committing
                                    // writes nothing back.
                                    db.setTransactionSuccessful();
                                } finally {
                                    db.endTransaction();
                                }
                            } catch (Exception e) {
                                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                            }

                            // This runs after every fresh load attempt, including one that failed
                            // partway or never opened the database.
                            saveSupportData();
                        }

                        // This runs whether or not loadSupportFile succeeded. With no file on
                        // disk, delete returns false and only a log line results. The rules
                        // themselves live on in m_rules.
                        try {
                            File file = new File(CommonUtils.supportDbPath);
                            if (!file.delete()) {
                                Log.e("CleanMaster.Exception", "Can't delete support database");
                            }
                        } catch (Exception e) {
                            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                        }

                        // 准备相册
                        {
                            // 获取外部存储中所有图片
                            String []columns = new String[] { MediaStore.Images.ImageColumns.DATA };
                            // The query can return null, and then the album step is skipped
                            // entirely.
                            Cursor cursor = MediaStore.Images.Media.query(m_context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns);
                            if( cursor != null ) {
                                TreeSet<String> paths = new TreeSet<>();

                                while (cursor.moveToNext()) {
                                    String path = cursor.getString(0);
                                    if (path == null || path.isEmpty()) continue;

                                    // "/x/y/a.jpg" yields "/x/y/" with its trailing slash.
                                    // Lower-casing makes case variants collapse in the TreeSet.
                                    int index = path.lastIndexOf('/');
                                    if (index != -1) {
                                        String dir = path.substring(0, index + 1);
                                        // Only directories longer than CommonUtils.rootPathLength
                                        // characters are kept. The later substring cuts exactly
                                        // that many leading characters.
                                        if (dir.length() > CommonUtils.rootPathLength) {
                                            paths.add(dir.toLowerCase());
                                        }
                                    }
                                }

                                cursor.close();

                                // 去重复
                                String root = "";
                                // Only descendants of the first (smallest) directory are folded
                                // away, because root is set once and never advances. For {"/s/a/",
                                // "/s/a/b/", "/s/ab/", "/s/c/"}, "/s/a/" is kept with no keyword
                                // test and "/s/a/b/" is removed. "/s/ab/" and "/s/c/" stay only if
                                // they contain a keyword; the trailing slash keeps "/s/ab/" from
                                // counting as under "/s/a/".
                                for (Iterator<String> it = paths.iterator(); it.hasNext();) {
                                    String path = it.next();
                                    if (path.isEmpty()) continue;

                                    if (root.isEmpty()) {
                                        root = path;
                                        continue;
                                    }
                                    if (path.startsWith(root)) {
                                        it.remove();
                                        continue;
                                    }

                                    // 匹配照片关键字
                                    boolean discard = false;
                                    for (String exclude : m_rules.excludeNames) {
                                        if (path.contains(exclude)) {
                                            discard = true;
                                            break;
                                        }
                                    }

                                    // 匹配截图关键字
                                    for (String include : m_rules.includePackages) {
                                        if (path.contains(include)) {
                                            discard = true;
                                            break;
                                        }
                                    }

                                    // 只处理包含关键字的目录
                                    if (!discard) it.remove();
                                }

                                // 将结果加入系统
                                for (String path : paths) {
                                    if (path.length() > CommonUtils.rootPathLength) {
                                        // addPath gets the directory with the first rootPathLength
                                        // characters removed, trailing slash still on.
                                        path = path.substring(CommonUtils.rootPathLength);
                                        addPath(path);
                                    }
                                }
                            }
                        }
                    }

                } finally {

                    m_rulesLock.writeLock().unlock();
                }

                long time = System.currentTimeMillis() - start;
                m_listener.supportTime.addAndGet(time);
                m_listener.supportCount.incrementAndGet();

                AppMain.getInstance().getAnalytics().logTiming("Engine.Prepare.Support.Time", time);

                Log.d("CleanMaster.Workflow", "PreparedSupport:" + String.valueOf(time) + "(ms)");
            }

            // 准备设备上应用信息
            {
                long start = System.currentTimeMillis();

                try {
                    m_filesLock.writeLock().lock();

                    if (statsreset) m_files.reset();

                    if (m_files.totalFiles == 0) {
                        AppMain.getInstance().getAnalytics().logEvent("Engine.Prepare.Device");

                        // totalFiles is the device-step marker; statsreset zeroes it and clears
                        // entries, forcing a reload.
                        m_files.totalFiles = System.currentTimeMillis();
                        PackageManager pm = m_context.getPackageManager();

                        // GET_UNINSTALLED_PACKAGES also lists packages that were removed but whose
                        // data was kept.
                        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
                        for(PackageInfo info : packages) {
                            ScanStats.AppInfo app = new ScanStats.AppInfo();

                            app.packageName = info.packageName.toLowerCase();
                            // count holds the versionCode and label2 the versionName.
                            app.count = info.versionCode;
                            app.label2 = info.versionName;
                            app.icon = info.applicationInfo.loadIcon(pm);

                            try {
                                // The label falls back to applicationInfo.name when there is no
                                // label. If the package cannot be looked up, it falls back to the
                                // unknown-app string.
                                ApplicationInfo applicationInfo = pm.getApplicationInfo(info.packageName, 0);
                                CharSequence label = pm.getApplicationLabel(applicationInfo);
                                if (label != null) {
                                    app.label = label.toString();
                                } else {
                                    app.label = applicationInfo.name;
                                }
                            } catch (Exception e) {
                                app.label = m_context.getResources().getString(R.string.Engine_UnknowAppName);
                                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                            }

                            // Keys are lower-cased package names, so two packages differing only
                            // in case overwrite each other.
                            m_files.entries.put(app.packageName, app);
                        }
                    }
                } finally {

                    m_filesLock.writeLock().unlock();
                }

                long time = System.currentTimeMillis() - start;
                m_listener.deviceTime.addAndGet(time);
                m_listener.deviceCount.incrementAndGet();

                AppMain.getInstance().getAnalytics().logTiming("Engine.Prepare.Device.Time", time);

                Log.d("CleanMaster.Workflow", "PreparedDevice:" + String.valueOf(time) + "(ms)");
            }

            // 准备图标资源
            {
                long start = System.currentTimeMillis();

                try {
                    m_iconsLock.writeLock().lock();

                    if (m_icons.size == 0) {

                        AppMain.getInstance().getAnalytics().logEvent("Engine.Prepare.Resource");

                        // The icons use the same timestamp marker, but prepare never resets it, so
                        // icons decode once per FileSystem instance.
                        m_icons.size = System.currentTimeMillis();

                        // Each field takes the resource decoded just above it. Field names and
                        // resource names differ (appIcon holds ic_ad), so go by the resource.
                        Bitmap bitmap = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_ad);
                        m_icons.appIcon      = new BitmapDrawable(m_context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_apk_installed);
                        m_icons.cacheIcon   = new BitmapDrawable(m_context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_apk_notinstalled);
                        m_icons.apkIcon   = new BitmapDrawable(m_context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_picture);
                        m_icons.documentIcon = new BitmapDrawable(m_context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_picture_photo);
                        m_icons.apkIcon2  = new BitmapDrawable(m_context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_picture_screenshot);
                        m_icons.icon6  = new BitmapDrawable(m_context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_uninstall_remain);
                        m_icons.cacheIcon2 = new BitmapDrawable(m_context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_video);
                        m_icons.icon8  = new BitmapDrawable(m_context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_music);
                        m_icons.icon9  = new BitmapDrawable(m_context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_gif);
                        m_icons.adIcon = new BitmapDrawable(m_context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_compressed);
                        m_icons.compressedIcon = new BitmapDrawable(m_context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_document);
                        m_icons.emptyIcon = new BitmapDrawable(m_context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_big_file);
                        m_icons.bigFileIcon = new BitmapDrawable(m_context.getResources(), bitmap);

                        bitmap  = BitmapFactory.decodeResource(m_context.getResources(), R.mipmap.ic_default);
                        m_icons.checkIcon = new BitmapDrawable(m_context.getResources(), bitmap);
                    }
                } finally {

                    m_iconsLock.writeLock().unlock();
                }

                long time = System.currentTimeMillis() - start;
                m_listener.resourceTime.addAndGet(time);
                m_listener.resourceCount.incrementAndGet();

                AppMain.getInstance().getAnalytics().logTiming("Engine.Prepare.Resource.Time", time);

                Log.d("CleanMaster.Workflow", "PreparedDevice:" + String.valueOf(time) + "(ms)");
            }

            try {
                // The FS walk runs alongside the support, device and icon steps, so this thread
                // ends only after the walk ends. An exception escaping any earlier step jumps to
                // the outer catch and skips this join, leaving the walk running.
                thread.join();
            } catch (InterruptedException e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }

        } catch(Exception e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
        }}};
        thread.start();

        // When synchronous, the caller blocks until the prepare thread ends, which normally
        // includes the FS walk. An interrupt is only logged, and the call returns early.
        if (synchronous) {
            try {
                thread.join();
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        }
    }
}
