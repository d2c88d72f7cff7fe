/*
 * Collects named counters, buffers them in memory and stores them in an SQLite file, in rows keyed
 * by hour bucket, device number, key and instance. It then ships the whole table as a separate
 * SQLite file. record calls queue nodes in pendingNodes under pendingLock. flushPending drains
 * that queue into the sorted mergedNodes set and then adds each node onto its database row, both
 * under dbLock. compactAndUpload flushes, copies every row into a temporary file, uploads it and
 * clears the table after success. open must succeed before flushing or uploading does anything,
 * and close uploads leftovers before releasing the database.
 */
package com.lorsalix.cleanmaster.stat;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateUtils;
import android.util.Log;

import com.lorsalix.cleanmaster.util.CommonUtils;

import java.io.File;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Description：统计信息存储
 */
@SuppressWarnings("unchecked")
public class StatStore {

    /**
     * One recorded statistic. timestamp holds the raw millisecond time of recording; it is
     * rounded to the hour only when written to the database.
     */
    private class StatNode implements Comparable {
        public long timestamp;
        public int deviceNo;
        public String statKey;
        public String instanceKey;
        public long counter;
        public long ranger;

        public StatNode(long a_timestamp, int a_deviceNo, String a_statKey, String a_instanceKey,
                        long a_counter, long a_ranger ) {
            timestamp = a_timestamp;
            deviceNo = a_deviceNo;
            statKey = a_statKey;
            instanceKey = a_instanceKey;
            counter = a_counter;
            ranger = a_ranger;
        }

        /**
         * Orders by raw timestamp, then deviceNo, then statKey, then instanceKey, returning -1, 0
         * or 1; e.g. equal time and device with statKey "a" against "b" leaves result at -1. A
         * result of 0 needs all four fields equal, including the same millisecond.
         */
        @Override
        public int compareTo(Object a_object) {
            // Any other type, including null because it fails instanceof, throws
            // ClassCastException.
            if ( !(a_object instanceof StatNode) ) {
                throw new ClassCastException("Can't convert object to Stat.Node when compareTo");
            }
            int result = -1;
            StatNode object = (StatNode)a_object;
            if ( timestamp >= object.timestamp ) {
                if ( timestamp <= object.timestamp ) {
                    if ( deviceNo >= object.deviceNo ) {
                        if ( deviceNo <= object.deviceNo ) {
                            int compareValue = statKey.compareTo(object.statKey);
                            if ( compareValue >= 0 ) {
                                if ( compareValue <= 0 ) {
                                    compareValue = instanceKey.compareTo(object.instanceKey);
                                    if ( compareValue >= 0 ) {
                                        result = compareValue <= 0 ? 0 : 1;
                                    }
                                } else  {
                                    result = 1;
                                }
                            }
                        } else {
                            result = 1;
                        }
                    }
                } else {
                    result = 1;
                }
            }
            return result;
        }
    }

    /**
     * Callback fired by addNode after each accepted record is queued, outside pendingLock and
     * before any size-triggered flush.
     */
    public abstract static class StatListener {
        public abstract void onRecordAdded(StatStore a_store, int a_deviceNo, String a_statKey,
                                           String a_instanceKey, long a_counter, long a_ranger);
    }

    /**
     * Set only by a successful open() and cleared by close(); flushPending and compactAndUpload do
     * nothing while it is false.
     */
    private boolean opened;  //文件打开状状态

    private String filePath; //文件路径
    private StatListener listener;

    private SQLiteDatabase database;

    /**
     * Width of a time bucket: the database merges every record whose timestamp falls in the same
     * clock hour into one row.
     */
    private long bucketMillis = DateUtils.HOUR_IN_MILLIS;
    /**
     * flushPending, compactAndUpload and close take its write lock while touching database, the
     * statements and mergedNodes; open() sets them up without it.
     */
    private ReadWriteLock dbLock = new ReentrantReadWriteLock();
    private SQLiteStatement insertStatement;
    private SQLiteStatement updateStatement;
    /**
     * Nodes already taken from the queue but not yet written; kept sorted by compareTo so floor()
     * can find an equal node to add into.
     */
    private TreeSet<StatNode> mergedNodes = new TreeSet<>();

