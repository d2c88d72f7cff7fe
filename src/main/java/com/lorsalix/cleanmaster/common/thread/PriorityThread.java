/*
 * A thread that runs at the lowest priority and orders instances by hash code. Each new instance
 * also constructs a CrashHandler, which installs itself as the default uncaught-exception handler.
 */
package com.lorsalix.cleanmaster.common.thread;

import android.util.Log;

public class PriorityThread extends Thread implements Comparable
{
    private CrashHandler crashHandler = new CrashHandler();

    public PriorityThread(String name)
    {
        super(name);

        try {
            setPriority(Thread.MIN_PRIORITY);
        } catch(Exception e) {
            Log.e("ThreadException", "Can't set thread priority");
        }
    }

    @Override
    public int compareTo(Object another)
    {
        // Comparing with null or any other type throws instead of returning a value.
        if (another == null || !(another instanceof PriorityThread)) {
            throw new ClassCastException("ThreadEx clone can't convert parameter src to current class");
        } else {
            PriorityThread src = (PriorityThread)another;
            // The sign follows the hash-code difference, and equal hash codes compare as 0.
            return this.hashCode() - src.hashCode();
        }
    }
};
