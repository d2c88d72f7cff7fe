package com.lorsalix.cleanmaster.util;

import com.lorsalix.cleanmaster.param.BaseParam;
import com.lorsalix.cleanmaster.result.BaseResult;

/*================================================================================
 *  Purpose:
 *      给外部类提供扫描任务的回调函数集合。
 *================================================================================
 */

public abstract class ScanCallback
{
    /**
     * Every callback receives the FileSystem raising it and the task index dwIndex, so one
     * callback object can tell apart several concurrent scans.
     */
    public abstract void onScanBegin(FileSystem pThis, int dwIndex, BaseParam param);
    public abstract void onScanItem(FileSystem pThis, int dwIndex, BaseParam param, BaseResult result);
    public abstract void onScanPath(FileSystem pThis, int dwIndex, BaseParam param, String szPath);
    public abstract void onScanResult(FileSystem pThis, int dwIndex, BaseParam param, String szKey, long dwSize, long dwFileCount);
    public abstract void onScanFlag(FileSystem pThis, int dwIndex, BaseParam param, boolean result);
    /**
     * Unlike the other callbacks, onScanCheck takes a plain Object rather than a BaseParam and
     * returns a boolean to the scanner.
     */
    public abstract boolean onScanCheck(FileSystem pThis, int dwIndex, Object param);
    public abstract void onScanEnd(FileSystem pThis, int dwIndex, BaseParam param);
    public abstract void onScanDone(FileSystem pThis, int dwIndex, BaseParam param, BaseResult result);
    public abstract void onScanCancel(FileSystem pThis, int dwIndex, BaseParam param);
}
