/*
 * Gathers the totals of a clean run: bytes and file counts that were cleaned, skipped or failed,
 * an elapsed time, and per-category totals in a map sorted by garbage type. accumulate adds to one
 * category and creates its entry on first use. copy, clone and deepCopy make a new object and fill
 * it through copyFrom, which copies the category entries one by one. reset, run by the
 * constructor, zeroes the cleaned, skipped and failed counters and elapsed time and clears the
 * map.
 */
package com.lorsalix.cleanmaster.result;

import com.lorsalix.cleanmaster.util.CommonUtils.GarbageType;

import java.io.Serializable;
import java.util.TreeMap;

public class CleanResult extends BaseResult
{
    public CleanResult()
    {
        // categoryResults is created only here. reset() clears it.
        categoryResults = new TreeMap<>();
        // The map must be assigned first, since reset would otherwise act on a null field.
        reset();
    }

    /**
     *  拷贝自身
     */
    public CleanResult  copy()
    {
        CleanResult result = new CleanResult();
                    result.copyFrom(this);
        return result;
    }

    /**
     * 累加各类型垃圾
     */
    public void accumulate(GarbageType type, long size, long fileCount)
    {
        // Example: accumulate(t, 100, 2) followed by accumulate(t, 50, 1) leaves one entry for t
        // with size 150 and fileCount 3.
        CategoryStat stat = categoryResults.get( type );
        // The first call for a type adds a new entry that starts at zero, and later calls add onto
        // that entry.
        if( stat == null )
        {
            stat        = new CategoryStat();
            stat.type   = type;
            categoryResults.put(stat.type, stat);
        }
        stat.size += size;
        stat.fileCount += fileCount;
    }

    @Override
    public void copyFrom(BaseResult src)
    {
        // The argument checks run before super.copyFrom, so a null or wrong-typed source changes
        // nothing.
        if( src == null )
            throw new NullPointerException("CleanResult cloneFrom parameter src is null");
        if( !(src instanceof CleanResult) )
            throw new ClassCastException("CleanResult cloneFrom can't convert parameter src to current class");
        super.copyFrom(src);
        CleanResult result = (CleanResult)src;

        cleanedSize     = result.cleanedSize;
        cleanedFileCount= result.cleanedFileCount;

        skippedSize     = result.skippedSize;
        skippedFileCount= result.skippedFileCount;

        failedSize      = result.failedSize;
        failedFileCount = result.failedFileCount;

        elapsedTime     = result.elapsedTime;

        // Each category total is copied, so later accumulate calls on either side stay apart.
        categoryResults.clear();
        for( CategoryStat stat : result.categoryResults.values() )
        {
            CategoryStat copy   = new CategoryStat();
            copy.type           = stat.type;
            copy.size           = stat.size;
            copy.fileCount      = stat.fileCount;
            categoryResults.put(copy.type, copy);
        }
    }

    @Override
    public void reset()
    {
        super.reset();

        cleanedSize         = 0;
        cleanedFileCount    = 0;

        skippedSize         = 0;
        skippedFileCount    = 0;

        failedSize          = 0;
        failedFileCount     = 0;

        elapsedTime         = 0;

        categoryResults.clear();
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
        // The read lock is held only while the text is built; with timeCost 12 the result is
        // "\nCleanResult:\nTimeCost=12\n\t".
        try
        {
            lock.readLock().lock();
            String str = "\n" + "CleanResult:" + "\n";
                   str += super.toString().replaceAll("\n","\n\t");
            return str;
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * A total for one type: a new one starts at zero bytes and zero files with type NOTGARBAGE,
     * and accumulate sets the real type before storing it.
     */
    public static class CategoryStat implements Serializable
    {
        public GarbageType  type;      // 垃圾分类
        public long         size;      // 清理数量
        public long         fileCount;
        public CategoryStat()
        {
            size        = 0;
            fileCount   = 0;
            type        = GarbageType.NOTGARBAGE;
        }
    }

    public long                     elapsedTime;
    public long                     inProgressSize;     // 正在压缩的视频已完成的大小

    public TreeMap<GarbageType, CategoryStat> categoryResults;

    public long                     cleanedSize;
    public long                     cleanedFileCount;

    public long                     skippedSize;
    public long                     skippedFileCount;

    public long                     failedSize;
    public long                     failedFileCount;

}
