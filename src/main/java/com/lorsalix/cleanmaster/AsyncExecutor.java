/*
 * Runs Task objects on a small pool of background threads, and also holds unrelated display,
 * number-format and dialog helpers. enqueue places each task on one of four worker slots chosen at
 * random. Before doing so it drops any still-queued task with the same ID from every slot, and it
 * starts a thread if the chosen slot was empty. Each worker drains its own queue in FIFO order.
 * Once it finds the queue empty under the global lock, it clears its slot and ends, so threads
 * exist only while work is pending. Tasks on different workers run in parallel, with no ordering
 * between them.
 */
package com.lorsalix.cleanmaster;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;

import com.lorsalix.cleanmaster.common.thread.PriorityThread;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@SuppressWarnings("WeakerAccess")
public class AsyncExecutor
{

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // 成员变量
    private static WorkerThread[]       s_workers               = null;
    /**
     * Guards the slot array and worker retirement. enqueue holds it for its whole run, and a
     * worker holds it while deciding to retire, so a worker cannot end between a task being added
     * and that task running. The lock order is always this lock first, then a worker's own lock.
     */
    private static ReadWriteLock        s_lock                  = new ReentrantReadWriteLock();



    /**********************************************************************************************
     * 名称 : dpToPx
     * 功能 : dp向像素的转变
     * 参数 :
     *      @context : context
     *      @dp : dp
     * 返回 :
     *
     *********************************************************************************************/
    public static int dpToPx( Context context, float dp )
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.0, so 28 px.
        return (int) (dp * scale + 0.5f);
    }



    /**********************************************************************************************
     * 名称 : createDecimalFormat
     * 功能 : 创建DecimalFormat
     * 参数 :
     *      @fractionDigits : 点后位数
     * 返回 :
     *
     *********************************************************************************************/
    public static DecimalFormat createDecimalFormat( int fractionDigits )
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("#0");

        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

        // A fractionDigits of 0 or below leaves the pattern at "#0", with no fraction part. The
        // pattern has no grouping, so 12345.678 with 2 digits prints "12345.68".
        if( fractionDigits >= 1 )
        {
            buffer.append(".");
            decimalFormatSymbols.setDecimalSeparator('.');

            for( int i = 0; i < fractionDigits; i++ )
            {
                buffer.append("0");
            }
        }

        DecimalFormat formatter = new DecimalFormat(buffer.toString(), DecimalFormatSymbols.getInstance(Locale.US));
        // Default-locale symbols replace the US set passed to the constructor. Only the decimal
        // separator is forced to '.', and only when there is a fraction part. For example,
        // fractionDigits 2 builds "#0.00", so 3.14159 prints "3.14", while fractionDigits 0 builds "#0" and
        // prints no fraction.
        formatter.setDecimalFormatSymbols(decimalFormatSymbols);
        return formatter;
    }



    /**********************************************************************************************
     * 名称 : createDecimalFormat
     * 功能 : 创建DecimalFormat
     * 参数 :
     *      @fractionDigits : 点后位数
     *      @minimumFractionDigits : 最少小数位数
     * 返回 :
     *
     *********************************************************************************************/
    @SuppressWarnings("SameParameterValue")
    public static DecimalFormat createDecimalFormat( int fractionDigits, int minimumFractionDigits )
    {
        // Builds the same pattern and symbols as the one-argument overload; only the final
        // minimum-fraction step differs.
        StringBuilder buffer = new StringBuilder();
        buffer.append("#0");

        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

        if( fractionDigits >= 1 )
        {
            buffer.append(".");
            decimalFormatSymbols.setDecimalSeparator('.');

            for( int i = 0; i < fractionDigits; i++ )
            {
                buffer.append("0");
            }
        }

        DecimalFormat formatter = new DecimalFormat(buffer.toString(), DecimalFormatSymbols.getInstance(Locale.US));
        formatter.setDecimalFormatSymbols(decimalFormatSymbols);
        // The pattern fixes the minimum and maximum fraction digits at fractionDigits, and this
        // overrides the minimum. With fractionDigits 2 and minimum 1, 1.5 prints "1.5" rather than
        // "1.50". A minimum above fractionDigits raises the maximum as well.
        formatter.setMinimumFractionDigits(minimumFractionDigits);
        return formatter;
    }



    /**********************************************************************************************
     * 名称 : enqueue
     * 功能 : 添加任务
     * 参数 :
     *      @task : 任务对象
     *      @taskId : 任务ID，同ID的未执行任务会被替换
     * 返回 :
     *
     *********************************************************************************************/
    public static void enqueue( Task task, int taskId )
    {
        try
        {
            s_lock.writeLock().lock();

            // 随机找一个牺牲品
            int index = (int)(Math.random()*65536) % 4;

            // Created on the first enqueue and never set back to null; only its individual slots
            // are cleared.
            if( s_workers == null )
            {
                s_workers = new WorkerThread[4];
            }

            boolean newThread = false;
            // A slot is empty on first use or after its worker retired. The new thread is started
            // only after the task is queued, so its first poll finds the task.
            if( s_workers[index] == null )
            {
                newThread = true;
                s_workers[index] = new WorkerThread();
                s_workers[index].index = index;
            }

            task.taskId = taskId;
            WorkerThread worker = s_workers[index];
            // A pending task with the same ID may wait on any worker, the chosen one included, so
            // every queue is searched. enqueue holds s_lock throughout, so none is added meanwhile.
            for( WorkerThread other : s_workers )
            {
                if( other == null )
                    continue;
                try
                {
                    other.lock.writeLock().lock();
                    Iterator<Task> iterator = other.queue.iterator();
                    while( iterator.hasNext() )
                    {
                        // This runs before the new task is added, so the new task itself is never
                        // removed. A task a worker has already polled is in no queue and still
                        // runs.
                        if( iterator.next().taskId == taskId )
                        {
                            iterator.remove();
                        }
                    }
                }
                finally
                {
                    other.lock.writeLock().unlock();
                }
            }
            try
            {
                worker.lock.writeLock().lock();
                // Appended at the tail, so the chosen worker runs it after the tasks already ahead
                // of it.
                worker.queue.add(task);
            }
            finally
            {
                worker.lock.writeLock().unlock();
            }

            if( newThread )
            {
                worker = s_workers[index];
                worker.start();
            }
        }
        finally
        {
            s_lock.writeLock().unlock();
        }
    }



    /**********************************************************************************************
     * 名称 : Task
     * 功能 : 用于在异步线程中执行所需操作
     *
     *********************************************************************************************/
    @SuppressWarnings("WeakerAccess")
    public static abstract class Task
    {
        /**
         * Set only by enqueue, and used there to find and drop pending tasks with the same ID.
         */
        private int taskId;

        /**
         * Called on a worker thread with no lock held, so an implementation may itself call
         * enqueue.
         */
        public abstract void execute();
    }



    /**********************************************************************************************
     * 名称 : Job
     * 功能 : 待执行的操作
     *
     *********************************************************************************************/
    public static abstract class Job
    {
        public abstract void call();
    }


    /**********************************************************************************************
     * 名称 : WorkerThread
     * 功能 : 工作者线程
     *
     *********************************************************************************************/
    private static class WorkerThread extends PriorityThread
    {
        /**
         * Position of this worker in s_workers; the worker clears that slot itself when it
         * retires.
         */
        public int              index       = -1;
        public Queue<Task>      queue       = new LinkedList<>();
        public ReadWriteLock    lock        = new ReentrantReadWriteLock();

        public WorkerThread()
        {
            super("AsyncProcThread");
        }

        @Override
        public void run()
        {
            while( true )
            {
                Task task = null;
                // The worker's lock is released before the task runs, so enqueue can add or remove
                // tasks while one executes.
                try { lock.writeLock().lock(); task = queue.poll(); } finally { lock.writeLock().unlock(); }
                if( task == null )
                {
                    try
                    {
                        // Rechecks under the global lock, because an enqueue may have added a task
                        // after the poll. If the queue is still empty, the slot is cleared and the
                        // thread ends, and a later enqueue to this slot starts a new thread.
                        s_lock.writeLock().lock();
                        if( queue.isEmpty() )
                        {
                            s_workers[index] = null;
                            break;
                        }
                    }
                    finally
                    {
                        s_lock.writeLock().unlock();
                    }
                }
                else
                {
                    task.execute();
                }
            }
        }
    }



    /**********************************************************************************************
     * 名称 : SafeDialog
     * 功能 : 显示前检查上下文，以规避非法上下文下显示报错的问题
     *
     *********************************************************************************************/
    public static class SafeDialog extends Dialog
    {
        private WeakReference<Context>              contextRef  = null;

        public SafeDialog( Context context, int theme )
        {
            super(context,theme);
            contextRef = new WeakReference<Context>(context);
        }



        @Override
        public void show()
        {
            Context context = contextRef.get();
            // show() does nothing when the context has been collected, is the Application, or is a
            // finishing or destroyed Activity; any other context falls through to the normal show.
            if( context == null || context instanceof Application )
            {
                return;
            }
            if( context instanceof Activity )
            {
                Activity activity = (Activity)context;

                // isDestroyed exists only from API 17, so older devices check isFinishing alone.
                if( activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) )
                {
                    return;
                }
            }

            super.show();
        }
    }
}
