/*
 * Holds the AppGarbage entries of one GarbageType in a key-sorted map, together with totals.
 * Copies are shallow: the map is new but its AppGarbage values are shared. toString nests each
 * AppGarbage's output one tab deeper.
 */
package com.lorsalix.cleanmaster.util.garbage;

import com.lorsalix.cleanmaster.util.CommonUtils;

import java.util.Map;
import java.util.TreeMap;

public class GarbageGroup implements Cloneable
{
    /**
     * Stays NOTGARBAGE until it is assigned or copied.
     */
    public CommonUtils.GarbageType  type =   CommonUtils.GarbageType.NOTGARBAGE;
    /**
     * The totals are plain fields, and nothing in this class recomputes them from items.
     */
    public long     size;
    public long     expectCleanSize;
    public long     fileCount;
    public TreeMap<String,AppGarbage> items =   new TreeMap<String,AppGarbage>();

    public GarbageGroup copy()
    {
        GarbageGroup result = new GarbageGroup();
        result.copyFrom(this);
        return result;
    }

    public void copyFrom(GarbageGroup src)
    {
        if( src == null ) {
            throw new NullPointerException("GarbageGroup cloneFrom parameter src is null");
        }

        this.type       = src.type;
        this.size       = src.size;
        this.expectCleanSize = src.expectCleanSize;
        this.fileCount  = src.fileCount;

        // Clearing first keeps keys that exist only in the target from surviving the copy.
        this.items.clear();
        this.items.putAll(src.items);
    }

    public Object clone()
    {
        return copy();
    }

    public String toString()
    {
        String s="";
        s+="\nGarbageGroup:\n";
        s+="Type=" + type.toString() + "\n";
        s+="Size=" + String.valueOf(size) + "\n";
        s+="ExpectCleanSize=" + String.valueOf(expectCleanSize) + "\n";
        s+="FileCount=" + String.valueOf(fileCount) + "\n";
        for( Map.Entry<String, AppGarbage> entry : items.entrySet() ) {
            AppGarbage garbage   = entry.getValue();
            // The text AppGarbage returns is already indented, so each "\n\t" becomes "\n\t\t" and
            // GarbageFile lines end up two tabs deep.
            s+=garbage.toString().replaceAll("\n", "\n\t");
        }
        return s;
    }
}
