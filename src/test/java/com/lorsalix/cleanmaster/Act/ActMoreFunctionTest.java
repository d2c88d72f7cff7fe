/*
 * Robolectric tests for the screen listing four optional apps, each row offering Download, Install
 * or Open and showing download progress. Icons and APKs come from the test server's files folder
 * and are saved to CommonUtils.downloadDir, which cleanDownloads empties after each test. open()
 * waits for the screen's state thread so rows show their final states before any assertion, and
 * rootGranted(boolean) overrides the app's root answer only after its own check has ended.
 * Downloads are followed by stepping the main looper one task at a time.
 */
package com.lorsalix.cleanmaster.Act;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.AppTest;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.progress.UINumberProgressbar;
import com.lorsalix.cleanmaster.appmgr.AppMgr;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.TreeSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A phone tall enough to show all four rows, as the download progress is drawn on the row on screen. */
@Config(qualifiers = "h720dp")
public class ActMoreFunctionTest extends AppTest
{
    /**
     * Row titles, in list order, matching the icon file names at the same index.
     */
    private static final String[] TITLES = { "Root Helper", "Cloud Backup", "Quick Root", "ROM Flasher" };
    private static final String[] ICONS = { "202root.png", "202cloudbackup.png", "wmroot.png", "wmshua.png" };
    /**
     * The folder the screen saves icons and APKs into, shared across tests; it is emptied and
     * removed after each one.
     */
    private static final File DOWNLOADS = new File(CommonUtils.downloadDir);

    @After
    public void cleanDownloads()
    {
        // Null when the folder was never created.
        File[] files = DOWNLOADS.listFiles();
        for (File f : files == null ? new File[0] : files)
            f.delete();
        DOWNLOADS.delete();
        // Restored only if a test overrode it; null means the app's value was never changed.
        if (rootGranted != null)
            AppMgr.rootGranted = rootGranted;
    }

    private Boolean rootGranted;

    /** Lets the app's own root check (started by AppMain) end, then sets its answer. */
    private void rootGranted(boolean granted) throws InterruptedException
    {
        // The app's own check is allowed to end first, so that it cannot overwrite the value set
        // below once it finishes.
        waitFor(() -> AppMgr.rootChecked, 10000);
        rootGranted = AppMgr.rootGranted;
        AppMgr.rootGranted = granted;
    }

