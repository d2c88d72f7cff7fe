/*
 * Base for scan and clean results: a time cost, a queue of pending wrapped items, and a read-write
 * lock that subclass toString methods hold while reading. Subclasses extend reset and copyFrom,
 * and deepCopy and clone return a new object filled through copyFrom.
 */
package com.lorsalix.cleanmaster.result;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BaseResult implements Serializable, Cloneable
{
    public long  timeCost;      // 时间消耗

    /**
     * 从另一个对象拷贝
     */
    public void copyFrom(BaseResult src)
    {
        timeCost    = src.timeCost;

        // Appends rather than replaces, so the target keeps any items it already had; the Wrapper
        // objects themselves are shared, not copied.
        pending.addAll(src.pending);
    }

    /**
     * 重置默认值
     */
    public void reset()
    {
        timeCost    = 0;

        pending.clear();
    }

    public BaseResult deepCopy()
    {
        BaseResult result = new BaseResult();
                   result.copyFrom(this);
        return result;
    }

    @Override
    public Object clone()
    {
        return deepCopy();
    }

    @Override
    public String toString()
    {
        return "TimeCost=" + String.valueOf(timeCost) + "\n";
    }

    public static class Wrapper
    {
        public Object   value;

        public Wrapper()
        {

        }

        public Wrapper(Object value )
        {
            this.value = value;
        }
    }

    // 必须独占的变量必须加锁
    public ReadWriteLock      lock = new ReentrantReadWriteLock();

    public Queue<Wrapper>     pending = new LinkedList<>();        // 待处理的部分
}
