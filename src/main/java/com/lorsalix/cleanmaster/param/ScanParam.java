/*
 * Holds the settings for a scan run: the action type, fixed to SCAN, a thread count, and nineteen
 * boolean switches that turn on a quick mode and the kinds of garbage and media files to look for.
 * resetDefaults, run by the constructor, sets four threads and every switch to true. copy and
 * clone make a new object and fill it through copyFrom. toString lists each setting as a Key=value
 * line.
 */
package com.lorsalix.cleanmaster.param;

import com.lorsalix.cleanmaster.util.CommonUtils.ScanAction;

public class ScanParam extends BaseParam implements Cloneable
{
    public ScanParam()
    {
        resetDefaults();
    }

    /**
     *  拷贝自身
     */
    public ScanParam  copy()
    {
        // The constructor has already applied the defaults, so copyFrom then overwrites every
        // setting with this object's values.
        ScanParam param = new ScanParam();
        param.copyFrom(this);
        return param;
    }

    /**
     * Copies threadCount and all nineteen switches from another ScanParam, while type keeps the
     * SCAN value from resetDefaults. A null argument throws NullPointerException, and any other
     * BaseParam subclass, such as CleanParam, throws ClassCastException, before any field is
     * changed.
     */
    public void copyFrom(BaseParam param)
    {
        if( param == null )
            throw new NullPointerException("ScanParam cloneFrom parameter src is null");
        if( !(param instanceof ScanParam) )
            throw new ClassCastException("ScanParam cloneFrom can't convert param to current class");
        ScanParam scanParam = (ScanParam)param;

        // When a field is added to this class, it must also be copied here, set in resetDefaults
        // and printed in toString, or copies and printed text will leave it out.
        threadCount             = scanParam.threadCount;
        quick                   = scanParam.quick;
        includeWhiteListTest    = scanParam.includeWhiteListTest;
        includeSelfTempFile     = scanParam.includeSelfTempFile;
        includeSystemTempDir    = scanParam.includeSystemTempDir;
        includeSystemCacheDir   = scanParam.includeSystemCacheDir;
        includeSystemThumbnail  = scanParam.includeSystemThumbnail;
        includeAd               = scanParam.includeAd;
        includeCache            = scanParam.includeCache;
        includeNotInstalledApk  = scanParam.includeNotInstalledApk;
        includeInstalledApk     = scanParam.includeInstalledApk;
        includeUninstalledRemain= scanParam.includeUninstalledRemain;
        includeAppCache         = scanParam.includeAppCache;
        includePicture          = scanParam.includePicture;
        includeVideo            = scanParam.includeVideo;
        includeMusic            = scanParam.includeMusic;
        includeGif              = scanParam.includeGif;
        includeCompressed       = scanParam.includeCompressed;
        includeDocument         = scanParam.includeDocument;
        includeBigFile          = scanParam.includeBigFile;
    }

    /**
     *  重置默认值
     */
    public void resetDefaults()
    {
        // type is set only here and not in copyFrom, so every ScanParam, copied or not, reports
        // SCAN.
        type = ScanAction.SCAN;

        // The defaults turn on every check, so a fresh ScanParam scans all categories with four
        // threads until a caller clears single switches.
        threadCount                 = 4;
        quick                       = true;
        includeWhiteListTest        = true;
        includeSelfTempFile         = true;
        includeSystemTempDir        = true;
        includeSystemCacheDir       = true;
        includeSystemThumbnail      = true;
        includeAd                   = true;
        includeCache                = true;
        includeNotInstalledApk      = true;
        includeInstalledApk         = true;
        includeUninstalledRemain    = true;
        includeAppCache             = true;
        includePicture              = true;
        includeVideo                = true;
        includeMusic                = true;
        includeGif                  = true;
        includeCompressed           = true;
        includeDocument             = true;
        includeBigFile              = true;
    }

    /**
     * Returns a new ScanParam built by copy instead of using Object.clone, so no
     * CloneNotSupportedException can arise, and callers must cast the result.
     */
    @Override
    public Object clone()
    {
        return copy();
    }