    /**
     * Queue length at which addNode flushes on the calling thread; shared by all instances since
     * it is static.
     */
    private static int maxPendingCount = 1000;

    /**
     * Guards pendingNodes, which addNode fills from any thread and flushPending drains.
     */
    private ReadWriteLock pendingLock = new ReentrantReadWriteLock();
    private Queue<StatNode> pendingNodes = new LinkedList<>();

    //临时文件
    private ReadWriteLock tempFileLock = new ReentrantReadWriteLock();

    /**
     * Reused by formatBucket, which runs only inside flushPending while dbLock's write lock is
     * held.
     */
    private Date dateCache = new Date();
    SimpleDateFormat timeFormat = new SimpleDateFormat("yy-MM-dd_HH:mm:ss_SSS");


    /**
     * Only stores the path; the database is not touched until open().
     */
    public StatStore(String a_filePath) {
        if ( a_filePath == null || a_filePath.isEmpty() ) {
            throw  new InvalidParameterException("The file name is null or empty when Stat.constructor.");
        }
        filePath = a_filePath;
    }

    private String formatBucket(long a_timestamp) {
        // Truncates to a whole multiple of bucketMillis; e.g. 5,430,000 ms (1 h 30 min 30 s after
        // the epoch) becomes 3,600,000 before formatting, so every record of that hour yields the
        // same string.
        a_timestamp = (a_timestamp / bucketMillis) * bucketMillis;
        dateCache.setTime(a_timestamp);
        return timeFormat.format(dateCache);
    }

    private void addNode(String a_key, String a_instanceKey, long a_count, long a_ranger) {

        // With CommonUtils.reportingEnabled false the record is dropped before validation and
        // before any listener call.
        if (!CommonUtils.reportingEnabled) {
            return;
        }
        // Empty instance keys are allowed, unlike empty names; record overloads without an
        // instance pass an empty string.
        if (a_key == null || a_key.isEmpty()) {
            throw new InvalidParameterException("The Key is null or empty when Stat.addNodeToCache.");
        }
        if (a_instanceKey == null) {
            throw new InvalidParameterException("The InstanceKey is null or empty when Stat.addNodeToCache.");
        }


        boolean flush = false;
        try {
            pendingLock.writeLock().lock();

            long time = System.currentTimeMillis();
            // The current CommonUtils.distributeChannel value is stored as the device number.
            StatNode node = new StatNode(time, CommonUtils.distributeChannel, a_key, a_instanceKey, a_count, a_ranger);
            pendingNodes.add(node);

            // The call that brings the queue to 1000 nodes triggers a flush, which runs after the
            // lock is released so flushPending can take pendingLock itself.
            if (pendingNodes.size() >= maxPendingCount) {
                flush = true;
            }
        } finally {
            pendingLock.writeLock().unlock();
        }

        // Runs on the recording thread with the same values that were queued, before any triggered
        // flush.
        if (listener != null) {
            listener.onRecordAdded(this, CommonUtils.distributeChannel, a_key, a_instanceKey, a_count, a_ranger);
        }
        if (flush) {
            flushPending();
        }
    }


    //------------------------------------------------------------------------------------------
    //
    //  Listener
    //
    public void setListener(StatListener a_listener) {
        listener = a_listener;
    }

    //------------------------------------------------------------------------------------------
    //
    //  Record
    //
    public void record(String a_name) {
        // Counts one occurrence with an empty instance and ranger 0.
        record(a_name, "", 1);
    }

    public void record(String a_name, long a_count) {
        // The value goes to ranger while counter is 1, so rows sum both the number of calls and
        // their values; e.g. logTiming("x", 250) then logTiming("x", 150) in one hour store
        // counter 2, ranger 400.
        record(a_name, "", 1, a_count);
    }

    public void record(String a_name, String a_instance) {
        record(a_name, a_instance, 1);
    }

    public void record(String a_name, String a_instance, long a_counter) {
        addNode(a_name, a_instance, a_counter, 0);
    }

    public void record(String a_name, String a_instance, long a_counter, long ranger) {
        addNode(a_name, a_instance, a_counter, ranger);
    }

