/*
 * Robolectric tests of the app-uninstall screen on a shadow package manager holding three apps of
 * known size. They open the screen with root forced on or off, then drive tabs, per-row actions,
 * long-click selection, dialogs, package broadcasts and drags. Outcomes are checked either as
 * ACTION_DELETE intents the screen starts or as commands written to the su log file.
 * AppMgr.rootGranted is a shared static, so each test that opens the screen saves the checked
 * value and restores it afterwards. A separate test runs two AppInfoManager loads at once.
 */
package com.lorsalix.cleanmaster.Act;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.AppTest;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.UITabStripLayout;
import com.lorsalix.cleanmaster.appmgr.AppInfoManager;
import com.lorsalix.cleanmaster.appmgr.AppMgr;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ActAppUninstallTest extends AppTest
{
    /**
     * The file named by the SU_LOG environment variable. The tests read it as the record of
     * commands that ran through su.
     */
    private static final File SU_LOG = new File(System.getenv("SU_LOG"));

    private ActAppUninstall act;
    /**
     * The root result AppMgr's own check arrived at, kept so restoreRoot can undo the forced
     * value.
     */
    private boolean         rootAsChecked;

    /** A device with two personal apps and one system app of known sizes. */
    @Before
    public void installApps()
    {
        // Sizes are in MiB, so 30L << 20 is 30 MiB. Sorted largest first, they put the All tab in
        // the order Big, Sys, Small.
        install("com.example.big", "Big", false, 30L << 20);
        install("com.example.small", "Small", false, 5L << 20);
        install("com.example.sys", "Sys", true, 10L << 20);
        // Deleted so that each test's su log holds only its own commands.
        SU_LOG.delete();
    }

    @After
    public void restoreRoot()
    {
        // Only tests that called open changed AppMgr.rootGranted, so only they restore it.
        if (act != null) {
            AppMgr.rootGranted = rootAsChecked;
        }
    }

    private void install(String pkg, String label, boolean system, long size)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // This source path is what a root uninstall of a system app removes, e.g.
        // /system/app/com.example.sys.apk in the su log.
        info.applicationInfo.sourceDir = (system ? "/system/app/" : "/data/app/") + pkg + ".apk";
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        PackageStats stats = new PackageStats(pkg);
        // Code, data and cache split as half, quarter and quarter add back up to size, e.g. 15 +
        // 7.5 + 7.5 MiB for Big, which is the total its row must show.
        stats.codeSize = size / 2;
        stats.dataSize = size / 4;
        stats.cacheSize = size / 4;
        shadowOf(app.getPackageManager()).addPackage(info, stats);
    }

    /** Opens the screen with root granted or not (after the app's own root check has ended). */
    private void open(boolean root) throws Exception
    {
        // Waits for the app's own root check to end before forcing the value, so the check's
        // result does not land on top of the forced one.
        waitFor(() -> AppMgr.rootChecked, 10000);
        rootAsChecked = AppMgr.rootGranted;
        AppMgr.rootGranted = root;
        act = Robolectric.buildActivity(ActAppUninstall.class).setup().get();
        // Three rows means the asynchronous load has delivered all installed packages.
        waitFor(() -> labels().size() == 3, 10000);
    }

    private ListView list()
    {
        return act.findViewById(R.id.listView);
    }

    /** The labels of the shown rows, top down. */
    private List<String> labels()
    {
        List<String> labels = new ArrayList<>();
        // Reads only the ListView's current children, the rows laid out on screen, which with
        // three apps must be all of them.
        for (int i = 0; i < list().getChildCount(); i++) {
            labels.add(((TextView) list().getChildAt(i).findViewById(R.id.text1)).getText().toString());
        }
        return labels;
    }

    private View row(String label)
    {
        // indexOf gives -1 for a label that is not shown, and getChildAt(-1) then yields null.
        return list().getChildAt(labels().indexOf(label));
    }

    private void click(int id) throws Exception
    {
        act.findViewById(id).performClick();
        waitFor(() -> true, 0);
    }

    private Dialog clickAction(String label) throws Exception
    {
        // Compares the latest dialog before and after the click, so a click that only shows a
        // toast yields null rather than an older dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        row(label).findViewById(R.id.action).performClick();
        waitFor(() -> true, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == before ? null : dialog;
    }

    /** Waits for the system's delete requests of these packages, in any order. */
    private void assertDeleteRequests(String... pkgs) throws Exception
    {
        // Each request is kept as action plus data string, e.g. "android.intent.action.DELETE
        // package:com.example.small".
        List<String> wanted = new ArrayList<>(), got = new ArrayList<>();
        for (String pkg : pkgs) {
            wanted.add(Intent.ACTION_DELETE + " package:" + pkg);
        }
        // Polls one started activity per check until as many as wanted have arrived. Any started
        // after that are not read.
        waitFor(() -> {
            Intent intent = shadowOf(act).getNextStartedActivity();
            if (intent != null) {
                got.add(intent.getAction() + " " + intent.getDataString());
            }
            return got.size() >= wanted.size();
        }, 10000);
        // Containment both ways leaves the order of the requests free while still catching a wrong
        // or missing package.
        assertTrue(got + " vs " + wanted, got.containsAll(wanted) && wanted.containsAll(got));
    }

    private String suLog()
    {
        try {
            // A missing log reads as empty, meaning no su command has run yet.
            return SU_LOG.exists() ? new String(Files.readAllBytes(SU_LOG.toPath())) : "";
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void removed(String pkg) throws Exception
    {
        // Sends the plain removal broadcast, without EXTRA_REPLACING, that an uninstall produces.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        waitFor(() -> true, 0);
    }

    @Test
    public void listsAppsInTabsLargestFirstWithIconAndSize() throws Exception
    {
        open(false);
        // The All tab lists apps by size, so the system app sits between the two personal ones.
        assertEquals(Arrays.asList("Big", "Sys", "Small"), labels());
        View big = row("Big");
        assertEquals(CommonUtils.formatSize(30L << 20, true), ((TextView) big.findViewById(R.id.size)).getText().toString());
        assertNotNull(((ImageView) big.findViewById(R.id.icon)).getDrawable());
        assertEquals(View.VISIBLE, big.findViewById(R.id.action).getVisibility());

        // The Personal and System tabs split the apps by FLAG_SYSTEM and keep the largest-first
        // order.
        click(R.id.tabPersonal);
        assertEquals(Arrays.asList("Big", "Small"), labels());
        click(R.id.tabSystem);
        assertEquals(Arrays.asList("Sys"), labels());
        assertEquals(CommonUtils.formatSize(10L << 20, true), ((TextView) row("Sys").findViewById(R.id.size)).getText().toString());
        click(R.id.tabAll);
        assertEquals(3, labels().size());
    }

    @Test
    public void uninstallOneWithoutRoot() throws Exception
    {
        open(false);
        // a system app needs root: a toast instead of the dialog
        assertNull(clickAction("Sys"));
        assertEquals(act.getString(R.string.ActAppUninstall_UninstallNoRootAccess), ShadowToast.getTextOfLatestToast());

        // Without root, a personal app gets a confirm dialog titled with its label. Confirming
        // starts the system's delete screen for it instead of any su command.
        Dialog dialog = clickAction("Small");
        assertEquals("Small", ((TextView) dialog.findViewById(R.id.popTitle)).getText().toString());
        dialog.findViewById(R.id.popPositive).performClick();
        assertDeleteRequests("com.example.small");
        assertFalse(suLog().contains("pm uninstall"));
    }

    @Test
    public void uninstallOneWithRootGoesThroughSu() throws Exception
    {
        open(true);
        // With root, even a personal app is removed through su with pm uninstall rather than
        // through a delete intent.
        clickAction("Small").findViewById(R.id.popPositive).performClick();
        waitFor(() -> suLog().contains("pm uninstall 'com.example.small'"), 10000);

        // With root, a system app has its APK removed from its source path, and the log must also
        // contain the remount of /system read-only.
        clickAction("Sys").findViewById(R.id.popPositive).performClick();
        waitFor(() -> suLog().contains("rm '/system/app/com.example.sys.apk'"), 10000);
        assertTrue(suLog().contains("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system"));
    }

    @Test
    public void selectSeveralAndUninstallThem() throws Exception
    {
        open(false);
        View confirm = act.findViewById(R.id.confirmLayout);
        TextView uninstall = act.findViewById(R.id.uninstall);
        // A long click enters selection mode with the pressed row already checked, hence a count
        // of 1 and checkboxes on every row.
        assertTrue(row("Big").performLongClick());
        waitFor(() -> true, 0);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals(String.format(act.getString(R.string.ActAppUninstall_doUninstall), 1), uninstall.getText().toString());
        assertEquals(View.VISIBLE, row("Small").findViewById(R.id.checkbox).getVisibility());

        row("Small").performClick();                                  // row tap checks
        row("Sys").findViewById(R.id.checkbox).performClick();       // a system app without root stays out
        assertEquals(act.getString(R.string.ActAppUninstall_UninstallNoRootAccess), ShadowToast.getTextOfLatestToast());
        row("Big").findViewById(R.id.checkbox).performClick();       // checkbox tap unchecks
        row("Big").performClick();                                    // and a row tap checks again
        waitFor(() -> true, 0);
        // Big and Small end up checked and Sys was refused, so the button counts 2.
        assertEquals(String.format(act.getString(R.string.ActAppUninstall_doUninstall), 2), uninstall.getText().toString());

        click(R.id.uninstall);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(String.format(act.getString(R.string.ActAppUninstall_UninstallNormalTip), 2),
                ((TextView) dialog.findViewById(R.id.popDesc)).getText().toString());
        // The confirm dialog lists the chosen apps largest first.
        List<String> listed = visibleTexts(dialog.findViewById(R.id.listView));
        assertEquals(Arrays.asList("Big", "Small"), listed);
        dialog.findViewById(R.id.popPositive).performClick();
        waitFor(() -> true, 0);
        // Confirming ends selection mode and hides the confirm bar.
        assertEquals(View.GONE, confirm.getVisibility());
        assertDeleteRequests("com.example.big", "com.example.small");

        // cancel and back leave selection mode; back outside it closes the screen
        row("Small").performLongClick();
        click(R.id.cancel);
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(View.VISIBLE, row("Small").findViewById(R.id.action).getVisibility());
        row("Small").performLongClick();
        waitFor(() -> true, 0);
        assertEquals(View.VISIBLE, confirm.getVisibility());
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitFor(() -> true, 0);
        assertEquals(View.GONE, confirm.getVisibility());
        assertFalse(act.isFinishing());
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(act.isFinishing());
    }

    @Test
    public void selectedSystemAppsGoThroughSuWithRoot() throws Exception
    {
        open(true);
        // With root, a system app may be checked: the long click checks Sys and a row tap adds
        // Small.
        row("Sys").performLongClick();
        row("Small").performClick();
        click(R.id.uninstall);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The tip is formatted with the selected count and the number of system apps among them,
        // here 2 and 1.
        assertEquals(String.format(act.getString(R.string.ActAppUninstall_UninstallSysAppTip), 2, 1),
                ((TextView) dialog.findViewById(R.id.popDesc)).getText().toString());
        dialog.findViewById(R.id.popPositive).performClick();
        waitFor(() -> suLog().contains("rm '/system/app/com.example.sys.apk'")
                && suLog().contains("pm uninstall 'com.example.small'"), 10000);
    }

    @Test
    public void twoLoadsAtOnceGiveEachListenerEveryAppOnce() throws Exception
    {
        // The listener lists are copy-on-write because the listeners may run on loader threads
        // while the test thread reads the lists.
        List<String> installed = new ArrayList<>(), first = new CopyOnWriteArrayList<>(), second = new CopyOnWriteArrayList<>();
        for (PackageInfo info : app.getPackageManager().getInstalledPackages(0)) {
            installed.add(info.packageName);
        }
        CountDownLatch firstCalled = new CountDownLatch(1), secondStarted = new CountDownLatch(1);
        Thread[] firstLoader = new Thread[1];
        // the first load waits in its first app for the second load to start, the second load in its first app for the first load to end
        AppInfoManager.getInstance().loadAppInfos(new AppInfoManager.AppInfoListener() {
            @Override public void onAppInfo(ActAppUninstall.AppInfo info)
            {
                // The first listener records its thread here so that the second listener can later
                // join it.
                if (first.isEmpty()) {
                    firstLoader[0] = Thread.currentThread();
                    firstCalled.countDown();
                    try { secondStarted.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                }
                first.add(info.packageName);
            }
        });
        AppInfoManager.getInstance().loadAppInfos(new AppInfoManager.AppInfoListener() {
            @Override public void onAppInfo(ActAppUninstall.AppInfo info)
            {
                try {
                    // If both listeners run on the same thread, joining would wait on itself for
                    // the full ten seconds. So the join is skipped and the loads simply run in
                    // turn.
                    if (second.isEmpty() && firstCalled.await(10, TimeUnit.SECONDS) && Thread.currentThread() != firstLoader[0]) {
                        firstLoader[0].join(10000);
                    }
                } catch (InterruptedException e) { }
                second.add(info.packageName);
            }
        });
        // Released only after both loadAppInfos calls have returned, which frees the first load
        // from its wait.
        secondStarted.countDown();
        // Waiting for sizes of at least the installed count, then checking equality after sorting,
        // shows that each listener got every package exactly once, none missing or repeated.
        waitFor(() -> first.size() >= installed.size() && second.size() >= installed.size(), 10000);
        installed.sort(null);
        first.sort(null);
        second.sort(null);
        assertEquals(installed, first);
        assertEquals(installed, second);
    }

    @Test
    public void removedPackageIsToastedAndDropped() throws Exception
    {
        open(false);
        // an update of Sys is sent as its removal, flagged as replacing, then its addition: it stays
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.sys")).putExtra(Intent.EXTRA_REPLACING, true));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.sys")).putExtra(Intent.EXTRA_REPLACING, true));
        waitFor(() -> true, 0);
        // The replacing pair changes neither the rows nor the toast.
        assertEquals(Arrays.asList("Big", "Sys", "Small"), labels());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Big is checked here so that its later removal tests a selection that outlives its app.
        row("Big").performLongClick();
        click(R.id.tabSystem);
        removed("com.example.sys");
        assertEquals(String.format(act.getString(R.string.ActAppUninstall_Uninstalled), "Sys"), ShadowToast.getTextOfLatestToast());
        TextView empty = act.findViewById(R.id.noAppTxt);
        // With Sys gone, the System tab is empty and shows the no-app text naming that tab.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(String.format(act.getString(R.string.ActAppUninstall_NoApp), act.getString(R.string.ActAppUninstall_System)),
                empty.getText().toString());

        // the checked app goes too: the uninstall button then finds none selected
        removed("com.example.big");
        click(R.id.tabAll);
        assertEquals(Arrays.asList("Small"), labels());
        click(R.id.uninstall);
        assertEquals(act.getString(R.string.ActAppUninstall_UninstallNoneSelected), ShadowToast.getTextOfLatestToast());
    }

    /** A slow horizontal drag over the list, x by x, 500 ms a step, then its release. */
    private void drag(float... xs) throws Exception
    {
        View strip = act.findViewById(R.id.tabStrip);
        // All events share one down time while their event times step by 500 ms, so the finger
        // moves slowly and the release carries next to no speed.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // The first point is the press, the last is the release and the rest are moves.
            // Repeating the last x makes the release land where the last move did.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 500L * i, action, xs[i], 200, 0));
        }
        waitFor(() -> true, 0);
        // Runs a second of main-looper time so any settling the strip posts over time has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void eachDragOverTheListSettlesTheTabBarByItsOwnWay() throws Exception
    {
        open(false);
        UITabStripLayout strip = act.findViewById(R.id.tabStrip);
        // Integer division of the width by three gives one tab's width in pixels.
        float tab = strip.getWidth() / 3;
        // a drag left that moves the bar 5/8 of a tab (a third of the finger's way): the next tab
        drag(300, 280, 280 - tab * 15 / 8, 280 - tab * 15 / 8);
        assertEquals(1, strip.getCurIndex());
        assertEquals(Arrays.asList("Big", "Small"), labels());
        // a drag right that moves it half a tab back: it settles on that tab again, the first
        // drag's leftward start counting for nothing here
        drag(10, 15, 25, 25 + tab * 3 / 2, 25 + tab * 3 / 2);
        assertEquals(1, strip.getCurIndex());
    }

    @Test
    public void aCheckboxLaidOutWithNoWidth() throws Exception
    {
        open(false);
        row("Big").performLongClick();      // selection mode shows the checkboxes
        waitFor(() -> true, 0);
        View box = row("Big").findViewById(R.id.checkbox);
        assertTrue(box.getWidth() > 0);
        box.layout(box.getLeft(), box.getTop(), box.getLeft(), box.getBottom());
        assertEquals(0, box.getWidth());
    }
}
