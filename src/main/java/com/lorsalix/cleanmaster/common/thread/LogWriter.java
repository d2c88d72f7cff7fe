/*
 * Queues log entries and, when flush is called, writes them to one UTF-8 text file in the log
 * directory. The file is created by the first flush that has entries, stays open, and later
 * flushes append to it. flush holds queueLock only to test and drain the queue and fileLock only
 * to open the file, so threads adding entries aren't blocked while lines are written. getInstance
 * lazily creates one shared instance.
 */
package com.lorsalix.cleanmaster.common.thread;

import android.util.Log;

import com.lorsalix.cleanmaster.util.CommonUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LogWriter
{
    /**
     * file and buffer are set together on the first non-empty flush. If opening fails, buffer
     * stays null and every drained batch is discarded without being written.
     */
    private FileOutputStream    file;
    private BufferedOutputStream    buffer;

    /**
     * One queued line. timestamp is in milliseconds since the epoch and is formatted into the line
     * prefix.
     */
    private class LogEntry
    {
        public long     timestamp;
        public String   tag;
        public String   message;
    }

    public  static  LogWriter           instance    =   null;
    public  static  LogWriter getInstance()
    {
        if( instance == null ) {
            instance = new LogWriter();
        }
        return instance;
    }

    private         Lock                queueLock   =   new ReentrantLock();
    /**
     * Read and changed only while queueLock is held.
     */
    private         Queue<LogEntry>     pending     =   new LinkedList<LogEntry>();

    private         Lock                fileLock    =   new ReentrantLock();

    /**
     * The same pattern names the file and prefixes every line: a two-digit year down to
     * milliseconds.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd_HH:mm:ss_SSS");

    public void flush()
    {
        // 使用此方案可以尽可能保证能最后能flush，而不会阻塞来自任务线程的写入
        //  * 调用者一定不能在queueLock和fileLock中嵌入任何其他锁的获取！否则可能有死锁

        boolean empty = false;

        try {
            queueLock.lock();
            // Checking emptiness first means a flush with nothing queued never creates the log
            // file.
            empty = pending.isEmpty();
        } finally {
            queueLock.unlock();
        }

        if (empty) {
            return;

        } else {

            try {
                fileLock.lock();
                // The file name comes from the time of the first flush that has entries, not from
                // the first entry's timestamp.
                if (file == null) {
                    long timestamp = System.currentTimeMillis();
                    Date date = new Date(timestamp);
                    String fileName = dateFormat.format(date);
                    fileName = CommonUtils.logDir + fileName + ".txt";

                    File dir = new File(CommonUtils.logDir);
                    if (!dir.exists() && !dir.mkdirs()) {
                        Log.e("LogEx.Exception", "Can't create log directory.");
                    }

                    try {
                        file = new FileOutputStream(fileName);
                        buffer = new BufferedOutputStream(file, 100 * 1024);

                        // The UTF-8 byte order mark is written once, at the start of the file,
                        // matching the UTF-8 encoding of the lines.
                        byte utf8Bom[] = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
                        buffer.write(utf8Bom);
                    } catch (Exception e) {
                        Log.e("LogEx.Exception", "Can create log file.");
                    }
                }
            } finally {
                fileLock.unlock();
            }

            // Copying and clearing under one hold of queueLock writes each entry exactly once.
            // Entries queued after the emptiness check are included, and those queued during the
            // write wait for the next flush.
            Queue<LogEntry> toFlush = new LinkedList<LogEntry>();
            try {
                queueLock.lock();
                toFlush.addAll(this.pending);
                this.pending.clear();
            } finally {
                queueLock.unlock();
            }

            try {
                if (buffer != null) {
                    Date date = new Date();
                    for (LogEntry entry : toFlush) {
                        date.setTime(entry.timestamp);
                        String s = dateFormat.format(date);
                        // Line layout: formatted timestamp, space, tag, space, message, then CRLF.
                        s += " " + entry.tag + " " + entry.message + "\r\n";

                        byte[] result = (s).getBytes("UTF-8");
                        buffer.write(result);
                    }
                }
            } catch (Exception e) {
                // An exception stops the rest of this batch, and those entries are already gone
                // from the queue.
                Log.e("LogEx.Exception", "Can't write node to stream.");
            }

            try {
                if (buffer != null) {
                    // The buffer is flushed before the underlying stream so its contents, up to
                    // 100 KiB, reach the file first.
                    buffer.flush();
                }
                if (file != null) {
                    file.flush();
                }
            } catch (Exception e) {
                Log.e("LogEx.Exception", "Output stream flush failed!");
            }
        }
    }
}