    /**
     * logEvent, trackEvent, track, onEvent and recordEvent all count one occurrence of the name
     * exactly like record(a_name).
     */
    public void logEvent(String a_name) {
        record(a_name);
    }

    public void trackEvent(String a_name) {
        record(a_name);
    }

    public void track(String a_name) {
        record(a_name);
    }

    public void onEvent(String a_name) {
        record(a_name);
    }

    public void recordEvent(String a_name) {
        record(a_name);
    }

    public void logValue(String a_name, long a_value) {
        record(a_name, a_value);
    }

    public void logTiming(String a_name, long a_time) {
        record(a_name, a_time);
    }

    //------------------------------------------------------------------------------------------
    //
    //  Open/ReOpen/Close
    //
    public boolean open() {
        // Returns false when already open or when the file cannot be opened or replaced; later
        // setup failures are only logged.
        boolean result = true;

        if (opened) {
            result = false;
            return result;
        }

        try { // try to open database file
            database = SQLiteDatabase.openOrCreateDatabase(getFilePath(), null);
            if (!database.isOpen()) {
                result = false;
                return result;
            }
        } catch (Exception a_e) {
            result = false;
            return result;
        }


        boolean currentSchema = true;
        Cursor cursor = null;
        try { // check file old version or not
            // Reads the CREATE statement stored for table stat; a file without that table yields
            // no row, keeps currentSchema true and gets the table created below.
            cursor = database.rawQuery("SELECT sql from sqlite_master WHERE name = 'stat';", null);
            while (cursor.moveToNext()) {
                // A stat table lacking the stat_dno column is treated as an older layout.
                if (!cursor.getString(0).contains("stat_dno")) {
                    currentSchema = false;
                }
                break;
            }
            cursor.close();
        } catch (Exception a_e) {
            if (cursor != null) {
                cursor.close();
            }
            currentSchema = false;
        }


        // An older layout is discarded rather than migrated: the file is closed, deleted and
        // reopened empty, losing its rows.
        if (!currentSchema) {
            try {
                database.close();
            } catch (Exception a_e) {
                result = false;
                return result;
            }

            File file = new File(getFilePath());
            // If deletion fails, the closed database stays in the field and opened stays false.
            if (!file.delete()) {
                result = false;
                return result;
            }

            try {
                database = SQLiteDatabase.openOrCreateDatabase(getFilePath(), null);
                if (!database.isOpen()) {
                    result = false;
                    return result;
                }
            } catch (Exception a_e) {
                result = false;
                return result;
            }
        }

        try { // build sql env
            database.execSQL("PRAGMA synchronous = NORMAL;");
            database.execSQL("PRAGMA page_size = 1024;");
            database.execSQL("PRAGMA cache_size = 10000;");
            // stat_time holds the formatBucket string; the primary key allows one row per bucket,
            // device, key and instance, which flushPending relies on when it updates instead of
            // inserting.
            database.execSQL("CREATE TABLE IF NOT EXISTS stat(" +
                    "stat_time VARCHAR(22) NOT NULL," +
                    "stat_dno INT(32)," +
                    "stat_key VARCHAR(128) NOT NULL," +
                    "stat_instance_key VARCHAR(128) NOT NULL," +
                    "stat_counter INT(64)," +
                    "stat_ranger INT(64)," +
                    "PRIMARY KEY (stat_time,stat_dno,stat_key,stat_instance_key)" +
                    ");");
            database.execSQL("CREATE INDEX IF NOT EXISTS union_index " +
                    "ON stat(stat_time,stat_dno,stat_key,stat_instance_key);");
        } catch (Exception a_e) {
            Log.e("Stat.Exception", "Prepare database cause exception.");
        }

        // Prepared once and reused by flushPending with bound parameters; if compiling fails they
        // stay null and open() still reports success.
        try { // compile statement
            insertStatement = database.compileStatement("INSERT INTO stat(" +
                    "stat_time,stat_dno,stat_key,stat_instance_key,stat_counter,stat_ranger) " +
                    "VALUES(?,?,?,?,?,?);");
            updateStatement = database.compileStatement("UPDATE stat SET " +
                    "stat_counter=?,stat_ranger=? " +
                    "WHERE stat_time=? AND stat_dno=? AND stat_key=? AND stat_instance_key=?;"
            );
        } catch (Exception a_e) {
            Log.e("Stat.Exception", "Create statement cause exception.");
        }

        opened = true;
        return result;
    }

