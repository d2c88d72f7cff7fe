/*
 * Robolectric tests for the main screen, driven through its views, keys and touch events. The
 * tests check that the three rings show storage, RAM and temperature and refresh while shown; that
 * tapping a ring stops other processes; that rows, rings and drawer items start their screens; and
 * the update check, tip text, red dot, back handling and menu icon. Each test seeds device
 * figures, stored preferences or served files before launch() and reads the outcome afterwards.
 * Every test that opens the screen calls launch() first, and leave() closes the activity after
 * each test.
 */
package com.lorsalix.cleanmaster.Act;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.Act.about.ActAboutUs;
import com.lorsalix.cleanmaster.Act.junkClean.ActHistoricalOccupancy;
import com.lorsalix.cleanmaster.Act.junkClean.ActJunkClean;
import com.lorsalix.cleanmaster.Act.settings.ActSettings;
import com.lorsalix.cleanmaster.AppTest;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfo;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.UISlideMenuLayout;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIToggleMenuView;
import com.lorsalix.cleanmaster.appmgr.AppMgr;
import com.lorsalix.cleanmaster.param.BaseParam;
import com.lorsalix.cleanmaster.param.CleanParam;
import com.lorsalix.cleanmaster.result.BaseResult;
import com.lorsalix.cleanmaster.result.ScanResult;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.cleanmaster.util.FileSystem;
import com.lorsalix.cleanmaster.util.ScanCallback;
import com.lorsalix.cleanmaster.util.garbage.AppGarbage;
import com.lorsalix.cleanmaster.util.garbage.GarbageFile;
import com.lorsalix.cleanmaster.util.garbage.GarbageGroup;
import com.lorsalix.ucc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.app.ActivityManager.RunningAppProcessInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ActMainTest extends AppTest
{
    /**
     * One day in milliseconds, used to date LastCleanTime and LastUseTime back by whole days.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Kept so that leave() can drive the activity through pause, stop and destroy after each test.
     */
    private ActivityController<ActMain> screen;
    private ActMain act;

    /** Storage (AppTest) 1000 blocks with 400 free (60% used), RAM 4 GiB with 1 GiB available (75% used). */
    @Before
    public void device()
    {
        // Available RAM is 1 GiB, which against the 4 GiB total gives the 75% and 3.00GB the RAM
        // ring is expected to show.
        setRam(1L << 30);
    }

    /** Leaving the screen stops its ring refresh thread. */
    @After
    public void leave()
    {
        // Null when a test failed before launch() built the activity, so there is nothing to
        // close.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    private void launch() throws Exception
    {
        // setup() runs the activity through create, start, resume and visible.
        screen = Robolectric.buildActivity(ActMain.class).setup();
        act = screen.get();
        // The small ring is looked up only once its view exists, so the ring tests do not read an
        // unfinished layout; this gives up after 10 s.
        waitFor(() -> act.findViewById(R.id.progressSmall) != null, 10000);
    }

    /** Lets animations (rings 1.5 s, drawer) run to their end on the main looper's clock. */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private List<String> ring(int id)
    {
        // Returns the visible texts inside one ring, in view order: percent, used, total, label
        // (temperature and label for the CPU ring).
        return visibleTexts(act.findViewById(id));
    }

    private String tip()
    {
        return ((TextView) act.findViewById(R.id.tip)).getText().toString();
    }

    private void assertOpened(Class<? extends Activity> screen)
    {
        // Consumes the next started intent, so consecutive calls check consecutive starts in
        // order.
        assertEquals(screen.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ringsShowStorageRamAndTemperatureAndFollowTheDevice() throws Exception
    {
        launch();
        // 3.91MB total and 2.34MB used match 1000 and 600 blocks of 4096 bytes, and 600 of 1000 is
        // 60%.
        assertEquals(Arrays.asList("60%", "2.34MB", "3.91MB", "STORAGE"), ring(R.id.progressLarge));
        assertEquals(Arrays.asList("75%", "3.00GB", "4.00GB", "RAM"), ring(R.id.progressMiddle));
        assertEquals(Arrays.asList(DeviceInfo.getTemperature(false, false) + "°", "CPU"), ring(R.id.progressSmall));

        // Refreshed while shown: once the opening animation is over, the next 2 s tick shows the new figures.
        setRam(2L << 30);
        // Only 100 of 1000 blocks free: 900 × 4096 bytes ≈ 3.52MB used, 90%.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 100, 100);
        idle();
        // Waits for a refresh tick that shows both new figures. Until then the ring can still show
        // the old values.
        waitFor(() -> ring(R.id.progressMiddle).contains("50%") && ring(R.id.progressLarge).contains("90%"), 10000);
        assertEquals(Arrays.asList("50%", "2.00GB", "4.00GB", "RAM"), ring(R.id.progressMiddle));
        assertEquals(Arrays.asList("90%", "3.52MB", "3.91MB", "STORAGE"), ring(R.id.progressLarge));
    }

    private static ActivityManager.RunningAppProcessInfo process(int pid, String pkg, int importance)
    {
        // The package is also its only listed package name, which is how each entry is told apart
        // from the app's own process.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[]{pkg});
        info.importance = importance;
        return info;
    }

    @Test
    public void ramAndTemperatureRingsKillOtherAppsAndToastTheBackgroundCount() throws Exception
    {
        // The app's own process, a launcher at background importance, a foreground service and two
        // background/cached processes.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                process(android.os.Process.myPid(), app.getPackageName(), IMPORTANCE_FOREGROUND),
                process(201, "com.android.launcher3", IMPORTANCE_BACKGROUND),
                process(202, "org.example.music", IMPORTANCE_FOREGROUND_SERVICE),
                process(203, "org.example.mail", IMPORTANCE_BACKGROUND),
                process(204, "org.example.game", IMPORTANCE_CACHED)));
        launch();

        act.findViewById(R.id.progressMiddle).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1, 10000);
        // The count is 2: 203 and 204 are at background/cached importance, while 202 is stopped
        // but not counted.
        assertEquals("2 processes stopped", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowProcess.wasKilled(202) && ShadowProcess.wasKilled(203) && ShadowProcess.wasKilled(204));
        // The launcher and the app's own process are skipped, even though the launcher is at
        // background importance.
        assertFalse(ShadowProcess.wasKilled(201) || ShadowProcess.wasKilled(android.os.Process.myPid()));

        act.findViewById(R.id.progressSmall).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2, 10000);
        // The process list is unchanged, so the temperature ring reaches the same count through
        // the same stopping path.
        assertEquals("2 processes stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingInTheBackgroundToastsMemoryAlreadyAtBest() throws Exception
    {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                process(202, "org.example.music", IMPORTANCE_VISIBLE)));
        launch();
        act.findViewById(R.id.progressMiddle).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 1, 10000);
        // With no background process the count is 0, and the toast reads "already at best" instead
        // of a number.
        assertEquals(act.getString(R.string.app_process_optimize_tobest), ShadowToast.getTextOfLatestToast());
        // A visible process is still stopped, though it does not add to the count.
        assertTrue(ShadowProcess.wasKilled(202));
    }

    @Test
    public void rowsButtonAndRingsOpenTheirScreens() throws Exception
    {
        launch();
        ListView list = act.findViewById(R.id.listView);
        // The four rows, in order: junk clean, uninstall, device info, more functions.
        assertEquals(4, list.getChildCount());
        Class<?>[] screens = {ActJunkClean.class, ActAppUninstall.class, ActDeviceInfo.class, ActMoreFunction.class};
        for (int i = 0; i < screens.length; i++) {
            list.getChildAt(i).performClick();
            assertOpened((Class<? extends Activity>) screens[i]);
        }
        // The floating button and the storage ring both lead to the same junk clean screen as the
        // first row.
        act.findViewById(R.id.floatBtn).performClick();
        assertOpened(ActJunkClean.class);
        act.findViewById(R.id.progressLarge).performClick();
        assertOpened(ActJunkClean.class);
        act.findViewById(R.id.historicalLayout).performClick();
        assertOpened(ActHistoricalOccupancy.class);
    }

    @Test
    public void drawerOpensClosesAndItsItemsOpenTheirScreens() throws Exception
    {
        launch();
        UISlideMenuLayout menu = act.findViewById(R.id.slideMenu);
        // The third child of the slide layout is the drawer, and its item texts are read in order.
        assertEquals(Arrays.asList("Settings", "About Us", "Check for Update", "Feedback"),
                visibleTexts(menu.getChildAt(2)));
        act.findViewById(R.id.actionThreeDot).performClick();
        idle();
        // idle() lets the drawer animation end before its state is read.
        assertTrue(menu.isMenuOpen());
        act.findViewById(R.id.actionThreeDot).performClick();
        idle();
        assertFalse(menu.isMenuOpen());

        // Each item is tapped with the drawer freshly opened. The drawer must also be closed again
        // once its screen starts.
        int[] items = {R.id.settings, R.id.about, R.id.advice};
        Class<?>[] screens = {ActSettings.class, ActAboutUs.class, ActUserAdvice.class};
        for (int i = 0; i < items.length; i++) {
            act.findViewById(R.id.actionThreeDot).performClick();
            idle();
            act.findViewById(items[i]).performClick();
            idle();
            assertOpened((Class<? extends Activity>) screens[i]);
            assertFalse(menu.isMenuOpen());
        }
    }

    private static boolean checking()
    {
        // The update check runs on a thread named CheckUpdateThread, so its presence means a check
        // is still under way.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("CheckUpdateThread"));
    }

    @Test
    public void updateItemDownloadsANewerApkAndOffersIt() throws Exception
    {
        File files = server.filesDir();
        files.mkdirs();
        // versionCode 1 matches the installed build, so this first check finds nothing newer.
        Files.write(new File(files, "update.properties").toPath(),
                "versionCode=1\napk=ucc-2.apk\nlog=<b>Faster</b> scan\nforce=false\n".getBytes());
        Files.write(new File(files, "ucc-2.apk").toPath(), new byte[]{'P', 'K', 3, 4, 9});
        File apk = new File(CommonUtils.downloadDir, "ucc-2.apk");
        apk.delete();
        launch();
        // The check started at launch must end before the tap, so that the two checks do not
        // overlap.
        waitFor(() -> !checking(), 10000);

        // The installed version (1) is served: nothing is fetched, nothing offered.
        act.findViewById(R.id.update).performClick();
        waitFor(() -> !checking(), 10000);
        // An equal version is neither downloaded nor offered.
        assertFalse(apk.exists());
        assertNull(ShadowDialog.getLatestDialog());

        // the same broadcast sent by another installed app is not taken
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // Same action and extras as the app's own update broadcast, but sent from another
        // package's context; the screen must ignore it.
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.lorsalix.cleanmaster.UPDATE_APP_ACTION")
                .putExtra("apkPath", apk.getPath()).putExtra("apkLog", "Other"));
        waitFor(() -> true, 0);
        assertNull(ShadowDialog.getLatestDialog());

        // A newer versionCode makes the next check fetch the APK into the download folder and show
        // the dialog.
        Files.write(new File(files, "update.properties").toPath(),
                "versionCode=2\napk=ucc-2.apk\nlog=<b>Faster</b> scan\nforce=false\n".getBytes());
        act.findViewById(R.id.update).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        assertArrayEquals(new byte[]{'P', 'K', 3, 4, 9}, Files.readAllBytes(apk.toPath()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The log's HTML is rendered, so the dialog text reads "Faster scan" without the bold
        // tags.
        assertEquals(Arrays.asList(act.getString(R.string.UpdateLatest), "Faster scan",
                act.getString(R.string.apk_update_button_back), act.getString(R.string.apk_update_button_update)),
                visibleTexts(dialog.getWindow().getDecorView()));

        // its Update (here without the exit that follows): with root granted, the install of the
        // file has started by the time installApk returns; a missing file starts nothing
        assertTrue(AppMgr.checkRootAccess());
        // installApk is called directly, so the dialog's exit does not end the test.
        CommonUtils.installApk(act, apk.getPath());
        Intent install = shadowOf(act).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        apk.delete();
        // Once the file is deleted, installApk throws and no install intent is started.
        assertThrows(FileNotFoundException.class, () -> CommonUtils.installApk(act, apk.getPath()));
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void tipShowsTheTotalTheEngineCleaned() throws Exception
    {
        // A clean by the engine of one 1536-byte thumbnail file, every item accepted.
        File junk = new File(CommonUtils.appDir, "ActMainTest.thumb");
        // The junk file is written under the app directory so the clean can delete it.
        junk.getParentFile().mkdirs();
        Files.write(junk.toPath(), new byte[1536]);
        // The scan result the engine expects: a THUMBNAIL group holding one owner, which holds one
        // file keyed by its path.
        GarbageGroup group = new GarbageGroup();
        group.type = CommonUtils.GarbageType.THUMBNAIL;
        AppGarbage owner = new AppGarbage();
        owner.group = group;
        owner.key = "thumbnails";
        GarbageFile item = new GarbageFile();
        item.owner = owner;
        item.url = item.name = junk.getPath();
        item.size = 1536;
        owner.items.put(item.url, item);
        group.items.put(owner.key, owner);
        CleanParam param = new CleanParam();
        param.scanResult = new ScanResult();
        param.scanResult.categoryMap.put(group.type, group);

        // The engine is driven directly, with no screen open, so its saved total is what the main
        // screen reads later.
        FileSystem fs = app.getTracker();
        fs.addListener(new ScanCallback()
        {
            public void onScanBegin(FileSystem fs, int i, BaseParam p) {}
            public void onScanItem(FileSystem fs, int i, BaseParam p, BaseResult r) {}
            public void onScanPath(FileSystem fs, int i, BaseParam p, String s) {}
            public void onScanProgress(FileSystem fs, int i, BaseParam p, String k, long s, long c) {}
            public void onScanEnded(FileSystem fs, int i, BaseParam p, boolean r) {}
            // Returning true accepts every item the engine asks about, so the file is cleaned.
            public boolean onScanCheck(FileSystem fs, int i, Object o) { return true; }
            public void onScanPaused(FileSystem fs, int i, BaseParam p) {}
            public void onScanDone(FileSystem fs, int i, BaseParam p, BaseResult r) {}
            public void onScanResumed(FileSystem fs, int i, BaseParam p) {}
        });
        // Runs asynchronously; the wait below polls isBusy for up to 20 s.
        fs.startTask(param);
        waitFor(() -> !fs.isBusy(), 20000);
        assertFalse(junk.exists());
        // The engine kept the total for the next start.
        assertEquals(1536, PrefsManager.getInstance().getLong("Engine.History.Clean.Size.THUMBNAIL", -1));

        // No LastCleanTime is stored, so the tip shows the days of use and the total cleaned
        // instead of the days since a clean.
        launch();
        // 1536 / 1024 = 1.50KB, summed from the THUMBNAIL total the engine saved.
        assertEquals("Used 1 day in a row, 1.50KB of junk cleaned so far", tip());
        // the first use starts the count of days in a row
        assertTrue(PrefsManager.getInstance().getLong("LastUseTime", 0) > 0);
        // The historical usage link is shown.
        assertEquals(View.VISIBLE, act.findViewById(R.id.historicalLayout).getVisibility());
    }

    /**
     * Whether the junk clean row's icon was redrawn with the red dot into a bitmap of its own
     * (the tests run in Robolectric's legacy graphics, which draws no pixels, on every host).
     */
    private boolean junkIconDotted()
    {
        ImageView icon = ((ListView) act.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.back);
        // A dotted icon is a new bitmap; the plain resource bitmap means no dot was drawn.
        return ((BitmapDrawable) icon.getDrawable()).getBitmap() != ((BitmapDrawable) act.getDrawable(R.mipmap.ic_cleanup)).getBitmap();
    }

    @Test
    public void twoDaysWithoutCleanShowTwoDaysUnusedAndTheRedDot() throws Exception
    {
        // Two days and one minute ago: read as 2 whole days, which also brings the red dot.
        PrefsManager.getInstance().setLong("LastCleanTime", System.currentTimeMillis() - 2 * DAY - 60000);
        launch();
        // This message takes the tip's place once a clean is at least a day old.
        assertEquals("You have not cleaned your phone for 2 days", tip());
        assertTrue(junkIconDotted());
        // No LastUseTime was stored, so the day count starts at 1.
        assertEquals(1, PrefsManager.getInstance().getLong("ContinuousUseCount", 0));
    }

    @Test
    public void aCleanWithinADayShowsNoDotAndOneDayReadsSingular() throws Exception
    {
        // 30 hours reads as 1 day (whole days are counted), which is too few for the dot.
        PrefsManager.getInstance().setLong("LastCleanTime", System.currentTimeMillis() - 30 * 3600 * 1000L);
        launch();
        assertEquals("You have not cleaned your phone for 1 day", tip());
        assertFalse(junkIconDotted());
    }

    @Test
    public void aDayOfUseSinceTheLastCountAddsAUsedDay() throws Exception
    {
        long now = System.currentTimeMillis();
        // A clean one hour ago keeps the "not cleaned" message away, so the tip shows the use
        // count.
        PrefsManager.getInstance().setLong("LastCleanTime", now - 3600 * 1000L);
        // The last counted use was over a day ago, so launching adds one: 3 becomes 4.
        PrefsManager.getInstance().setLong("LastUseTime", now - 2 * DAY - 60000);
        PrefsManager.getInstance().setLong("ContinuousUseCount", 3);
        launch();
        // Nothing has been cleaned by the engine in this test, hence 0B.
        assertEquals("Used 4 days in a row, 0B of junk cleaned so far", tip());
        assertEquals(4, PrefsManager.getInstance().getLong("ContinuousUseCount", 0));
        // The stored use time is moved to this launch, so the next day is counted from here.
        assertTrue(PrefsManager.getInstance().getLong("LastUseTime", 0) >= now);
        assertFalse(junkIconDotted());
    }

    @Test
    public void backToastsFirstAndLeavesOnASecondPress() throws Exception
    {
        launch();
        // other keys are not back: two quick volume presses neither toast nor leave
        for (int i = 0; i < 2; i++) {
            // Down and up for each key, as a real press delivers them; the volume keys must pass
            // without the back handling.
            act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        }
        assertFalse(act.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The first back press only warns.
        assertEquals(act.getString(R.string.press_back_again_to_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A second back press soon after finishes the activity, with no further toast.
        assertTrue(act.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void backWithTheDrawerOpenOnlyClosesIt() throws Exception
    {
        launch();
        act.findViewById(R.id.actionThreeDot).performClick();
        idle();
        // A back key-up alone is enough to close the drawer; the activity does not finish and no
        // toast is shown.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(((UISlideMenuLayout) act.findViewById(R.id.slideMenu)).isMenuOpen());
        assertFalse(act.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** The menu icon turns with the drawer to its end: fully turned when open, back when closed. */
    @Test
    public void menuIconEndsWhereTheDrawerEnds() throws Exception
    {
        launch();
        UISlideMenuLayout menu = act.findViewById(R.id.slideMenu);
        UIToggleMenuView icon = (UIToggleMenuView) ((ViewGroup) act.findViewById(R.id.actionThreeDot)).getChildAt(0);
        act.findViewById(R.id.actionThreeDot).performClick();
        idle();
        // The icon's progress follows the drawer's animation: at its maximum once fully open, 0
        // once closed.
        assertEquals(icon.getMax(), icon.getProgress());
        act.findViewById(R.id.actionThreeDot).performClick();
        idle();
        assertEquals(0, icon.getProgress());

        // a slow drag from the left edge, released with most of the drawer out, settles it open
        long t = SystemClock.uptimeMillis();
        // Touch starts 5 px from the left edge, inside the area that begins a drawer drag.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 300, 0));
        // Half a second to move 245 px, so the release is slow and the drawer's position, not the
        // speed, decides where it settles.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 250, 300, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 250, 300, 0));
        idle();
        assertTrue(menu.isMenuOpen());
        assertEquals(icon.getMax(), icon.getProgress());

        // and draws in the colour it is given
        icon.setColor(Color.RED);
        Canvas canvas = new Canvas();
        icon.draw(canvas);
        // The shadow canvas records draw calls; the first line drawn must use the colour that was
        // set.
        assertEquals(Color.RED, shadowOf(canvas).getDrawnLine(0).paint.getColor());
    }
}
