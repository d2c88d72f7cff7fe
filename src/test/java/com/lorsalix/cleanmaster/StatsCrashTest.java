/*
 * Checks the app's statistics and crash reporting against the local AppServer. Leaving a screen
 * stores a usage row in the local SQLite stat table. A later start's logic thread uploads the stat
 * database to the server's oss/stat folder and deletes the local rows, but keeps them when the
 * server is down. A crash on an app thread counts "App.Crash" and uploads its dump together with
 * dumps already waiting. Each dump is stored under its version code and the MD5 of its contents.
 * Local and uploaded stats are both read by summing a key's rows with plain SQLite queries.
 */
package com.lorsalix.cleanmaster;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsalix.cleanmaster.Act.about.ActAboutUs;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.cleanmaster.logic.LogicThreadController;
import com.lorsalix.cleanmaster.util.CommonUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.*;

public class StatsCrashTest extends AppTest
{
    private static final String USAGE = "UI.UsageTime.ActAboutUs";

    /** A dump left here would be sent by the next start, before the server setting is pointed at its stand-in. */
    @After
    public void removeDumps()
    {
        // listFiles gives null when the folder does not exist yet.
        File[] dumps = new File(CommonUtils.crashDumpDir).listFiles();
        for (File dump : dumps == null ? new File[0] : dumps) {
            dump.delete();
        }
    }

    /** Rows of the key in the stat table of a database file: {sum of counters, sum of rangers}. */
    private static long[] stat(File db, String key)
    {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The aggregate always yields one row, but sum is NULL when no row has the key. That tells
        // "no rows" (null) apart from rows that add up to zero.
        try (Cursor cursor = database.rawQuery("SELECT sum(stat_counter), sum(stat_ranger) FROM stat WHERE stat_key = ?", new String[] { key })) {
            cursor.moveToNext();
            return cursor.isNull(0) ? null : new long[] { cursor.getLong(0), cursor.getLong(1) };
        } finally {
            database.close();
        }
    }

    private long[] uploaded(String key)
    {
        // The "x" only serves to reach the oss/stat folder through getParentFile; each uploaded
        // database is a file in it.
        File[] files = server.objectFile("stat/x").getParentFile().listFiles();
        long[] sum = null;
        for (File file : files == null ? new File[0] : files) {
            long[] rows;
            try {
                rows = stat(file, key);
            } catch (RuntimeException stillBeingWritten) {
                continue;
            }
            if (rows != null) {
                // Adds across uploaded files: {1, 25} and {1, 30} give {2, 55}.
                sum = sum == null ? rows : new long[] { sum[0] + rows[0], sum[1] + rows[1] };
            }
        }
        return sum;
    }

    private static long[] local(String key)
    {
        return stat(new File(CommonUtils.statDbPath), key);
    }

    /** Removes the key's rows that earlier tests left in the shared local store. */
    private static void clearLocal(String key)
    {
        SQLiteDatabase database = SQLiteDatabase.openDatabase(CommonUtils.statDbPath, null, SQLiteDatabase.OPEN_READWRITE);
        database.delete("stat", "stat_key = ?", new String[] { key });
        database.close();
    }

    /** Opens and leaves a screen, waits for the logic thread to store it, then runs a later start's logic thread. */
    private void leaveScreenAndStartAgain() throws Exception
    {
        // Rows left from earlier tests would add to the sums checked below.
        clearLocal(USAGE);
        ActivityController<ActAboutUs> screen = Robolectric.buildActivity(ActAboutUs.class).setup();
        // Keeps the screen open at least 20 ms, the lower bound checked on the summed ranger.
        Thread.sleep(20);
        screen.pause();
        // Either way counts as stored: the row may already have gone up to the server.
        waitFor(() -> local(USAGE) != null || uploaded(USAGE) != null, 10000);
        PrefsManager.getInstance().setInt("App.Startup.Times", 2);
        LogicThreadController logic = new LogicThreadController();
        // The assertions follow with no wait, so they rely on the upload being over once stopLogic
        // returns.
        logic.startLogic();
        logic.stopLogic();
    }

    @Test
    public void screenUsageTimeIsUploadedAndClearedLocally() throws Exception
    {
        leaveScreenAndStartAgain();
        long[] usage = uploaded(USAGE);
        assertNotNull(usage);
        // One counter row: one visit to the screen.
        assertEquals(1, usage[0]);
        assertTrue(usage[1] >= 20);
        // Uploading deleted the local rows.
        assertNull(local(USAGE));
    }

    @Test
    public void serverDownKeepsLocalStats() throws Exception
    {
        // With the server stopped before the screen is used, every upload fails.
        server.stop();
        leaveScreenAndStartAgain();
        assertNotNull(local(USAGE));
        // Null because nothing created the oss/stat folder on the server.
        assertNull(server.objectFile("stat").listFiles());
    }

    @Test
    public void crashOnAppThreadUploadsItsDumpAndLeftOnes() throws Exception
    {
        clearLocal("App.Crash");
        // A dump already waiting before the crash, which the crash handling must send as well.
        File left = new File(CommonUtils.crashDumpDir, "v1_left.txt");
        left.getParentFile().mkdirs();
        Files.write(left.toPath(), "left from before".getBytes(StandardCharsets.UTF_8));
        // AppTest keeps the handler's System.exit from ending the test process
        Thread thread = new PriorityThread("CrashingThread") {
            @Override
            public void run() { throw new IllegalStateException("crash in test"); }
        };
        thread.start();
        // Java runs the uncaught-exception handler on the dying thread itself, so join returns
        // only after the crash handling is done.
        thread.join();
        assertTrue(local("App.Crash") != null || uploaded("App.Crash") != null);
        File[] dumps = server.objectFile("crashdump/x").getParentFile().listFiles();
        assertNotNull(dumps);
        String texts = "";
        for (File dump : dumps) {
            byte[] bytes = Files.readAllBytes(dump.toPath());
            // BigInteger with signum 1 reads the digest as unsigned; %032X gives 32 uppercase hex
            // digits, zero-padded when the digest starts with zero bytes.
            String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
            // Every uploaded dump, the waiting one included, is named v<appVersionCode>_<MD5 of
            // its bytes>.txt, whatever its name was locally.
            assertEquals("v" + CommonUtils.appVersionCode + "_" + md5 + ".txt", dump.getName());
            texts += new String(bytes, StandardCharsets.UTF_8);
        }
        // Exactly two: the new crash's dump and the waiting one.
        assertEquals(2, dumps.length);
        assertTrue(texts.contains("crash in test") && texts.contains("left from before"));
        // Both dumps leave the local folder once they are sent.
        assertEquals(0, new File(CommonUtils.crashDumpDir).list().length);
    }
}