    public boolean close() {
        boolean result = true;

        // Closing a store that is not open returns false and changes nothing.
        if (!opened) {
            result = false;
            return result;
        }

        boolean needFlush = false;

        try {
            pendingLock.readLock().lock();
            if (!pendingNodes.isEmpty()) {
                needFlush = true;
            }
        } finally {
            pendingLock.readLock().unlock();
        }

        try {
            dbLock.readLock().lock();
            if (!mergedNodes.isEmpty()) {
                needFlush = true;
            }
        } finally {
            dbLock.readLock().unlock();
        }

        // Leftover queued or merged nodes trigger a full compactAndUpload, not only a flush, so
        // closing ships and clears the table when reporting is on.
        if (needFlush) {
            compactAndUpload();
        }

        // Under dbLock, so a flush on another thread finishes first or finds the database gone.
        dbLock.writeLock().lock();
        if (insertStatement != null) {
            try {
                insertStatement.close();
            } catch (Exception a_e) {
                Log.e("Stat.Exception", "Can't close insert statement when Stat.release.");
            }
            insertStatement = null;
        }
        if (updateStatement != null) {
            try {
                updateStatement.close();
            } catch (Exception a_e) {
                Log.e("Stat.Exception", "Can't close update statement when Stat.release.");
            }
            updateStatement = null;
        }
        if (database != null) {
            try {
                database.close();
            } catch (Exception a_e) {
                Log.e("Stat.Exception", "Can't close the database when Stat.release.");
            }
            database = null;
        }
        dbLock.writeLock().unlock();
        // Set after the lock is released; insertStatement, updateStatement and database are all
        // null from here, so a later open() starts fresh.
        opened = false;
        return result;
    }

    public boolean isOpen() {
        return opened;
    }

    public String getFilePath() {
        return filePath;
    }

    //------------------------------------------------------------------------------------------
    //
    //  Compact/Upload
    //