    @Override
    public String toString()
    {
        String ret = "\nScanParam:\n";
               // The base text "Type=X\n" becomes "Type=X\n\t", so MultiThreadCount follows a tab
               // while the later settings start at the margin.
               ret += super.toString().replaceAll("\n","\n\t");
               // Each setting adds one Key=value line; with the defaults this gives
               // MultiThreadCount=4 followed by nineteen lines ending in =true.
               ret += "MultiThreadCount="       + String.valueOf(this.threadCount)              + "\n";
               ret += "Quick="                  + String.valueOf(this.quick)                    + "\n";
               ret += "IncludeWhiteListTest="   + String.valueOf(this.includeWhiteListTest)    + "\n";
               ret += "IncludeSelfTempFile="    + String.valueOf(this.includeSelfTempFile)      + "\n";
               ret += "IncludeSystemTempDir="   + String.valueOf(this.includeSystemTempDir)     + "\n";
               ret += "IncludeSystemCacheDir="  + String.valueOf(this.includeSystemCacheDir)    + "\n";
               ret += "IncludeSystemThumbnail=" + String.valueOf(this.includeSystemThumbnail)   + "\n";
               ret += "IncludeAD="              + String.valueOf(this.includeAd)                + "\n";
               ret += "IncludeCache="           + String.valueOf(this.includeCache)             + "\n";
               ret += "IncludeNotInstalledAPKFile=" + String.valueOf(this.includeNotInstalledApk) + "\n";
               ret += "IncludeInstalledAPKFile=" + String.valueOf(this.includeInstalledApk)     + "\n";
               ret += "IncludeUninstalledRemain=" + String.valueOf(this.includeUninstalledRemain) + "\n";
               ret += "IncludeAppCache="        + String.valueOf(this.includeAppCache)          + "\n";
               ret += "IncludePicture="         + String.valueOf(this.includePicture)           + "\n";
               ret += "IncludeVideo="           + String.valueOf(this.includeVideo)             + "\n";
               ret += "IncludeMusic="           + String.valueOf(this.includeMusic)             + "\n";
               ret += "IncludeGif="             + String.valueOf(this.includeGif)               + "\n";
               ret += "IncludeCompressed="      + String.valueOf(this.includeCompressed)        + "\n";
               ret += "IncludeDocument="        + String.valueOf(this.includeDocument)          + "\n";
               ret += "IncludeBigFile="         + String.valueOf(this.includeBigFile)           + "\n";
        return ret;
    }

    /**
     * Any int is accepted here; it defaults to 4, is copied by copyFrom and is printed as
     * MultiThreadCount.
     */
    public int         threadCount;        // 多线程数

    public boolean     quick;              // 快速扫描
    public boolean     includeWhiteListTest;       // 测试白名单白名单文件
    public boolean     includeSelfTempFile;        // 发现自身空间下的垃圾文件
    public boolean     includeSystemTempDir;       // 发现系统临时目录下的垃圾文件
    public boolean     includeSystemCacheDir;      // 发现系统缓存目录下的垃圾文件
    public boolean     includeSystemThumbnail;     // 发现系统缩略图
    public boolean     includeAd;                  // 发现广告文件
    public boolean     includeCache;               // 发现各App遗留的缓存文件夹
    public boolean     includeNotInstalledApk;     // 发现未安装的APK安装包
    public boolean     includeInstalledApk;        // 发现已安装的APK安装包
    public boolean     includeUninstalledRemain;   // 发现uninstalled的App的残留
    public boolean     includeAppCache;            // 发现App缓存垃圾文件

    /**
     * These six media switches and includeBigFile are set, copied and printed in the same way as
     * the garbage switches above, and all default to true.
     */
    public boolean     includePicture;     //  图片
    public boolean     includeVideo;       //  视频文件
    public boolean     includeMusic;       //  音频文件
    public boolean     includeGif;         //  gif文件
    public boolean     includeCompressed;  //  压缩文件
    public boolean     includeDocument;    //  文档文件

    public boolean     includeBigFile;     //  大文件
}
