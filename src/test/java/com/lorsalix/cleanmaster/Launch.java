/*
 * Walks the app's start path and prints every screen it reaches: splash, guide, main screen, then
 * the screen named by the StartActivity system property if one was given. Each screen is built
 * from the intent its predecessor started, with that intent's extras.
 */
package com.lorsalix.cleanmaster;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the app in Robolectric as Android would, from the launcher
 * intent, with the server stand-in on loopback, and prints each screen it reaches with its visible
 * texts. -DStartActivity=ActClean|ActUninstall|ActDeviceInfo|ActMoreFunction opens that screen on top.
 * Left out of the normal test run.
 */
public class Launch extends AppTest
{
    @Test
    public void start() throws Exception
    {
        // a device with 4 GiB of RAM, 1 GiB of it available
        setRam(1L << 30);
        String name = System.getProperty("StartActivity", "");
        Activity loading = StartTest.launch(name.isEmpty() ? null : new Intent().putExtra("StartActivity", name));
        print(loading);
        // Started intents come back newest first, so the screen named on top must be taken before
        // the guide under it.
        Intent top = name.isEmpty() ? null : shadowOf(loading).getNextStartedActivity();
        // A first run is assumed here: the splash started the guide, and enterFromGuide below
        // needs it.
        Activity guide = show(shadowOf(loading).getNextStartedActivity());
        StartTest.enterFromGuide(guide);
        show(shadowOf(guide).getNextStartedActivity());
        if (top != null) {
            show(top);
        }
    }

    private Activity show(Intent intent) throws Exception
    {
        // Builds whatever class the intent names and passes the intent itself, so its extras reach
        // the screen. setup takes it through create, start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // let the screen's own threads and timers run for a few seconds
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of 100 ms of looper time, each followed by 100 ms of real time: about
            // 3 s of both.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        print(activity);
        return activity;
    }

    private static void print(Activity activity)
    {
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            // Flattens line breaks so each text prints on one line.
            System.out.println("   " + text.replace('\n', ' '));
        }
    }
}