    public boolean compactAndUpload() {
        // Records whether the upload succeeded; it gates the DELETE below.
        boolean result = false;

        if (!isOpen()) {
            return result;
        }

        // Pending records are written first so the copy includes them; a failed flush ends the
        // call with false.
        if (!flushPending()) {
            return result;
        }

        // With reportingEnabled false nothing is uploaded and the call reports success.
        if (!CommonUtils.reportingEnabled) {
            result = true;
            return result;
        }

        // The snapshot lives next to the stat file, under the same name plus ".temp".
        String tmpDatabasePath = filePath + ".temp";

        try {
            // A temp file left from an earlier call is removed first; failure to delete is only
            // logged and the copy proceeds into it.
            tempFileLock.writeLock().lock();
            File tmpDatabaseFile = new File(tmpDatabasePath);
            if (tmpDatabaseFile.exists() && !tmpDatabaseFile.delete()) {
                Log.e("Stat.Exception", "Can't delete old temp database file.");
            }
        } finally {
            tempFileLock.writeLock().unlock();
        }

        try {
            dbLock.writeLock().lock();
            // close() may have released the database while this thread waited for the lock.
            if (database == null) {
                return result;
            }
            SQLiteDatabase tmpDB = SQLiteDatabase.openOrCreateDatabase(tmpDatabasePath, null);
            if (!tmpDB.isOpen()) {
                return result;
            }

            SQLiteStatement tmpInsertStatement = null;
            boolean hasData = false;

            try {
                // The copy has no primary key or index; it is a plain dump of the rows for upload.
                tmpDB.execSQL("CREATE TABLE IF NOT EXISTS stat(" +
                        "stat_time VARCHAR(22) NOT NULL," +
                        "stat_dno INT(32)," +
                        "stat_key VARCHAR(128) NOT NULL," +
                        "stat_instance_key VARCHAR(128) NOT NULL," +
                        "stat_counter INT(64)," +
                        "stat_ranger INT(64)" +
                        ");");
                tmpInsertStatement = tmpDB.compileStatement("INSERT INTO stat(" +
                        "stat_time,stat_dno,stat_key,stat_instance_key,stat_counter,stat_ranger) " +
                        "VALUES(?,?,?,?,?,?);");

                boolean currentSchema = false;
                Cursor cursor = null;
                try { // check file old version or not
                    cursor = database.rawQuery("SELECT sql from sqlite_master WHERE name = 'stat';", null);
                    // Only the first row is checked; a missing stat table also counts as an old
                    // layout here.
                    if (cursor.moveToNext() && cursor.getString(0).contains("stat_dno")) {
                        currentSchema = true;
                    }
                    cursor.close();
                } catch (Exception a_e) {
                    currentSchema = false;
                }

                if (currentSchema) {
                    // Columns are read by position, in the order of the CREATE TABLE: time, device
                    // number, key, instance, counter, ranger.
                    cursor = database.rawQuery("SELECT * FROM stat;", null);
                    try {
                        // One transaction for all inserts makes the whole copy a single commit.
                        tmpDB.beginTransaction();
                        while (cursor.moveToNext()) {
                            String time = cursor.getString(0);
                            String dno = cursor.getString(1);
                            String key = cursor.getString(2);
                            String instance = cursor.getString(3);
                            tmpInsertStatement.bindString(1, time == null ? "" : time);
                            tmpInsertStatement.bindString(2, dno == null ? "" : dno);
                            tmpInsertStatement.bindString(3, key == null ? "" : key);
                            tmpInsertStatement.bindString(4, instance == null ? "" : instance);
                            tmpInsertStatement.bindLong(5, cursor.getLong(4));
                            tmpInsertStatement.bindLong(6, cursor.getLong(5));
                            long rowId = tmpInsertStatement.executeInsert();
                            if (rowId == -1) {
                                Log.e("Stat.Exception", "Can't insert data to temp database.");
                            }
                            // hasData becomes true on the first row read, even when that row's
                            // insert failed with -1.
                            hasData = true;
                        }
                        cursor.close();
                        tmpDB.setTransactionSuccessful();
                    } finally {
                        tmpDB.endTransaction();
                    }
                } else {
                    // an outdated stat file is recreated instead of uploaded
                    try {
                        database.close();
                        File dbFile = new File(getFilePath());
                        if (!dbFile.delete()) {
                            return result;
                        }
                        database = SQLiteDatabase.openOrCreateDatabase(getFilePath(), null);
                        if (!database.isOpen()) {
                            return result;
                        }
                    } catch (Exception a_e) {
                        return result;
                    }
                }
                // VACUUM rebuilds the temp file compactly before it is uploaded.
                tmpDB.execSQL("VACUUM;");
                if (tmpInsertStatement != null) {
                    tmpInsertStatement.close();
                }
            } finally {
                tmpDB.close();
            }
            // An empty table uploads nothing and leaves result false, so the DELETE below is
            // skipped.
            if (hasData) {
                try {
                    // A fresh random UUID gives each uploaded snapshot its own remote name.
                    String key = "stat/" + UUID.randomUUID().toString() + ".sqlite";
                    // Any exception from the upload is logged and leaves result false.
                    CommonUtils.uploadFileToUrl(key, true, tmpDatabasePath, null);
                    result = true;
                } catch (Exception a_e) {
                    Log.e("Stat.Exception", "Upload stat database failed!");
                }
            }
            // local rows are only cleared after a successful upload
            if (result) {
                database.execSQL("DELETE FROM stat;");
            }
        } finally {
            // The temp file is removed on every exit from the locked section, including early
            // returns.
            File tmpDatabaseFile = new File(tmpDatabasePath);
            if (tmpDatabaseFile.exists() && !tmpDatabaseFile.delete()) {
                Log.e("Stat.Exception", "Can't delete temp database after upload to OSS.");
            }
            dbLock.writeLock().unlock();
        }
        return true;
    }

