package com.lorsalix.cleanmaster.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;
import com.lorsalix.cleanmaster.util.garbage.GarbageFile;
import com.lorsalix.cleanmaster.util.media.VideoProbe;
import com.lorsalix.cleanmaster.param.ScanParam;
import com.lorsalix.ucc.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileSystem {
    /** 扫描统计读写锁。 */
    private ReadWriteLock statsLock = new ReentrantReadWriteLock();
    /** 扫描统计信息。 */
    private ScanStats stats = new ScanStats();
    private ReadWriteLock resultLock = new ReentrantReadWriteLock();
    /** 扫描规则读写锁。 */
    private ReadWriteLock cacheLock = new ReentrantReadWriteLock();
    /** 垃圾扫描规则配置。 */
    private ScanConfig rules = new ScanConfig();
    /** 图标缓存。 */
    private IconCache iconCache = new IconCache();
    private AtomicInteger taskIdCounter = new AtomicInteger();
    /** 上下文（用于读取资源）。 */
    private Context context;

    private static class CompressResult {
        public String path;
        public long offset;
        public long length;
        public int index;
        public int count;
        public int state;
        public int code;

        /** 重置全部字段。 */
        public void reset() {
            path = null;
            // -1 marks every numeric field as unset.
            offset = length = -1;
            index = count = state = code = -1;
        }
    };

    /** 扫描统计信息。 */
    private static class ScanStats {
        /** 按包名索引的应用条目。 */
        public TreeMap<String, AppInfo> entries = new TreeMap<>();
        public long totalFiles = 0;
        public long totalSize = 0;
        public long apkBytes = 0;
        public long photoCount = 0;
        public long videoCount = 0;
        public long doneSizeB = 0;
        public long adSize = 0;
        public long compressedCount = 0;
        public long documentCount = 0;
        public long bigFileCount = 0;
        public long otherSize = 0;

        /** 单个应用的统计条目。 */
        public static class AppInfo {
            public String id;
            public int count;
            public String label;
            public String type;
            /** 应用图标。 */
            public Drawable icon;
        }

        /** 重置全部统计值和条目集合。 */
        public void reset() {
            // Clears the per-app entries as well as the counters, so lookups by package name find
            // nothing until they are filled again.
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
    };

    /** 计数器 */
    private static class Counter {
        AtomicLong counter = new AtomicLong();
    };

    /** 文件分组，即文件分类后的结果。 */
    public static class FileGroup {
        /** 文件分类。 */
        public CommonUtils.GarbageType category = CommonUtils.GarbageType.NOTGARBAGE;
        // 详细说明请看classify方法
        public String path = "";
        /** 文件摘要。 */
        public String summary = "";
        /** 文件图标。 */
        public Drawable icon = null;
        /** 是否默认选中。 */
        public boolean selected = false;
    }

    /**
     * 根据文件信息和扫描规则分类文件，并写入 FileGroup 的 category/path/summary/icon/selected。
     */
    private void classify(ScanParam param, GarbageFile file, FileGroup fileGroup) {
        // 只处理路径长于公共根路径的非目录文件
        if (file.name.length() > CommonUtils.rootPathLength && !file.isDir) {
            // Strips the common root so rule keys are matched against relative paths; the length
            // check above guarantees at least one character remains.
            String path = file.name.substring(CommonUtils.rootPathLength); // 去掉公共根路径
            // Lower-cased so that "APK" and "apk" compare equal to the lowercase literals and
            // extension sets below.
            String extension = CommonUtils.getFileExtension(path).toLowerCase(); // 获取文件扩展名，并且统一用小写

            // Every branch that does not set its own icon keeps this default.
            fileGroup.icon = iconCache.defaultIcon;
            try {
                // Read hold taken once here and released once in the finally below. Any block that
                // unlocks temporarily must lock again before leaving the try, or the finally
                // releases a hold that is not owned.
                cacheLock.readLock().lock();
                String prefix; // 共用变量

                // 规则表中以 "REGEXP:" 开头的键是正则规则，位于 "REGEXP:" 与 ceilingKey 的结果之间；其余键是路径前缀规则

                //region 白名单规则
                if (param.useWhitelist && !rules.whitelist.isEmpty()) {
                    // Regex keys sort between "REGEXP:" and this ceiling key, so the sub-map below
                    // visits only regex rules.
                    String minRegexp = rules.whitelist.ceilingKey(CommonUtils.regexpPrefix);
                    // Guards the sub-map bounds: if the ceiling key sorted before "REGEXP:",
                    // subMap would throw IllegalArgumentException for fromKey > toKey.
                    if (minRegexp != null && "REGEXP:".compareTo(minRegexp) <= 0) {
                        for (String regexp : rules.whitelist.subMap("REGEXP:", true, minRegexp, false).navigableKeySet())
                            if (CommonUtils.matchesPathPattern(path, regexp)) {
                                // 命中白名单，文件不是垃圾
                                fileGroup.category = CommonUtils.GarbageType.NOTGARBAGE;
                                // Whitelist is checked first, so a whitelisted file is never
                                // reported as ad, remain, cache or any other type.
                                return;
                            }
                    }
                    // 向下取整，查找作为该路径前缀的表项
                    prefix = rules.whitelist.navigableKeySet().floor(path);
                    // startsWith confirms the floor key is really a prefix and not just a smaller
                    // string.
                    if (prefix != null && path.startsWith(prefix)) {
                        // 命中白名单，文件不是垃圾
                        fileGroup.category = CommonUtils.GarbageType.NOTGARBAGE;
                        return;
                    }
                }
                //endregion

                //region 广告规则
                if (param.scanAd && !rules.adRules.isEmpty()) {
                    String minRegexp = rules.adRules.ceilingKey(CommonUtils.regexpPrefix);
                    if (minRegexp != null && "REGEXP:".compareTo(minRegexp) <= 0) {
                        for (String regexp : rules.adRules.subMap("REGEXP:", true, minRegexp, false).navigableKeySet())
                            if (CommonUtils.matchesPathPattern(path, regexp)) {
                                // Cannot be null, because the key came from this map's key set
                                // while the read lock is held.
                                ScanConfig.AdRule adData = rules.adRules.get(regexp);
                                fileGroup.path = adData.name;
                                fileGroup.summary = adData.summary;
                                fileGroup.category = CommonUtils.GarbageType.AD;
                                fileGroup.selected = adData.selected;
                                // 用第一个关联应用的图标作为文件图标
                                if (!adData.appIds.isEmpty()) {
                                    ScanConfig.AppInfoRule userAppInfo = rules.appInfoRules.get(adData.appIds.get(0).intValue());
                                    if (userAppInfo != null) {
                                        ScanStats.AppInfo appInfo = stats.entries.get(userAppInfo.packageName);
                                        if (appInfo != null) fileGroup.icon = appInfo.icon;
                                    }
                                }
                                return;
                            }
                    }
                    // Prefix rules are only tried after no regex rule matched.
                    prefix = rules.adRules.navigableKeySet().floor(path);
                    if (prefix != null && path.startsWith(prefix)) {
                        ScanConfig.AdRule adData = rules.adRules.get(prefix);
                        fileGroup.path = adData.name;
                        fileGroup.summary = adData.summary;
                        fileGroup.category = CommonUtils.GarbageType.AD;
                        fileGroup.selected = adData.selected;
                        if (!adData.appIds.isEmpty()) {
                            ScanConfig.AppInfoRule userAppInfo = rules.appInfoRules.get(adData.appIds.get(0).intValue());
                            if (userAppInfo != null) {
                                ScanStats.AppInfo info = stats.entries.get(userAppInfo.packageName);
                                if (info != null) fileGroup.icon = info.icon;
                            }
                        }
                        return;
                    }
                }
                //endregion

                //region 卸载残留规则
                if (param.scanUninstallRemain && !rules.remainRules.isEmpty()) {
                    // An empty string means no rule matched. A prefix match at 205 overrides any
                    // regex match found here.
                    String regexp = "";
                    String minRegexp = rules.remainRules.ceilingKey(CommonUtils.regexpPrefix);
                    if (minRegexp != null && "REGEXP:".compareTo(minRegexp) <= 0)
                        for (String val : rules.remainRules.subMap("REGEXP:", true, minRegexp, false).navigableKeySet())
                            if (CommonUtils.matchesPathPattern(path, val)) {
                                regexp = val;
                                break;
                            }
                    // 前缀规则优先于正则规则
                    prefix = rules.remainRules.navigableKeySet().floor(path);
                    if (prefix != null && path.startsWith(prefix)) regexp = prefix;

                    if (!regexp.isEmpty()) {
                        // Package name and label are copied out so they can be used after the rule
                        // lock is released.
                        ArrayList<Pair<String, String>> apps = new ArrayList<>();

                        // 收集规则关联的应用
                        ScanConfig.DataRule adData = rules.remainRules.get(regexp);
                        if (adData != null) {
                            for (Integer appId : adData.appIds) {
                                ScanConfig.AppInfoRule userAppInfo = rules.appInfoRules.get(appId);
                                if (userAppInfo != null) apps.add(new Pair<>(userAppInfo.packageName, userAppInfo.label));
                            }
                        }
                        // Rule lock is released before the stats lock is taken, so the two are
                        // never held together here.
                        cacheLock.readLock().unlock();

                        // 查询关联的应用中是否有已存在的
                        boolean bFoundRelated = false;
                        try {
                            statsLock.readLock().lock();
                            for (int i = 0; i < apps.size(); i++) {
                                ScanStats.AppInfo userAppInfo = stats.entries.get(apps.get(i).first);
                                if (userAppInfo != null) {
                                    bFoundRelated = true;
                                    break;
                                }
                            }
                        } finally {
                            statsLock.readLock().unlock();
                        }

                        // Re-acquired to balance the unlock in the outer finally.
                        cacheLock.readLock().lock();

                        // 关联的应用都不存在时才算卸载残留
                        if (!bFoundRelated && !apps.isEmpty()) {
                            Pair<String, String> info = apps.get(0);
                            fileGroup.path = info.first;
                            fileGroup.summary = info.second;
                            fileGroup.category = CommonUtils.GarbageType.UNINSTALL_REMAIN;
                            // adData is a local reference taken under the earlier hold, so it is
                            // still usable after the lock was dropped and re-taken.
                            fileGroup.selected = adData.selected;

                            ScanStats.AppInfo userAppInfo = stats.entries.get(fileGroup.path);
                            if (userAppInfo != null) fileGroup.icon = userAppInfo.icon;
                            return;
                        }
                    }
                }
                //endregion

                //region 缓存垃圾规则
                if (param.scanCache && !rules.cacheRules.isEmpty()) {
                    // A file that matches a remain rule but has an installed related app can still
                    // be classified here as cache.
                    String minRegexp = rules.cacheRules.ceilingKey(CommonUtils.regexpPrefix);
                    if (minRegexp != null && "REGEXP:".compareTo(minRegexp) <= 0) {
                        for (String regexp : rules.cacheRules.subMap("REGEXP:", true, minRegexp, false).navigableKeySet())
                            if (CommonUtils.matchesPathPattern(path, regexp)) {
                                ScanConfig.CacheRule cacheData = rules.cacheRules.get(regexp);
                                fileGroup.path = cacheData.name;
                                fileGroup.summary = cacheData.summary;
                                fileGroup.category = CommonUtils.GarbageType.CACHE;
                                fileGroup.selected = cacheData.selected;
                                // 用第一个关联应用的图标作为文件图标
                                if (!cacheData.appIds.isEmpty()) {
                                    ScanConfig.AppInfoRule appRule = rules.appInfoRules.get(cacheData.appIds.get(0).intValue());
                                    if (appRule != null) {
                                        ScanStats.AppInfo appInfo = stats.entries.get(appRule.packageName);
                                        if (appInfo != null) fileGroup.icon = appInfo.icon;
                                    }
                                }
                                return;
                            }
                    }
                    prefix = rules.cacheRules.navigableKeySet().floor(path);
                    if (prefix != null && path.startsWith(prefix)) {
                        ScanConfig.CacheRule cacheData = rules.cacheRules.get(prefix);
                        fileGroup.path = cacheData.name;
                        fileGroup.summary = cacheData.summary;
                        fileGroup.category = CommonUtils.GarbageType.CACHE;
                        fileGroup.selected = cacheData.selected;
                        // 用第一个关联应用的图标作为文件图标
                        if (!cacheData.appIds.isEmpty()) {
                            ScanConfig.AppInfoRule appRule = rules.appInfoRules.get(cacheData.appIds.get(0).intValue());
                            if (appRule != null) {
                                ScanStats.AppInfo appInfo = stats.entries.get(appRule.packageName);
                                if (appInfo != null) fileGroup.icon = appInfo.icon;
                            }
                        }
                        return;
                    }
                }
                //endregion

                //region 安装包
                if (extension.equals("apk")) {
                    try {
                        // Apk files that already matched an ad, remain or cache rule never reach
                        // this point.
                        final CommonUtils.ApkInfo apkInfo = CommonUtils.getApkInfo(context, file.name);

                        // 查询统计信息前先释放规则锁
                        cacheLock.readLock().unlock();

                        ScanStats.AppInfo userAppInfo = null;
                        try {
                            statsLock.readLock().lock();
                            userAppInfo = stats.entries.get(apkInfo.packageName);
                        } finally {
                            statsLock.readLock().unlock();
                        }

                        // Must be re-taken before any return below, because the outer finally
                        // unlocks.
                        cacheLock.readLock().lock();

                        // 安装包对应的应用已经安装
                        if (param.scanInstalledApk && userAppInfo != null) {
                            fileGroup.path = path;
                            fileGroup.summary = apkInfo.versionName;
                            fileGroup.category = CommonUtils.GarbageType.INSTALLED_APK;
                            fileGroup.icon = apkInfo.icon;
                            return;
                        }

                        // 安装包对应的应用未安装
                        if (param.scanNotInstalledApk && userAppInfo == null) {
                            fileGroup.path = path;
                            fileGroup.summary = apkInfo.versionName;
                            fileGroup.category = CommonUtils.GarbageType.NOTINSTALLED_APK;
                            fileGroup.icon = apkInfo.icon;
                            return;
                        }
                    } catch (IOException e) {
                        // 读取失败时当作损坏的安装包
                        fileGroup.path = path;
                        fileGroup.summary = context.getResources().getString(R.string.Engine_BrokenPackageFile);
                        fileGroup.category = CommonUtils.GarbageType.NOTINSTALLED_APK;
                        return;
                    } catch (Exception e) {
                        // Any other failure is only logged, and classification continues with the
                        // extension checks.
                        Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                    }
                }
                //endregion

                //region 按扩展名和大小分类，均未命中则不是垃圾
                // 图片文件
                if (param.scanPicture && rules.pictureExtensions.contains(extension)) {
                    // Type is decided from the path, but the checks below also require the file
                    // content to be the matching format.
                    CommonUtils.PictureType pictureType = getPictureType(file.name);
                    if (pictureType == CommonUtils.PictureType.PHOTO) {
                        // A photo-type path whose content is not JPEG is not collected.
                        if (ImageTypes.isJpeg(file.url)) {
                            fileGroup.path = path;
                            fileGroup.summary = path;
                            fileGroup.category = CommonUtils.GarbageType.PICTURE_PHOTO;
                            fileGroup.icon = iconCache.photoIcon;
                            return;
                        }
                    } else if (pictureType == CommonUtils.PictureType.SCREENSHOT) {
                        if (ImageTypes.isPng(file.url)) {
                            fileGroup.path = path;
                            fileGroup.summary = path;
                            fileGroup.category = CommonUtils.GarbageType.PICTURE_SCREENSHOT;
                            fileGroup.icon = iconCache.screenshotIcon;
                            return;
                        }
                    }
                    // Any file with a picture extension stops here. When it is not collected, the
                    // category is left as the caller passed it, which is NOTGARBAGE for a new
                    // FileGroup. This is why a gif listed in pictureExtensions never reaches the
                    // gif check while scanPicture is on.
                    return;
                }

                // 视频
                if (param.scanVideo && rules.videoExtensions.contains(extension)) {
                    VideoProbe.VideoInfo videoInfo = new VideoProbe.VideoInfo();
                    // reset() is called before probing so no field holds a stale value.
                    videoInfo.reset();

                    // Only a file the probe accepts counts as video. A file with a video extension
                    // that fails the probe is explicitly not garbage.
                    if (VideoProbe.probe(file.name, videoInfo)) {
                        // 找到合法视频
                        fileGroup.path = path;
                        fileGroup.summary = path;
                        fileGroup.category = CommonUtils.GarbageType.VIDEO;
                        fileGroup.icon = iconCache.videoIcon;
                        // Videos are never preselected, unlike music, gif, compressed, document
                        // and big files.
                        fileGroup.selected = false;
                        return;
                    }
                    fileGroup.category = CommonUtils.GarbageType.NOTGARBAGE;
                    return;
                }

                // 音乐
                if (param.scanMusic && rules.musicExtensions.contains(extension)) {
                    fileGroup.path = path;
                    fileGroup.summary = path;
                    fileGroup.category = CommonUtils.GarbageType.MUSIC;
                    fileGroup.icon = iconCache.musicIcon;
                    fileGroup.selected = true;
                    return;
                }

                // GIF动画
                if (param.scanGif && extension.compareTo("gif") == 0) {
                    fileGroup.path = path;
                    fileGroup.summary = path;
                    fileGroup.category = CommonUtils.GarbageType.GIF;
                    fileGroup.icon = iconCache.gifIcon;
                    fileGroup.selected = true;
                    return;
                }

                // 压缩文件
                if (param.scanCompressed && rules.compressedExtensions.contains(extension)) {
                    fileGroup.path = path;
                    fileGroup.summary = path;
                    fileGroup.category = CommonUtils.GarbageType.COMPRESSED;
                    fileGroup.icon = iconCache.compressedIcon;
                    fileGroup.selected = true;
                    return;
                }

                // 文档文件
                if (param.scanDocument && rules.documentExtensions.contains(extension)) {
                    fileGroup.path = path;
                    fileGroup.summary = path;
                    fileGroup.category = CommonUtils.GarbageType.DOCUMENT;
                    fileGroup.icon = iconCache.documentIcon;
                    fileGroup.selected = true;
                    return;
                }

                // 大文件：大于10M的文件
                if (param.scanBigFile && file.size > 10 * 1024 * 1024) {
                    fileGroup.path = path;
                    fileGroup.summary = context.getResources().getString(R.string.Engine_BigFile);
                    fileGroup.category = CommonUtils.GarbageType.BIGFILE;
                    fileGroup.icon = iconCache.bigFileIcon;
                    fileGroup.selected = true;
                    return;
                }

                fileGroup.category = CommonUtils.GarbageType.NOTGARBAGE;
                //endregion
            } catch (Exception e) {
                // Any unexpected error makes the file not garbage rather than leaving a partly
                // filled group.
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                fileGroup.category = CommonUtils.GarbageType.NOTGARBAGE;
            } finally {
                cacheLock.readLock().unlock();
            }
        }
        // 目录或过短的路径都不是垃圾
        else
            fileGroup.category = CommonUtils.GarbageType.NOTGARBAGE;
    }
}
