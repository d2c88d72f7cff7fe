/*
 * Checks the app's start path in Robolectric from the launcher intent. On a first run the splash
 * passes to the guide, and entering from the guide opens the main screen. A StartActivity extra
 * stacks the named screen on top of the main screen. launch and enterFromGuide are package-level
 * so Launch drives the same steps.
 */
package com.lorsalix.cleanmaster;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorsalix.cleanmaster.Act.ActMain;
import com.lorsalix.cleanmaster.Act.junkClean.ActJunkClean;
import com.lorsalix.cleanmaster.Act.loading.ActGuidePager;
import com.lorsalix.cleanmaster.Act.loading.ActLoading;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest
{
    /** Launches the app from its launcher intent and returns the splash after its timer. */
    static Activity launch(Intent extra)
    {
        // The manifest's launcher intent for the package, so the first screen is the one the
        // manifest names.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lorsalix.ucc");
        if (extra != null) {
            // Only the extras of the given intent are copied; its action and component are
            // ignored.
            launcher.putExtras(extra);
        }
        Activity loading = Robolectric.buildActivity(ActLoading.class, launcher).setup().get();
        // Moves the main looper clock on by one second so the splash's delayed start has run; a
        // longer delay would leave callers no started intent to read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return loading;
    }

    /** Swipes the guide page by page to its end and presses the enter button, as a user would. */
    static void enterFromGuide(Activity guide)
    {
        View pager = guide.findViewById(R.id.rootLayout);
        // One swipe per page after the first: with 3 pages the loop swipes twice.
        for (int page = 1; page < ((android.view.ViewGroup) pager).getChildCount(); page++) {
            long t = SystemClock.uptimeMillis();
            float w = pager.getWidth();
            // A drag from 90% to 5% of the pager's width at y = 100 over 100 ms moves right to
            // left, which turns to the next page.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 100, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.5f, 100, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w * 0.05f, 100, 0));
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.05f, 100, 0));
            // Lets the page scroll settle before the next swipe starts.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        View enter = guide.findViewById(R.id.jumpToMainAct);
        // The enter button only shows once the last page is reached; the test below checks that it
        // starts GONE.
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();
    }

    @Test
    public void firstRunLandsOnGuideAndEnteringOpensMain()
    {
        // AppMain ran whole: its folder, the first start counted, a device id kept, the engine started
        assertTrue(new File(CommonUtils.appDir).isDirectory());
        assertEquals(1, PrefsManager.getInstance().getInt("App.Startup.Times", 0));
        assertNotNull(CommonUtils.loadDeviceId());
        assertTrue(app.getTracker().isInitialized() && app.getTracker().isStarted());

        // No extra, and the first-run flag is unset, so the splash goes to the guide.
        Intent next = shadowOf(launch(null)).getNextStartedActivity();
        assertEquals(ActGuidePager.class.getName(), next.getComponent().getClassName());

        Activity guide = Robolectric.buildActivity(ActGuidePager.class, next).setup().get();
        assertEquals(View.GONE, guide.findViewById(R.id.jumpToMainAct).getVisibility());
        enterFromGuide(guide);
        // Entering clears the first-run flag, which is why the next launch goes straight to the
        // main screen.
        assertFalse(PrefsManager.getInstance().getBoolean("FirstRunApp", true));
        assertEquals(ActMain.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // a later start opens the main screen directly
        assertEquals(ActMain.class.getName(), shadowOf(launch(null)).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startActivityExtraOpensItsScreenOnTop()
    {
        // Marks the first run as done, so the splash skips the guide.
        PrefsManager.getInstance().setBoolean("FirstRunApp", false);
        Intent extra = new Intent().putExtra("StartActivity", "ActClean");
        Activity loading = launch(extra);
        // the newest first: the junk clean screen on top of the main screen
        assertEquals(ActJunkClean.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        // Popped second, so it was started first, under the junk clean screen. The null after it
        // shows exactly two screens were started.
        assertEquals(ActMain.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(loading).getNextStartedActivity());
        assertTrue(loading.isFinishing());
    }
}