    public boolean flushPending() {
        // Moves queued nodes into the database, adding to the row of the same hour bucket when one
        // exists. Returns false only when not open. With reportingEnabled false it returns true
        // and writes nothing.
        boolean result = false;
        if (!isOpen()) {
            return result;
        }

        if (!CommonUtils.reportingEnabled) {
            result = true;
            return result;
        }

        // Moving the queue into a local list keeps pendingLock held only briefly, so addNode is
        // not blocked during database writes.
        LinkedList<StatNode> tmpPendingNodes = new LinkedList<>();
        try {
            pendingLock.writeLock().lock();
            tmpPendingNodes.addAll(pendingNodes);
            pendingNodes.clear();
        } finally {
            pendingLock.writeLock().unlock();
        }

        if (tmpPendingNodes.isEmpty()) {
            result = true;
            return result;
        }

        try {
            dbLock.writeLock().lock();
            Iterator<StatNode> pendingNodesIterator = tmpPendingNodes.iterator();
            while (pendingNodesIterator.hasNext()) {
                StatNode node = pendingNodesIterator.next();
                // floor returns the greatest node not above this one; compareTo 0 means same
                // millisecond, device, key and instance, so the counts are added into it instead
                // of being dropped by TreeSet.add as a duplicate.
                StatNode searchedNode = mergedNodes.floor(node);
                if (searchedNode != null && searchedNode.compareTo(node) == 0) {
                    searchedNode.counter += node.counter;
                    searchedNode.ranger += node.ranger;
                } else {
                    mergedNodes.add(node);
                }
            }
            tmpPendingNodes.clear();
        } finally {
            dbLock.writeLock().unlock();
        }

        try {
            dbLock.writeLock().lock();
            // When close() has already released the database, false is returned and the merged
            // nodes stay in memory.
            if (database == null) {
                return result;
            }
            // Every row write of this flush runs in one transaction, so an exception rolls all of
            // them back and leaves mergedNodes uncleared for the next flush.
            database.beginTransaction();
            try {
                Iterator<StatNode> mergedNodesIterator = mergedNodes.iterator();
                while (mergedNodesIterator.hasNext()) {
                    StatNode node = mergedNodesIterator.next();

                    String[] whereArgs = {formatBucket(node.timestamp),
                            Integer.toString(node.deviceNo),
                            node.statKey,
                            node.instanceKey
                    };
                    // Rows match by the hour string, so nodes from different milliseconds of the
                    // same hour meet here even though they stayed separate in mergedNodes.
                    Cursor cursor = database.rawQuery("SELECT * FROM stat " +
                            "WHERE stat_time = ? AND stat_dno = ? AND stat_key = ? AND " +
                            "stat_instance_key = ?;", whereArgs);

                    try {
                        if (cursor.moveToNext()) {
                            String timeBucket = whereArgs[0];
                            String deviceNo = Integer.toString(node.deviceNo);
                            String statKey = node.statKey;
                            String instanceKey = node.instanceKey;
                            // Columns 4 and 5 of SELECT * are stat_counter and stat_ranger; e.g. a
                            // stored counter of 5 plus a node counter of 2 writes 7.
                            updateStatement.bindLong(1, node.counter + cursor.getLong(4));
                            updateStatement.bindLong(2, node.ranger + cursor.getLong(5));
                            updateStatement.bindString(3, timeBucket != null ? timeBucket : "");
                            updateStatement.bindString(4, deviceNo != null ? deviceNo : "");
                            updateStatement.bindString(5, statKey != null ? statKey : "");
                            updateStatement.bindString(6, instanceKey != null ? instanceKey : "");
                            updateStatement.executeUpdateDelete();
                        } else {
                            // No row exists yet for this bucket, so one is inserted; a later node
                            // of the same hour in this loop then finds it and takes the update
                            // branch.
                            String timeBucket = whereArgs[0];
                            String deviceNo = Integer.toString(node.deviceNo);
                            String statKey = node.statKey;
                            String instanceKey = node.instanceKey;
                            insertStatement.bindString(1, timeBucket != null ? timeBucket : "");
                            insertStatement.bindString(2, deviceNo != null ? deviceNo : "");
                            insertStatement.bindString(3, statKey != null ? statKey : "");
                            insertStatement.bindString(4, instanceKey != null ? instanceKey : "");
                            insertStatement.bindLong(5, node.counter);
                            insertStatement.bindLong(6, node.ranger);
                            insertStatement.executeInsert();
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                mergedNodes.clear();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            dbLock.writeLock().unlock();
        }
        result = true;

        return result;
    }
}
