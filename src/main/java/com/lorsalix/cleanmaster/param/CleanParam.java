/*
 * Holds the settings for a clean run: the action type, fixed to CLEAN, a thread count that
 * defaults to 4, and the ScanResult to act on. The constructor applies the defaults, and copy and
 * clone both build a new object and fill it through copyFrom.
 */
package com.lorsalix.cleanmaster.param;

import com.lorsalix.cleanmaster.util.CommonUtils.ScanAction;
import com.lorsalix.cleanmaster.result.ScanResult;

public class CleanParam extends BaseParam implements Cloneable
{
    public CleanParam()
    {
        resetDefaults();
    }

    /**
     * 拷贝自身
    */
    public CleanParam copy()
    {
        CleanParam param = new CleanParam();
        param.copyFrom(this);
        return param;
    }

    /**
     *  复制另一个CleanParam对象
    */
    public void copyFrom(BaseParam param)
    {
        if( param == null )
            throw new NullPointerException("CleanParam cloneFrom parameter src is null");
        if( !(param instanceof CleanParam) )
            throw new ClassCastException("CleanParam cloneFrom can't convert parameter src to current class");
        CleanParam cleanParam = (CleanParam)param;

        // Only threadCount and scanResult are taken, and type keeps the CLEAN value that
        // resetDefaults set. scanResult is the same object, so both params share one result.
        threadCount = cleanParam.threadCount;
        scanResult  = cleanParam.scanResult;
    }

    /**
     * 利用默认值初始化
     */
    public void resetDefaults()
    {
        type        = ScanAction.CLEAN;
        threadCount = 4;
        scanResult  = null;
    }

    @Override
    public Object clone()
    {
        return copy();
    }

    @Override
    public String toString()
    {
        String  ret = "\nCleanParam:\n";
                // Each nested line break gains a tab, so "Type=X\n" becomes "Type=X\n\t";
                // String.valueOf prints null when no scanResult is set.
                ret += super.toString().replaceAll("\n", "\n\t");
                ret += String.valueOf(scanResult).replaceAll("\n", "\n\t");
                ret += "MultiThreadCount=" + String.valueOf(threadCount) + "\n";
        return ret;
    }

    public ScanResult   scanResult;     // 扫描结果
    public int          threadCount;    // 多线程数目
}
