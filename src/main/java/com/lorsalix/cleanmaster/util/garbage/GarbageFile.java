/*
 * One garbage file or directory entry: a back-reference to its owning AppGarbage, a path in url, a
 * size and an optional icon. copyFrom copies every field by reference, so copies share owner and
 * icon with the source. reset clears every field except owner.
 */
package com.lorsalix.cleanmaster.util.garbage;

import android.graphics.drawable.Drawable;

public class GarbageFile implements Cloneable
{
    public AppGarbage   owner;
    public String       name;
    public String       url;
    public boolean      isDir;          ///< 若为true则GarbageFile表示一个目录
    public long         size;
    public int          depth;
    public Drawable     icon;

    /**
     * A new entry matches the reset state, with owner left null.
     */
    public GarbageFile()
    {
        this.name = "";
        this.url  = "";
        this.reset();
    }

    public GarbageFile copy()
    {
        GarbageFile result = new GarbageFile();
        result.copyFrom(this);
        return result;
    }

    public void copyFrom(GarbageFile src)
    {
        if( src == null ) {
            throw new NullPointerException("GarbageFile cloneFrom parameter src is null");
        }

        this.owner      = src.owner;
        this.name       = src.name;
        this.url        = src.url;
        this.isDir      = src.isDir;
        this.size       = src.size;
        this.depth      = src.depth;
        this.icon       = src.icon;
    }

    /**
     * owner is left untouched, so a reset entry still points at its AppGarbage.
     */
    public void reset()
    {
        name    = "";
        url     = "";
        isDir   = false;
        size    = 0;
        depth   = 0;
        icon    = null;
    }

    /**
     * Returns the same shallow copy as copy().
     */
    public Object clone()
    {
        return copy();
    }

    /**
     * name and depth are not included in the output.
     */
    public String toString()
    {
        String s="";
        s+="\n";
        // The leading newline makes AppGarbage's indentation put each entry on its own
        // tab-indented line.
        s+="GarbageFile:IsDir="	+ String.valueOf(isDir) + " ";
        s+="Size="              + String.valueOf(size)	+ " ";
        // Only whether an icon is set is printed, as true or false.
        s+="Icon="              + String.valueOf(icon!=null) + " ";
        s+="Url="               + url;
        s+="\n";
        return s;
    }
}
