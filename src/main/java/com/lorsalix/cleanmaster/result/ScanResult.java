/*
 * Holds what a scan found: the total size and the size expected to be cleaned, file counts,
 * garbage groups keyed by type, and file groups keyed by a string. The constructor creates both
 * maps before reset so that clearing them works. copy, clone and deepCopy create a new object and
 * fill it through copyFrom. toString, under the base read lock, prints the totals followed by each
 * garbage group in key order.
 */
package com.lorsalix.cleanmaster.result;

import com.lorsalix.cleanmaster.util.CommonUtils.GarbageType;
import com.lorsalix.cleanmaster.util.FileSystem.FileGroup;
import com.lorsalix.cleanmaster.util.garbage.GarbageGroup;

import java.util.Map;
import java.util.TreeMap;

public class ScanResult extends BaseResult
{
    public ScanResult()
    {
        categoryMap = new TreeMap<>();
        nodes       = new TreeMap<>();
        reset();
    }

    public ScanResult   copy()
    {
        ScanResult result = new ScanResult();
                   result.copyFrom(this);
        return result;
    }

    @Override
    public void copyFrom(BaseResult src)
    {
        if( src == null )
            throw new NullPointerException("ScanResult cloneFrom parameter src is null");
        if( !(src instanceof ScanResult) )
            throw new ClassCastException("ScanResult cloneFrom can't convert param to current class");
        // The argument checks come first, so a bad source leaves this object unchanged.
        super.copyFrom(src);
        ScanResult result = (ScanResult)src;

        // putAll copies the entries, but the GarbageGroup and FileGroup objects themselves are
        // shared, so a change to a group through either result shows in both.
        categoryMap.clear();
        categoryMap.putAll( result.categoryMap );

        nodes.clear();
        nodes.putAll(result.nodes);

        size            = result.size;
        expectCleanSize = result.expectCleanSize;
        fileCount       = result.fileCount;
        cleanFileCount  = result.cleanFileCount;
    }

    @Override
    public void reset()
    {
        super.reset();
        categoryMap.clear();
        nodes.clear();

        size            = 0;
        expectCleanSize = 0;
        fileCount       = 0;
        cleanFileCount  = 0;
    }

    @Override
    public BaseResult deepCopy()
    {
        return copy();
    }

    @Override
    public Object clone()
    {
        return copy();
    }

    @Override
    public String toString()
    {
        try
        {
            lock.readLock().lock();
            String str = "\nScanResult:\n";
                   // The base text is not indented here, so the output starts
                   // "\nScanResult:\nTimeCost=5\nSize=..." with every total at the margin.
                   str += super.toString();
                   str += "Size="          + String.valueOf(size)  + "\n";
                   str += "ExpectCleanSize=" + String.valueOf(expectCleanSize) + "\n";
                   str += "FileCount="     + String.valueOf(fileCount) + "\n";
                   str += "CleanFileCount=" + String.valueOf(cleanFileCount) + "\n";
                   for( Map.Entry<GarbageType, GarbageGroup> kv : categoryMap.entrySet() )
                   {
                       GarbageGroup group = kv.getValue();
                       // Each line break in a group's text gains a tab after it, so "A\nB\n"
                       // becomes "A\n\tB\n\t".
                       str += group.toString().replaceAll("\n","\n\t");
                   }
            return str;
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    public long                     size;               // 扫描发现的垃圾大小
    public long                     expectCleanSize;    // 可能删除大小
    public long                     fileCount;          // 扫描发现的垃圾总数

    public long                     cleanFileCount;     // 已完成清理的文件数

    public TreeMap<GarbageType, GarbageGroup>    categoryMap;    //  按类分的垃圾文件信息
    public TreeMap<String, FileGroup>            nodes;          //  按目录分的文件分组
}
