/*
 * A mutable record of one application's garbage: its totals and a key-sorted map of GarbageFile
 * entries. copy, copyFrom and clone make shallow copies, in which the map is new but its
 * GarbageFile values are shared and group is not copied. toString prints the fields followed by
 * each file's text, indented one tab.
 */
package com.lorsalix.cleanmaster.util.garbage;

import java.util.Map;
import java.util.TreeMap;

public class AppGarbage implements Cloneable
{
    public GarbageGroup group;
    public String       key;
    public String       showName;
    public long         size;
    public long         expectCleanSize;
    public long         fileCount;
    public boolean      critical;
    /**
     * A TreeMap, so toString lists files in key order.
     */
    public TreeMap<String,GarbageFile> items    =   new TreeMap<String,GarbageFile>();

    public AppGarbage copy()
    {
        AppGarbage result = new AppGarbage();
        result.copyFrom(this);
        return result;
    }

    /**
     * group is not copied, so a copy() result has a null group, and copyFrom into an existing
     * object keeps that object's own group.
     */
    public void copyFrom(AppGarbage src)
    {
        if( src == null ) {
            throw new NullPointerException("Garbage clone parameter src is null");
        }

        this.key            = src.key;
        this.showName       = src.showName;
        this.size           = src.size;
        this.expectCleanSize= src.expectCleanSize;
        this.fileCount      = src.fileCount;
        this.critical       = src.critical;

        // Clearing first keeps entries that exist only in the target from surviving the copy.
        this.items.clear();
        this.items.putAll(src.items);
    }

    /**
     * Built through copy() rather than super.clone(), so the result is always a plain AppGarbage.
     */
    public Object clone()
    {
        return copy();
    }

    public String toString()
    {
        String s="";
        s+="\nGarbage:\n";
        s+="Key="           + key + "\n";
        s+="ShowName="      + showName + "\n";
        s+="Size="          + String.valueOf(size) + "\n";
        s+="ExpectCleanSize="+String.valueOf(expectCleanSize) + "\n";
        s+="FileCount="     + String.valueOf(fileCount) + "\n";
        s+="Critical="      + String.valueOf(critical) + "\n";
        s+="\n";
        for( Map.Entry<String, GarbageFile> entry : items.entrySet() ) {
            GarbageFile file = entry.getValue();
            // Replacing each newline with newline plus tab indents every line of the file's text
            // by one tab.
            s+=file.toString().replaceAll("\n", "\n\t");
        }
        return s;
    }
}
