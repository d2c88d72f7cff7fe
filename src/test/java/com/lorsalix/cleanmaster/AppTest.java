/*
 * Sets up each Robolectric test against a local AppServer. Before every test it takes the
 * application Robolectric built and mounts external storage with fixed StatFs sizes. It then
 * starts a fresh server on a free loopback port and stores its base URL under "ServerUrl", so the
 * app's network calls reach it. After the test it stops that server and drops the default
 * uncaught-exception handler. A static SecurityManager lets every action through except a
 * System.exit that CrashHandler calls. The helpers fake the device's memory, pump the main looper
 * until background work shows a result, and gather the texts a screen shows.
 */
package com.lorsalix.cleanmaster;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.cleanmaster.common.thread.CrashHandler;
import com.lorsalix.cleanmaster.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import stubs.server.AppServer;

/**
 * Base of the app's tests: AppMain as Robolectric creates it from the manifest, external storage
 * of a known size, and the server stand-in on loopback with the server setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected static final long BLOCK = 4096;

    static
    {
        // CrashHandler ends the process on any uncaught exception, also on an app thread that
        // outlives its test: here it may not end the test process
        System.setSecurityManager(new SecurityManager()
        {
            // Allows every permission, so the exit check below is the only thing this manager
            // changes.
            @Override
            public void checkPermission(Permission permission)
            {
            }

            @Override
            public void checkExit(int status)
            {
                // Walks the exiting thread's own stack, so the exit is refused only when
                // CrashHandler is one of its callers; exits from anywhere else go ahead. The
                // SecurityException then comes out of System.exit inside CrashHandler.
                for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                    if (element.getClassName().equals(CrashHandler.class.getName())) {
                        throw new SecurityException("CrashHandler may not end the test process");
                    }
                }
            }
        });
    }

    protected AppMain   app;
    protected AppServer server;

    @Before
    public void startApp() throws Exception
    {
        app = (AppMain) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the engine's root is fixed at the first test; the screens ask this test's storage
        ShadowStatFs.registerStats(new File(CommonUtils.externalRoot), 1000, 400, 400);
        // Both paths get 1000 blocks in all, 400 free and 400 available to the app; at BLOCK bytes
        // a block that is 4,096,000 bytes in all and 1,638,400 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 400, 400);
        // A new temporary root for every test, so objects one test uploads never show up in
        // another test's server folders.
        server = new AppServer(Files.createTempDirectory("server").toFile());
        server.start(0);
        // Must come after start: baseUrl reads the port the server actually bound, which port 0
        // leaves to the system. The URL ends in "/".
        PrefsManager.getInstance().setString("ServerUrl", server.baseUrl());
    }

    @After
    public void stopApp()
    {
        // Also closes the server's database connections, so the next test's server opens its own.
        server.stop();
        // Clears whatever handler the app installed during the test, so it does not carry into the
        // next test's threads.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** A device with 4 GiB of RAM, the given bytes of it available. */
    protected void setRam(long availableBytes)
    {
        PrefsManager.getInstance().setLong("TotalRam", 4L << 20);  // kB, as the app keeps /proc/meminfo's
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = availableBytes;
        // 4L << 30 is 4,294,967,296 bytes, the same 4 GiB as the 4,194,304 kB stored above.
        info.totalMem = 4L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    // Robolectric ends the app with onTerminate after each test.

    /** Runs the main looper until the condition holds, letting background threads work. */
    protected static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs whatever background threads posted to the main thread before the condition is
            // checked.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that holds right at the deadline still
            // passes. The wait can overrun the timeout by one round.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Gives background threads 20 ms of real time to progress between rounds.
            Thread.sleep(20);
        }
    }

    /** The texts of the visible TextViews under a view, depth first. */
    protected static List<String> visibleTexts(View view)
    {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        // A GONE or INVISIBLE view cuts off its whole subtree, since children of a hidden parent
        // are not shown either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses count too. Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
