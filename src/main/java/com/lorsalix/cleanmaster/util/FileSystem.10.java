package com.lorsalix.cleanmaster.util;

import android.util.Log;

import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.result.CategoryStat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
    private ReadWriteLock statsLock = new ReentrantReadWriteLock();
    // 扫描设置
    private ScanConfig rules = new ScanConfig();

    private TreeMap<Integer, ScanCallback> callbacks = new TreeMap<>();
    private AtomicInteger taskIdCounter = new AtomicInteger();
    private boolean running;

    // 历史记录
    private ReadWriteLock statsLock2 = new ReentrantReadWriteLock();
    // 各分类的清理历史统计
    private CategoryItems results = new CategoryItems();

    private static class FileEntry {
        public String path;
        public long size;
        public long modifiedTime;
        public int type;
        public int group;
        public int depth;
        public int index;

        // 重置为空值
        public void reset() {
            path = null;
            // -1 and null mark a field as unset, so a size or time of -1 cannot be a real value.
            size = -1L;
            modifiedTime = -1L;
            type = -1;
            group = -1;
            depth = -1;
            index = -1;
        }
    }

    private static class WorkQueue {
        /**
         * The semaphore starts at zero, so acquire blocks until a matching release.
         */
        final Semaphore signal = new Semaphore(0);
        /**
         * LinkedList is not synchronized, so access from several threads needs the lock.
         */
        final Queue<ThumbnailRequest> requests = new LinkedList<>();
        final Lock lock = new ReentrantLock();
    }

    /**
     * 合并support文件内容到内存中
     *
     * @return true:载入成功
     */
    public boolean loadSupportFile() {
        File file = new File(Common.supportPath);
        // Files shorter than 556032 bytes are treated as broken. They are deleted and the method
        // returns false without decoding, so the next load needs a fresh file.
        if (file.length() < 556032) {
            Log.e("CleanMaster.Exception", "The support binary file is too small, maybe broken!");
            if (!file.delete())
                Log.e("CleanMaster.Exception", "Delete broken binary file failed!");
            return false;
        }

        // 解码
        try {
            // The rest of the method reads only the decoded ".temp" copy. If decoding throws, the
            // error is logged and reading goes on, so a missing temp file ends in the
            // FileNotFoundException branch.
            FileCrypt.xorFile(Common.supportPath, Common.supportPath + ".temp", "Hello World!".getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", Common.stackTraceToString(e));
        }


        FileInputStream fis = null;
        BufferedInputStream bis = null;
        DataInputStream dis = null;
        try {
            fis = new FileInputStream(Common.supportPath + ".temp");
            bis = new BufferedInputStream(fis, 1024 * 1024);
            dis = new DataInputStream(bis);

            // 版本识别
            if (dis.readInt() != 's')
                return false;
            // The header is two ints: the first must equal the char 's' (115), the second must be
            // 7. Any other value returns false, and the finally block still deletes the temp file.
            if (dis.readInt() != 7)
                return false;

            // AdRule
            int count = dis.readInt();
            // The sections must be read in this exact order: ad, whitelist, app info, app path,
            // cache, data, flag, seven param lists, critical apps, three floats. Each list starts
            // with an int count, and a count of 0 skips the section.
            for (int i = 0; i < count; i++) {
                ScanConfig.AdRule rule = new ScanConfig.AdRule();
                rule.path = Common.readString(dis);
                rule.name = Common.readString(dis);

                int c2len = dis.readInt();
                for (int j = 0; j < c2len; j++)
                    rule.appIds.add(dis.readInt());

                rule.isRegexp = dis.readBoolean();
                rule.enabled = dis.readBoolean();
                rules.adRules.put(rule.path, rule);
                // A regexp rule's path carries a "REGEXP:" prefix that is stripped before addPath.
                // For example "REGEXP:abc" gives "abc". A regexp path shorter than the prefix
                // makes substring throw and the load fails.
                addPath(rule.isRegexp ? rule.path.substring("REGEXP:".length()) : rule.path);
            }

            // Whitelist
            count = dis.readInt();
            // Loaded entries are added to the existing config without clearing it first. A read
            // error partway through leaves the entries read so far in place.
            String str;
            for (int i = 0; i < count; i++) {
                str = Common.readString(dis);
                rules.whitelist.add(str);
                addPath(str);
            }

            // AppInfoRule
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                ScanConfig.AppInfoRule rule = new ScanConfig.AppInfoRule();
                rule.id = dis.readInt();
                // Package names are lowercased here and for critical apps, so lookups must use
                // lowercase names as well.
                rule.packageName = Common.readString(dis).toLowerCase();
                rule.appName = Common.readString(dis);
                rules.appInfoRules.put(rule.id, rule);
            }

            // AppPathRule
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                ScanConfig.AppPathRule rule = new ScanConfig.AppPathRule();
                rule.path = Common.readString(dis);

                int c2len = dis.readInt();
                for (int j = 0; j < c2len; j++)
                    rule.appIds.add(dis.readInt());

                rules.appPathRules.put(rule.path, rule);
                addPath(rule.path);
            }

            // CacheRule
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                ScanConfig.CacheRule rule = new ScanConfig.CacheRule();
                rule.path = Common.readString(dis);
                rule.name = Common.readString(dis);

                int c2len = dis.readInt();
                for (int j = 0; j < c2len; j++)
                    rule.appIds.add(dis.readInt());

                rule.isRegexp = dis.readBoolean();
                rule.enabled = dis.readBoolean();
                rules.cacheRules.put(rule.path, rule);
                addPath(rule.isRegexp ? rule.path.substring("REGEXP:".length()) : rule.path);
            }

            // DataRule
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                ScanConfig.DataRule rule = new ScanConfig.DataRule();
                rule.path = Common.readString(dis);
                rule.name = Common.readString(dis);

                int c2len = dis.readInt();
                for (int j = 0; j < c2len; j++)
                    rule.appIds.add(dis.readInt());

                rule.isRegexp = dis.readBoolean();
                rule.enabled = dis.readBoolean();
                rules.dataRules.put(rule.path, rule);

                addPath(rule.isRegexp ? rule.path.substring("REGEXP:".length()) : rule.path);
            }

            // FlagRule
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                ScanConfig.FlagRule rule = new ScanConfig.FlagRule();
                rule.path = Common.readString(dis);
                rule.enabled = dis.readBoolean();
                rules.flagRules.put(rule.path, rule);

                // A flag rule listed in the file replaces the default flag for the same path.
                rules.defaultFlags.remove(rule.path);
            }

            // 读配置参数
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.firstParams.add(Common.readString(dis));
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.secondParams.add(Common.readString(dis));
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.thirdParams.add(Common.readString(dis));
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.fourthParams.add(Common.readString(dis));
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.fifthParams.add(Common.readString(dis));
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.sixthParams.add(Common.readString(dis));
            count = dis.readInt();
            for (int i = 0; i < count; i++)
                rules.seventhParams.add(Common.readString(dis));

            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                ScanConfig.CriticalAppRule rule = new ScanConfig.CriticalAppRule();
                rule.packageName = Common.readString(dis).toLowerCase();
                rule.appName = Common.readString(dis);
                rule.summary = Common.readString(dis);
                rules.criticalAppRules.put(rule.packageName, rule);
            }

            // These three floats end the format. Any bytes after them are not read.
            rules.firstFactor = dis.readFloat();
            rules.secondFactor = dis.readFloat();
            rules.thirdFactor = dis.readFloat();
        } catch (final FileNotFoundException e) {
            return false;
        } catch (Exception e) {
            Log.e("CleanMaster.Exception", Common.stackTraceToString(e));
            return false;
        } finally {
            try {
                if (dis != null)
                    dis.close();
            } catch (final Exception e) {
                Log.e("CleanMaster.Exception", Common.stackTraceToString(e) + e.getMessage());
            }

            try {
                if (bis != null)
                    bis.close();
            } catch (final Exception e) {
                Log.e("CleanMaster.Exception", Common.stackTraceToString(e) + e.getMessage());
            }

            try {
                if (fis != null)
                    fis.close();
            } catch (final Exception e) {
                Log.e("CleanMaster.Exception", Common.stackTraceToString(e) + e.getMessage());
            }


            // This runs on every exit path, including header rejections, so the decoded copy never
            // stays on disk after a successful delete.
            if (!new File(Common.supportPath + ".temp").delete())
                Log.e("CleanMaster.Exception", "Can't delete uncrypted temp binary support file");
        }

        return true;
    }

    /**
     * 加载清理历史
     */
    public void loadHistory() {

        try {
            statsLock2.writeLock().lock();
            // The history is rebuilt from preferences under the write lock. Readers never see it
            // half-loaded.
            results.entries.clear();

            // Only these categories are read back. A category saved by saveHistory but missing
            // from this list is not restored.
            Common.GarbageType[] categories = new Common.GarbageType[]{
                    Common.GarbageType.NOTGARBAGE, Common.GarbageType.AD, Common.GarbageType.CACHE,
                    Common.GarbageType.INSTALLED_APK, Common.GarbageType.NOTINSTALLED_APK,
                    Common.GarbageType.UNINSTALL_REMAIN,
                    Common.GarbageType.PICTURE, Common.GarbageType.PICTURE_PHOTO,
                    Common.GarbageType.PICTURE_SCREENSHOT,
                    Common.GarbageType.VIDEO, Common.GarbageType.MUSIC, Common.GarbageType.GIF,
                    Common.GarbageType.COMPRESSED, Common.GarbageType.DOCUMENT, Common.GarbageType.BIGFILE,
                    Common.GarbageType.APPCACHE, Common.GarbageType.THUMBNAIL
            };
            for (Common.GarbageType category : categories) {
                // -1 marks a missing preference, so a stored count or size of -1 cannot be told
                // apart from one that was never saved.
                long count = PrefsManager.getInstance()
                        .getLong("Engine.History.Clean.Count." + category.toString(), -1);
                long size = PrefsManager.getInstance()
                        .getLong("Engine.History.Clean.Size." + category.toString(), -1);

                // A category is loaded only if both its count and its size are present.
                if (!(count == -1 || size == -1)) {
                    CategoryStat stat = new CategoryStat();
                    stat.category = category;
                    stat.count = count;
                    stat.size = size;

                    results.entries.put(category, stat);
                }
            }
        }
        finally {
            statsLock2.writeLock().unlock();
        }

    }

    /**
     * 将清理历史写入存储
     */
    public void saveHistory() {
        try{
            // The read lock is enough because results is only read here. Two saves may run
            // together, but neither runs during loadHistory.
            statsLock2.readLock().lock();

            for (Map.Entry<Common.GarbageType, CategoryStat> stat : results.entries.entrySet()) {
                CategoryStat item = stat.getValue();
                PrefsManager.getInstance().setLong("Engine.History.Clean.Count." + item.category.toString(), item.count);
                PrefsManager.getInstance().setLong("Engine.History.Clean.Size." + item.category.toString(), item.size);
            }
        }
        finally {
            statsLock2.readLock().unlock();
        }
    }

}
