/*
 * An abstract set of scan callbacks that a subclass must implement in full: nine methods. Eight of
 * them return nothing, while onScanCheck returns a boolean.
 */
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
     * Every callback receives the FileSystem raising it and the task index taskId, so one
     * callback object can tell apart several concurrent scans.
     */
    public abstract void onScanBegin(FileSystem sender, int taskId, BaseParam param);
    /**
     * Delivers one BaseResult together with the param that the scan was started with.
     */
    public abstract void onScanItem(FileSystem sender, int taskId, BaseParam param, BaseResult result);
    public abstract void onScanPath(FileSystem sender, int taskId, BaseParam param, String path);
    /**
     * Progress arrives as a key together with a value and a maximum, both long.
     */
    public abstract void onScanProgress(FileSystem sender, int taskId, BaseParam param, String key, long value, long maximum);
    /**
     * Carries a canceled flag and no result object.
     */
    public abstract void onScanEnded(FileSystem sender, int taskId, BaseParam param, boolean canceled);
    /**
     * Unlike the other callbacks, takes an arbitrary Object item with no BaseParam, and returns a
     * boolean.
     */
    public abstract boolean onScanCheck(FileSystem sender, int taskId, Object item);
    public abstract void onScanPaused(FileSystem sender, int taskId, BaseParam param);
    /**
     * Receives a BaseResult, while onScanEnded receives only the canceled flag.
     */
    public abstract void onScanDone(FileSystem sender, int taskId, BaseParam param, BaseResult result);
    public abstract void onScanResumed(FileSystem sender, int taskId, BaseParam param);
}