    /** A served icon of the given width, so each row's icon can be told apart. */
    private void serveIcon(String name, int width) throws Exception
    {
        // Widths 10 to 13 are given in ICONS order, so a row showing the wrong icon fails on
        // width.
        Bitmap bitmap = Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        server.filesDir().mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(server.filesDir(), name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Opens the screen and lets its state thread (started in onResume) finish and show its states. */
    private static ActMoreFunction open() throws InterruptedException
    {
        ActMoreFunction activity = Robolectric.buildActivity(ActMoreFunction.class).setup().get();
        // Joins every thread named GetApkInfoThd, then idles the main looper so the states it
        // posted are applied to the rows.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if ("GetApkInfoThd".equals(thread.getName()))
                thread.join();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View row(Activity activity, String title)
    {
        ListView list = activity.findViewById(R.id.listView);
        // Searches only the row views currently laid out, so a row scrolled off screen is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.text1)).getText().toString()))
                return row;
        }
        throw new AssertionError("no row " + title);
    }

    private static String action(Activity activity, String title)
    {
        return ((TextView) row(activity, title).findViewById(R.id.action)).getText().toString();
    }

    private static int iconWidth(Activity activity, String title)
    {
        ImageView icon = row(activity, title).findViewById(R.id.icon);
        // Returns -1 while the icon is not yet a bitmap drawable.
        return icon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() : -1;
    }

    private Intent nextStarted()
    {
        // Reads starts made through the application context; tests that start from the activity
        // use the activity's shadow instead.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void listsTheFourAppsWithServedIconsAndKeepsTheIcons() throws Exception
    {
        for (int i = 0; i < ICONS.length; i++)
            serveIcon(ICONS[i], 10 + i);
        ActMoreFunction activity = open();
        waitFor(() -> {
            for (int i = 0; i < TITLES.length; i++)
                if (iconWidth(activity, TITLES[i]) != 10 + i)
                    return false;
            return true;
        }, 10000);
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals("Download", action(activity, TITLES[i]));
            // Every served icon is also kept in the download folder.
            assertTrue(new File(DOWNLOADS, ICONS[i]).isFile());
        }
        assertTrue(visibleTexts(activity.getWindow().getDecorView()).contains("Gain root access on your phone in one tap"));

        // a later visit takes the icons from the download folder, not from the server
        for (String icon : ICONS)
            assertTrue(new File(server.filesDir(), icon).delete());
        ActMoreFunction again = open();
        waitFor(() -> iconWidth(again, TITLES[3]) == 13, 10000);
    }

    @Test
    public void downloadShowsProgressThenAsksTheRootShellAndTheSystemToInstall() throws Exception
    {
        byte[] apk = new byte[1500 * 1024];
        // Seed 1 gives the same 1500 KiB of content on every run, which is compared byte for byte
        // below.
        new java.util.Random(1).nextBytes(apk);
        server.filesDir().mkdirs();
        Files.write(new File(server.filesDir(), "wmroot.apk").toPath(), apk);
        rootGranted(true);
        ActMoreFunction activity = open();
        row(activity, "Quick Root").findViewById(R.id.action).performClick();

        // step the main looper one message at a time, noting the progress the row's bar shows
        TreeSet<Integer> shown = new TreeSet<>();
        long end = System.currentTimeMillis() + 30000;
        // One task at a time, so each progress update the download posts can be seen on the bar
        // before the next one.
        while (!"Installing".equals(action(activity, "Quick Root"))) {
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                ShadowLooper.runMainLooperOneTask();
            else
                Thread.sleep(10);
            UINumberProgressbar bar = row(activity, "Quick Root").findViewById(R.id.progressV);
            shown.add(bar.getProgress());
            assertTrue(System.currentTimeMillis() < end);
        }
        // subSet(1, 10000) leaves out 0, so at least two distinct progress values above zero must
        // have been shown.
        assertTrue(shown.toString(), shown.subSet(1, 10000).size() >= 2);
        File file = new File(DOWNLOADS, "wmroot.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The saved download flag is what later offers Install for a file already downloaded.
        assertTrue(PrefsManager.getInstance().getBoolean("WMRootEverDownloaded", false));

        // the stand-in root shell is asked to run pm install; it prints nothing, so the system installer follows
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent install = nextStarted();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        // The file named by SU_LOG records the commands the su shell was given; it must hold a pm
        // install of the downloaded path.
        String log = new String(Files.readAllBytes(new File(System.getenv("SU_LOG")).toPath()));
        assertTrue(log, log.contains("pm install -r '" + file.getAbsolutePath() + "'"));
    }

    @Test
    public void downloadedApkShowsInstallAndTappingAsksTheSystemToInstallIt() throws Exception
    {
        // Without root, tapping Install goes straight to the system installer.
        rootGranted(false);
        DOWNLOADS.mkdirs();
        File file = new File(DOWNLOADS, "202cloudbackup.apk");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // An existing file alone is not enough: the download flag must also be set for Install to
        // be offered.
        PrefsManager.getInstance().setBoolean("202CloudBackupEverDownloaded", true);
        ActMoreFunction activity = open();
        waitFor(() -> "Install".equals(action(activity, "Cloud Backup")), 10000);

        row(activity, "Cloud Backup").findViewById(R.id.action).performClick();
        Intent install = nextStarted();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        // The install intent is marked as not from an unknown source.
        assertTrue(install.getBooleanExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", false));
        // The row still offers Install afterwards, since the app does not become installed.
        waitFor(() -> "Install".equals(action(activity, "Cloud Backup")), 10000);
    }

    private void installOnDevice(String packageName)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        // Registers a MAIN activity for the package so the screen can resolve and start it.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, new IntentFilter(Intent.ACTION_MAIN));
    }

    @Test
    public void installedAppShowsOpenAndTappingLaunchesIt() throws Exception
    {
        installOnDevice("com.example.romflasher");
        ActMoreFunction activity = open();
        waitFor(() -> "Open".equals(action(activity, "ROM Flasher")), 10000);
        // Only the installed package's row changes; the others stay at Download.
        assertEquals("Download", action(activity, "Root Helper"));

        row(activity, "ROM Flasher").findViewById(R.id.action).performClick();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.romflasher", "com.example.romflasher.Main"), launch.getComponent());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
    }

    @Test
    public void packageAddedOrRemovedRefreshesTheStates() throws Exception
    {
        ActMoreFunction activity = open();
        waitFor(() -> "Download".equals(action(activity, "Root Helper")), 10000);

        installOnDevice("com.example.roothelper");
        // Registering the package is not enough on its own; the screen rechecks its states when it
        // receives this broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.roothelper")));
        waitFor(() -> "Open".equals(action(activity, "Root Helper")), 10000);
        // The added package also brings a toast naming the row's app.
        assertEquals("Root Helper is installed", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getPackageManager()).deletePackage("com.example.roothelper");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.roothelper")));
        waitFor(() -> "Download".equals(action(activity, "Root Helper")), 10000);
    }

    @Test
    public void failedDownloadSaysWhyAndOffersDownloadAgain() throws Exception
    {
        // a leftover APK never recorded as downloaded is not offered for install; it is deleted before downloading
        DOWNLOADS.mkdirs();
        File stale = new File(DOWNLOADS, "202root.apk");
        Files.write(stale.toPath(), new byte[] { 1 });
        ActMoreFunction activity = open();
        waitFor(() -> "Download".equals(action(activity, "Root Helper")), 10000);

        row(activity, "Root Helper").findViewById(R.id.action).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        // The server has no APK for this row, so the toast carries the HTTP 404 reason.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Download error: Server returned HTTP 404"));
        waitFor(() -> "Download".equals(action(activity, "Root Helper")), 10000);
        // The leftover file was deleted before the download, so nothing old is left behind after
        // the failure.
        assertFalse(stale.exists());
        assertFalse(new File(DOWNLOADS, "202root.png").exists()); // no icon served, none kept
        assertNull(nextStarted());
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void downloadProgressStaysWithItsRowWhenTheListIsScrolled() throws Exception
    {
        server.filesDir().mkdirs();
        Files.write(new File(server.filesDir(), "202root.apk").toPath(), new byte[1500 * 1024]);
        rootGranted(false);
        ActMoreFunction activity = open();
        ListView list = activity.findViewById(R.id.listView);
        row(activity, "Root Helper").findViewById(R.id.action).performClick();
        // its row leaves the screen (laid out at once, before any progress is shown)
        list.setSelection(1);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());

        long end = System.currentTimeMillis() + 30000;
        // Loops until the download flag is saved, which marks the end of the download.
        while (!PrefsManager.getInstance().getBoolean("202RootEverDownloaded", false)) {
            assertEquals(1, list.getFirstVisiblePosition());
            for (int i = 0; i < list.getChildCount(); i++)
                assertNotEquals("Downloading", ((TextView) list.getChildAt(i).findViewById(R.id.action)).getText().toString());
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                ShadowLooper.runMainLooperOneTask();
            else
                Thread.sleep(10);
            assertTrue(System.currentTimeMillis() < end);
        }
        list.setSelection(0);
        // Once the row is scrolled back into view, it shows the state its download reached.
        waitFor(() -> "Installing".equals(action(activity, "Root Helper")), 10000);
    }
}
