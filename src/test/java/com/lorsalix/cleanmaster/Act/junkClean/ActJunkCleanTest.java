/*
 * Runs the junk-clean screen, its result and history screens and the engine behind them against
 * external storage that device() writes before each test and removeTree() deletes after it.
 * device() also fills junk with the count, byte total and first selection each category should
 * show, and the tests compare bound list rows, the clean button, result screens and deleted or
 * kept files with those numbers. Hold listeners park an engine thread inside a chosen callback so
 * a test can act at a fixed point of a scan or clean. Every Hold is released and unregistered in
 * teardown so no engine thread stays blocked. Other tests cover the task queue's replacement by
 * id, result cloning, open file handles, worker shutdown and the history bar.
 */
package com.lorsalix.cleanmaster.Act.junkClean;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.AppTest;
import com.lorsalix.cleanmaster.AsyncExecutor;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIOccupancyView;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIStorageSizeTextView;
import com.lorsalix.cleanmaster.UIPresent.progress.BaseProgressBar;
import com.lorsalix.cleanmaster.param.BaseParam;
import com.lorsalix.cleanmaster.param.CleanParam;
import com.lorsalix.cleanmaster.param.ScanParam;
import com.lorsalix.cleanmaster.result.BaseResult;
import com.lorsalix.cleanmaster.stat.StatStore;
import com.lorsalix.cleanmaster.result.CleanResult;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.cleanmaster.util.CommonUtils.GarbageType;
import com.lorsalix.cleanmaster.util.FileSystem;
import com.lorsalix.cleanmaster.util.ScanCallback;
import com.lorsalix.ucc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The junk screen over a made external storage: rule-matched junk (support.db: WeChat ads and
 * caches, a removed app's data, a download folder), a camera photo and a system thumbnail that the
 * media store lists, and an installed app with a cache.
 */
public class ActJunkCleanTest extends AppTest
{
    /**
     * Every made path is this root plus a relative path; the media provider, put and exists all
     * prefix it.
     */
    static final String ROOT = CommonUtils.externalRoot;
    /**
     * The top-level folders made under the root; teardown deletes exactly these.
     */
    static final String[] TOP = {"tencent", "removedapp", "Download", "DCIM", "Android"};
    static final String PHOTO = "DCIM/Camera/IMG_1.JPG", THUMB = "DCIM/.thumbnails/1.jpg";
    static final String VIDEO = "DCIM/Camera/VID_1.MP4";
    /**
     * Static, so the photo and video are encoded once for the class and only written back onto the
     * storage before each test.
     */
    static byte[] jpeg, mp4;

    /** The media store: one camera photo, one thumbnail. */
    public static class Media extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection and selection: a URI whose path mentions thumbnails gets the
         * thumbnail path, any other gets the photo, always as one row of the _data column.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o)
        {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{ROOT + (uri.getPath().contains("thumbnails") ? THUMB : PHOTO)});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Category: items, size, selected at first. */
    final TreeMap<GarbageType, long[]> junk = new TreeMap<>();
    long photoSize;

    @Before
    public void device() throws Exception
    {
        // Points external storage at the made root, so everything the engine walks is what this
        // method writes.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(ROOT));
        // The two WeChat ad files plus the splash ad below give the AD row 1000 + 1000 + 1000 =
        // 3000 bytes in two items.
        put("tencent/ads/a1.dat", 1000);
        put("tencent/ads/a2.dat", 1000);
        put("tencent/micromsg/backup/kept.dat", 1000);           // white list
        put("Download/keep_me/k.zip", 1000);                     // white list, by pattern
        put("Download/splash_ad/s1.dat", 1000);                  // ads, by pattern
        // With deep.tmp below this makes the CACHE total 2000 + 1500 = 3500.
        put("tencent/micromsg/cache/c1.tmp", 2000);
        put("Android/data/com.tencent.mm/MicroMsg/cache/deep.tmp", 1500);
        put("removedapp/r1.dat", 3000);
        put("Download/old.apk", 4000);
        put("Download/Song.MP3", 5000);
        put("Download/anim.gif", 6000);
        put("Download/pack.zip", 7000);
        put("Download/notes.pdf", 8000);
        put(THUMB, 900);
        // 11 << 20 is 11 MiB, set by length instead of written; it is the only BIGFILE.
        try (RandomAccessFile big = new RandomAccessFile(ROOT + "Download/huge.bin", "rw")) { big.setLength(11 << 20); }
        if (jpeg == null) {
            // a camera-sized photo: at least 1600 px a side and 1 MiB
            BufferedImage img = new BufferedImage(1600, 1600, BufferedImage.TYPE_INT_RGB);
            Random random = new Random(1);
            for (int y = 0; y < 1600; y++) for (int x = 0; x < 1600; x++) img.setRGB(x, y, random.nextInt());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", bytes);
            jpeg = bytes.toByteArray();
        }
        if (mp4 == null) {
            // a short camera video of noise
            File file = File.createTempFile("video", ".mp4");
            // Five 64 by 64 frames of seeded noise at five frames a second, encoded into a temp
            // file whose bytes are kept and the file removed.
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 5);
            Picture frame = Picture.create(64, 64, ColorSpace.RGB);
            for (int i = 0; i < 5; i++) {
                new Random(i).nextBytes(frame.getPlaneData(0));
                encoder.encodeNativeFrame(frame);
            }
            encoder.finish();
            mp4 = Files.readAllBytes(file.toPath());
            file.delete();
        }
        // put creates DCIM/Camera, which both writes below need; the empty file is then
        // overwritten with the photo.
        put(PHOTO, 0);
        Files.write(Paths.get(ROOT + PHOTO), jpeg);
        Files.write(Paths.get(ROOT + VIDEO), mp4);
        // For a 1,200,000-byte JPEG this gives 1,200,000 - 200,000 = 1,000,000, the size the
        // PICTURE_PHOTO row must show.
        photoSize = (long) (jpeg.length - jpeg.length / 6f);        // support.db keeps a sixth of a photo

        // items, size, selected (the rest are "careful": unselected at first)
        junk.put(GarbageType.AD, new long[]{2, 3000, 1});
        junk.put(GarbageType.CACHE, new long[]{2, 3500, 1});
        junk.put(GarbageType.UNINSTALL_REMAIN, new long[]{1, 3000, 1});
        junk.put(GarbageType.NOTINSTALLED_APK, new long[]{1, 4000, 1});
        junk.put(GarbageType.PICTURE_PHOTO, new long[]{1, photoSize, 1});
        junk.put(GarbageType.VIDEO, new long[]{1, (long) (mp4.length - mp4.length / 8f), 1});
        junk.put(GarbageType.APPCACHE, new long[]{1, 5000, 1});
        junk.put(GarbageType.THUMBNAIL, new long[]{1, 900, 1});
        junk.put(GarbageType.MUSIC, new long[]{1, 5000, 0});
        junk.put(GarbageType.GIF, new long[]{1, 6000, 0});
        junk.put(GarbageType.COMPRESSED, new long[]{1, 7000, 0});
        junk.put(GarbageType.DOCUMENT, new long[]{1, 8000, 0});
        junk.put(GarbageType.BIGFILE, new long[]{1, 11 << 20, 0});

        // Registers Media under the authority media, so the engine's media-store queries reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.cachy";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(info.packageName);
        stats.cacheSize = 5000;
        // An installed package whose stats report a 5000-byte cache, which becomes the APPCACHE
        // row.
        shadowOf(app.getPackageManager()).addPackage(info, stats);
        // the app prepared its rules at start, before this media store existed: prepare them again
        app.getTracker().prepare(true, false, false, true);
    }

    /**
     * The stages a Hold can stop at; a Hold built with -1 matches none of them and parks only
     * where a subclass calls hold(p, -1) itself.
     */
    static final int BEGIN = 0, PROGRESS = 1, DONE = 2;

    /** Holds the engine's task of one kind in its first begin, progress or done callback until released. */
    static class Hold extends ScanCallback
    {
        final Class<?> kind;
        final int at;
        /**
         * reached falls to zero once the engine thread is parked; go is what the test counts down
         * to let it continue.
         */
        final CountDownLatch reached = new CountDownLatch(1), go = new CountDownLatch(1);

        Hold(Class<?> kind, int at) { this.kind = kind; this.at = at; }

        /**
         * Parks the calling thread on go the first time a param of the given kind reaches the
         * given stage; once reached is zero, every later call on any thread passes straight
         * through.
         */
        void hold(BaseParam p, int here)
        {
            if (kind.isInstance(p) && here == at && reached.getCount() > 0) {
                reached.countDown();
                try { go.await(); } catch (InterruptedException e) { }
            }
        }
        @Override public void onScanBegin(FileSystem fs, int id, BaseParam p) { hold(p, BEGIN); }
        @Override public void onScanDone(FileSystem fs, int id, BaseParam p, BaseResult r) { hold(p, DONE); }
        @Override public void onScanItem(FileSystem fs, int id, BaseParam p, BaseResult r) { }
        @Override public void onScanPath(FileSystem fs, int id, BaseParam p, String s) { }
        @Override public void onScanProgress(FileSystem fs, int id, BaseParam p, String k, long v, long m) { hold(p, PROGRESS); }
        @Override public void onScanEnded(FileSystem fs, int id, BaseParam p, boolean c) { }
        /**
         * False for every check; only the cleanup Hold below answers true.
         */
        @Override public boolean onScanCheck(FileSystem fs, int id, Object o) { return false; }
        @Override public void onScanPaused(FileSystem fs, int id, BaseParam p) { }
        @Override public void onScanResumed(FileSystem fs, int id, BaseParam p) { }
    }

    /**
     * Every Hold a test registered, kept so teardown can release and remove it.
     */
    final List<Hold> holds = new ArrayList<>();

    /**
     * Registers the Hold with the tracker before the screen opens, so its first callbacks are
     * already seen.
     */
    Hold hold(Class<?> kind, int at)
    {
        Hold hold = new Hold(kind, at);
        holds.add(hold);
        app.getTracker().addListener(hold);
        return hold;
    }

    @After
    public void removeTree()
    {
        // Releasing comes before removal, so a thread still parked in a callback cannot stay
        // blocked past the test.
        for (Hold hold : holds) {
            hold.go.countDown();
            app.getTracker().removeListener(hold);
        }
        for (String top : TOP) {
            delete(new File(ROOT + top));
        }
    }

    /**
     * Depth-first: children go first since a non-empty directory cannot be deleted; listFiles
     * gives null for a plain or missing file, which ends the recursion.
     */
    static void delete(File file)
    {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /**
     * Writes size zero bytes, creating any missing parent folders first.
     */
    static void put(String path, int size) throws Exception
    {
        File file = new File(ROOT + path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[size]); }
    }

    static boolean exists(String path)
    {
        return new File(ROOT + path).exists();
    }

    ActJunkClean open()
    {
        // Opening the screen also starts the scan, which the Hold tests rely on.
        return Robolectric.buildActivity(ActJunkClean.class).setup().get();
    }

    ActJunkClean scanned() throws Exception
    {
        ActJunkClean act = open();
        // The stop control hides once the scan has ended, which marks the list as final; the wait
        // is up to 60 s.
        waitFor(() -> act.findViewById(R.id.stopActView).getVisibility() == View.GONE, 60000);
        return act;
    }

    static ExpandableListView list(ActJunkClean act)
    {
        return act.findViewById(R.id.expandableListView);
    }

    String name(GarbageType type)
    {
        return CommonUtils.garbageTypeName(app, type);
    }

    View group(ActJunkClean act, GarbageType type)
    {
        return row(act, type, -1);
    }

    View child(ActJunkClean act, GarbageType type, int child)
    {
        return row(act, type, child);
    }

    /** A category's group row, or one of its children, bound as the list binds them. */
    View row(ActJunkClean act, GarbageType type, int child)
    {
        // Binds each group row without a recycled view and matches its first visible text against
        // the category's display name; a negative child returns that group row, otherwise the
        // child at that index, and null when no group carries the name.
        ExpandableListAdapter adapter = list(act).getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, list(act));
            if (visibleTexts(row).get(0).equals(name(type))) {
                return child < 0 ? row : adapter.getChildView(i, child, false, null, list(act));
            }
        }
        return null;
    }

    String cleanButton(ActJunkClean act)
    {
        return ((TextView) act.findViewById(R.id.cleanActView)).getText().toString();
    }

    String clean(long size)
    {
        // The expected clean-button label: the prefix, a space and the formatted size.
        return app.getString(R.string.ActJunkClean_CleanButtonPrefix) + " " + CommonUtils.formatSize(size, true);
    }

    long selected()
    {
        // Bytes times the selection flag, so categories unselected at first add 0.
        return junk.values().stream().mapToLong(v -> v[1] * v[2]).sum();
    }

    @Test
    public void scanListsEachCategoryWithItsFilesAndSizes() throws Exception
    {
        // Parking the scan in its done callback leaves the list filled but the scan not ended, so
        // the in-progress state can be checked.
        Hold hold = hold(ScanParam.class, DONE);
        ActJunkClean act = open();
        waitFor(() -> hold.reached.getCount() == 0, 60000);     // all found, not yet ended
        waitFor(() -> true, 0);
        BaseProgressBar progress = act.findViewById(R.id.progressV);
        assertTrue(progress.getProgress() > 0 && progress.getProgress() <= progress.getMax());
        assertFalse(list(act).isEnabled());
        assertTrue(((TextView) act.findViewById(R.id.topic)).length() > 0);
        // Lets the scan finish; the stop control then hides.
        hold.go.countDown();
        waitFor(() -> act.findViewById(R.id.stopActView).getVisibility() == View.GONE, 30000);

        assertTrue(list(act).isEnabled());
        assertEquals(app.getString(R.string.Engine_EndScan), ((TextView) act.findViewById(R.id.topic)).getText().toString());
        ExpandableListAdapter adapter = list(act).getExpandableListAdapter();
        assertEquals(junk.size(), adapter.getGroupCount());
        long total = 0;
        for (GarbageType type : junk.keySet()) {
            long[] expected = junk.get(type);
            List<String> row = new ArrayList<>(Arrays.asList(name(type), "(" + expected[0] + ")", CommonUtils.formatSize(expected[1], true)));
            // Photo and video rows carry the safe-option label between the count and the size.
            if (type == GarbageType.PICTURE_PHOTO || type == GarbageType.VIDEO) {
                row.add(2, app.getString(R.string.ActJunkClean_SafeOptItem));
            }
            assertEquals(row, visibleTexts(group(act, type)));
            total += expected[1];
        }
        // the ad item holds both ad files
        assertEquals(Arrays.asList("wechat ads", "(2)", CommonUtils.formatSize(2000, true)), visibleTexts(child(act, GarbageType.AD, 0)));
        // The banner shows the total of every category, unselected ones included, while the button
        // shows only the selected sum.
        assertEquals(CommonUtils.formatSize(total, false), ((TextView) act.findViewById(R.id.banner).findViewById(R.id.count)).getText().toString());
        assertEquals(clean(selected()), cleanButton(act));
    }

    @Test
    public void stopEndsTheScan() throws Exception
    {
        // Parks at the first progress callback so the stop click surely lands while the scan runs.
        Hold hold = hold(ScanParam.class, PROGRESS);
        ActJunkClean act = open();
        waitFor(() -> hold.reached.getCount() == 0, 30000);     // the scan has begun

        act.findViewById(R.id.stopActView).performClick();
        hold.go.countDown();

        // The stop control hides at once, while the engine thread may still be parked.
        assertEquals(View.GONE, act.findViewById(R.id.stopActView).getVisibility());
        waitFor(() -> !app.getTracker().isBusy(), 30000);
        waitFor(() -> list(act).isEnabled(), 10000);
        assertEquals(app.getString(R.string.Tip_ScanCanceled), ShadowToast.getTextOfLatestToast());
        // A cancelled scan leaves no categories in the list.
        assertEquals(0, list(act).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void checkboxesKeepTheSelectedSizeAndPhotoPromptIsShownOnce() throws Exception
    {
        ActJunkClean act = scanned();
        long selected = selected();

        child(act, GarbageType.AD, 0).findViewById(R.id.checkbox).performClick();     // the WeChat ads
        // The WeChat ads item is 2000 of the AD row's 3000 bytes.
        selected -= 2000;
        assertEquals(clean(selected), cleanButton(act));

        group(act, GarbageType.MUSIC).findViewById(R.id.checkbox).performClick();
        selected += 5000;
        assertEquals(clean(selected), cleanButton(act));

        // unchecking a photo first asks whether to give up its compression
        child(act, GarbageType.PICTURE_PHOTO, 0).findViewById(R.id.checkbox).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(visibleTexts(prompt.getWindow().getDecorView()).contains(app.getString(R.string.ActJunkClean_UnCheckPhotoCompressTipTitle)));
        // Confirming the prompt completes the uncheck, taking photoSize off the selection.
        prompt.findViewById(R.id.popPositive).performClick();
        selected -= photoSize;
        assertEquals(clean(selected), cleanButton(act));

        // checked again and unchecked again: no second prompt
        child(act, GarbageType.PICTURE_PHOTO, 0).findViewById(R.id.checkbox).performClick();
        child(act, GarbageType.PICTURE_PHOTO, 0).findViewById(R.id.checkbox).performClick();
        // The same dialog object shows that no new prompt was built.
        assertSame(prompt, ShadowDialog.getLatestDialog());
        assertEquals(clean(selected), cleanButton(act));
    }

    @Test
    public void anItemThatTurnsCarefulLeavesTheSelectedSize() throws Exception
    {
        // the removed app's critical file is walked only once its plain file is listed
        String critical = "Android/data/com.example.removedapp/files/download/cache/part1.tmp";
        put(critical, 1000);
        CountDownLatch plainListed = new CountDownLatch(1);
        // Stage -1 means this Hold never parks; it only orders two path reports, holding the
        // critical file's scan report for up to 10 s until r1.dat has been reported for analysis.
        Hold order = new Hold(ScanParam.class, -1) {
            @Override public void onScanPath(FileSystem fs, int id, BaseParam p, String s)
            {
                if (s.equals(app.getString(R.string.Engine_AnalyzeFile) + "removedapp/r1.dat")) {
                    plainListed.countDown();
                } else if (s.equals(app.getString(R.string.Engine_ScanFile) + critical)) {
                    try { plainListed.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                }
            }
        };
        holds.add(order);
        app.getTracker().addListener(order);

        ActJunkClean act = scanned();
        // Zero shows the analysis report really arrived before the scan ended.
        assertEquals(0, plainListed.getCount());
        // the whole removed app's item is careful now: unchecking all the others selects nothing
        PrefsManager.getInstance().setBoolean("FirstUnCheckExclusivePhoto", false);
        PrefsManager.getInstance().setBoolean("FirstUnCheckExclusiveVideo", false);
        for (GarbageType type : junk.keySet()) {
            // Unchecks every category selected at first except the removed app's; the button then
            // showing no selection proves that category now adds nothing.
            if (junk.get(type)[2] == 1 && type != GarbageType.UNINSTALL_REMAIN) {
                group(act, type).findViewById(R.id.checkbox).performClick();
            }
        }
        assertEquals(app.getString(R.string.cmn_no_selection), cleanButton(act));
        act.findViewById(R.id.cleanActView).performClick();
        assertEquals(app.getString(R.string.Tip_ScanNoGarbageSelected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aThumbnailTaskReplacesThePendingOneOfItsId() throws Exception
    {
        // every worker held in a task, so the tasks queued after it are pending
        CountDownLatch go = new CountDownLatch(1);
        Set<Thread> workers = ConcurrentHashMap.newKeySet();
        // 64 blocking tasks with distinct negative ids; the workers take some of them and the rest
        // wait in the queue.
        for (int i = 0; i < 64; i++) {
            AsyncExecutor.enqueue(new AsyncExecutor.Task() {
                @Override public void execute()
                {
                    workers.add(Thread.currentThread());
                    try { go.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                }
            }, -1 - i);
        }
        // Four distinct worker threads must be parked before the test tasks are queued, so none of
        // those can start early.
        waitFor(() -> workers.size() == 4, 10000);
        AtomicInteger runs = new AtomicInteger();
        for (int i = 0; i < 40; i++) {
            AsyncExecutor.enqueue(new AsyncExecutor.Task() {
                @Override public void execute() { runs.incrementAndGet(); }
            }, i / 2);
        }
        // Releases the blockers; each join waits at most 10 s for a worker.
        go.countDown();
        for (Thread worker : workers) {
            worker.join(10000);
        }
        assertEquals(20, runs.get());
    }

    @Test
    public void aCopiedCleanResultKeepsItsCategoryTotals()
    {
        CleanResult result = new CleanResult();
        result.accumulate(GarbageType.AD, 3000, 2);
        // The totals are read from the clone, not from the original result.
        CleanResult.CategoryStat copied = ((CleanResult) result.clone()).categoryResults.get(GarbageType.AD);
        assertEquals(3000, copied.size);
        assertEquals(2, copied.fileCount);
    }

    @Test
    public void itemDialogListsItsFiles() throws Exception
    {
        ActJunkClean act = scanned();

        child(act, GarbageType.AD, 0).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(visibleTexts(dialog.getWindow().getDecorView()).containsAll(Arrays.asList("wechat ads", CommonUtils.formatSize(2000, true))));
        // The count line begins with the suffixed count format filled with 2.
        assertTrue(((TextView) dialog.findViewById(R.id.count)).getText().toString().startsWith(String.format(app.getString(R.string.ActJunkClean_ItemFilesCountSuffixed), "2")));
        // The file list shows only after the expand mark is clicked.
        dialog.findViewById(R.id.expandMark).performClick();
        ListView files = dialog.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, files.getVisibility());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            names.add(visibleTexts(files.getAdapter().getView(i, null, files)).get(0));
        }
        // Full paths, lower-cased, a1 before a2.
        assertEquals(Arrays.asList((ROOT + "tencent/ads/a1.dat").toLowerCase(), (ROOT + "tencent/ads/a2.dat").toLowerCase()), names);
    }

    @Test
    public void cleanPressedDuringTheScanDeletesOnlyTheCheckedItems() throws Exception
    {
        // The scan stays parked in its done callback until teardown, so the clean is pressed and
        // runs while the scan has not ended.
        Hold hold = hold(ScanParam.class, DONE);
        ActJunkClean act = open();
        waitFor(() -> hold.reached.getCount() == 0, 60000);     // all listed, the scan not ended
        waitFor(() -> true, 0);

        act.findViewById(R.id.cleanActView).performClick();
        // Confirms the clean prompt; the screen finishes once the clean is over.
        ShadowDialog.getLatestDialog().findViewById(R.id.popPositive).performClick();
        waitFor(act::isFinishing, 30000);

        // Files of selected categories are gone; files of unselected categories stay.
        for (String gone : new String[]{"tencent/ads/a1.dat", "removedapp/r1.dat", "Download/old.apk", THUMB}) {
            assertFalse(gone, exists(gone));
        }
        for (String kept : new String[]{"Download/Song.MP3", "Download/anim.gif", "Download/pack.zip", "Download/notes.pdf", "Download/huge.bin"}) {
            assertTrue(kept, exists(kept));
        }
    }

    @Test
    public void cleanPausesResumesDeletesTheSelectionAndShowsResultAndHistory() throws Exception
    {
        ActJunkClean act = scanned();
        assertEquals(View.GONE, act.findViewById(R.id.action).getVisibility());    // no history yet
        // Parks the clean in its begin callback so the pause click lands before any file is
        // deleted.
        Hold hold = hold(CleanParam.class, BEGIN);

        act.findViewById(R.id.cleanActView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popPositive).performClick();
        waitFor(() -> hold.reached.getCount() == 0, 30000);
        TextView pause = act.findViewById(R.id.stopActView);
        pause.performClick();
        hold.go.countDown();
        waitFor(() -> app.getString(R.string.Tip_CleanPaused).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(app.getString(R.string.ActJunkClean_Resume), pause.getText().toString());
        // Half a second into the pause, with queued UI work run, the first ad file must still
        // exist.
        Thread.sleep(500);
        waitFor(() -> true, 0);
        assertTrue(exists("tencent/ads/a1.dat"));                 // paused: nothing cleaned

        // The label flips back to Pause at once on resume.
        pause.performClick();
        assertEquals(app.getString(R.string.ActJunkClean_Pause), pause.getText().toString());
        waitFor(act::isFinishing, 30000);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.Tip_CleanResumed)));

        for (String gone : new String[]{"tencent/ads/a1.dat", "tencent/ads/a2.dat", "tencent/micromsg/cache/c1.tmp", "Android/data/com.tencent.mm/MicroMsg/cache/deep.tmp",
                "Download/splash_ad/s1.dat", "removedapp/r1.dat", "Download/old.apk", THUMB, PHOTO}) {
            assertFalse(gone, exists(gone));
        }
        // White-listed files stay although their folders were cleaned.
        for (String kept : new String[]{"tencent/micromsg/backup/kept.dat", "Download/keep_me/k.zip", "Download/Song.MP3", "Download/anim.gif", "Download/pack.zip", "Download/notes.pdf", "Download/huge.bin"}) {
            assertTrue(kept, exists(kept));
        }
        // the photo is recompressed into a smaller jpg, which the media scanner is told of
        File photo = new File(ROOT + "DCIM/Camera/IMG_1.jpg");
        assertTrue(photo.length() > 0 && photo.length() < jpeg.length);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(photo).equals(i.getData())));
        // and the video is re-encoded in place
        assertTrue(new File(ROOT + VIDEO).length() > 0 && new File(ROOT + VIDEO).length() < mp4.length);
        long cleaned = selected();
        // The banner's target value, not its animated text, must equal the selected sum.
        assertEquals(cleaned, ((UIStorageSizeTextView) act.findViewById(R.id.banner).findViewById(R.id.count)).getTarget());
        assertTrue(PrefsManager.getInstance().getLong("LastCleanTime", 0) > 0);

        // the result screen
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(ActCleanFinished.class.getName(), next.getComponent().getClassName());
        ActCleanFinished result = Robolectric.buildActivity(ActCleanFinished.class, next).setup().get();
        waitFor(() -> ((LinearLayout) result.findViewById(R.id.cleanListLayout)).getChildCount() > 0, 10000);
        assertEquals(CommonUtils.formatSize(cleaned, true), ((TextView) result.findViewById(R.id.cleanedSize)).getText().toString());
        assertEquals(String.format(app.getString(R.string.ActCleanFinished_ResultDesc), CommonUtils.formatSize(cleaned, true), "0"),
                ((TextView) result.findViewById(R.id.cleanedDesc)).getText().toString());
        // One result row per category selected at first, eight here.
        assertEquals(junk.values().stream().filter(v -> v[2] == 1).count(), ((LinearLayout) result.findViewById(R.id.cleanListLayout)).getChildCount());

        // the history, from the junk screen's History action
        waitFor(() -> !app.getTracker().isBusy(), 30000);
        ActJunkClean again = open();
        TextView history = again.findViewById(R.id.action);
        // The History action shows only once a clean has been recorded; the first screen of this
        // test had it hidden.
        assertEquals(View.VISIBLE, history.getVisibility());
        history.performClick();
        next = shadowOf(again).getNextStartedActivity();
        ActHistoricalOccupancy occupancy = Robolectric.buildActivity(ActHistoricalOccupancy.class, next).setup().get();
        waitFor(() -> ((TextView) occupancy.findViewById(R.id.text1)).length() > 0, 10000);
        assertEquals(String.format(app.getString(R.string.ActHistoricalOccupancy_HistoricalCleanDesc), CommonUtils.formatSize(cleaned, true)),
                ((TextView) occupancy.findViewById(R.id.text1)).getText().toString());
        // The history lists the same eight categories.
        assertEquals(junk.values().stream().filter(v -> v[2] == 1).count(), ((ListView) occupancy.findViewById(R.id.listView)).getAdapter().getCount());
    }

    static long threads(String name)
    {
        // Counts live threads with exactly this name, to see whether engine workers have ended.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals(name)).count();
    }

    /** The pictures under the made storage that this process holds open. */
    static List<String> openPictures()
    {
        List<String> open = new ArrayList<>();
        // Each entry of /proc/self/fd links to what that descriptor has open; where the folder is
        // absent listFiles gives null and the list stays empty.
        File[] fds = new File("/proc/self/fd").listFiles();
        for (int i = 0; fds != null && i < fds.length; i++) {
            try {
                String target = Files.readSymbolicLink(fds[i].toPath()).toString();
                // Only pictures under the made root, matched case-insensitively so both IMG_1.JPG
                // and IMG_1.jpg count.
                if (target.startsWith(ROOT) && target.toLowerCase().contains(".jpg")) {
                    open.add(target);
                }
            } catch (Exception e) {
                // closed meanwhile
            }
        }
        return open;
    }

    @Test
    public void aFolderWalkedAfterTheOtherWalkersWentIdleIsListedWhole() throws Exception
    {
        // the Download folder's walker is held until the other walkers have had an idle second
        Hold download = new Hold(ScanParam.class, -1) {
            @Override public void onScanPath(FileSystem fs, int id, BaseParam p, String s)
            {
                long end = System.currentTimeMillis() + 3000;
                // Polls every 20 ms while the Download walk is being reported and another
                // ScanFileThread is alive, giving up after 3 s.
                while (s.equals(app.getString(R.string.Engine_ScanFile) + "Download/") && threads("ScanFileThread") > 1 && System.currentTimeMillis() < end) {
                    try { Thread.sleep(20); } catch (InterruptedException e) { }
                }
            }
        };
        holds.add(download);
        app.getTracker().addListener(download);

        ActJunkClean act = scanned();
        // Every category is still listed despite the late walk.
        assertEquals(junk.size(), list(act).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void backDuringTheCleanupEndsItsPictureWorkers() throws Exception
    {
        ActJunkClean act = scanned();
        // Parks the clean when it reports the cleanup start, through hold(p, -1), which matches
        // this Hold's stage of -1.
        Hold cleanup = new Hold(CleanParam.class, -1) {
            @Override public void onScanPath(FileSystem fs, int id, BaseParam p, String s)
            {
                if (s.equals(app.getString(R.string.Engine_BeginCleanup))) {
                    hold(p, -1);
                }
            }
            // Answers true to every check call during this clean.
            @Override public boolean onScanCheck(FileSystem fs, int id, Object o) { return true; }
        };
        holds.add(cleanup);
        app.getTracker().addListener(cleanup);
        act.findViewById(R.id.cleanActView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popPositive).performClick();
        waitFor(() -> cleanup.reached.getCount() == 0, 30000);     // the picture workers run

        // Back is pressed while the cleanup is parked; the release that follows lets the engine
        // run on with the screen gone.
        act.findViewById(R.id.caption).findViewById(R.id.back).performClick();
        cleanup.go.countDown();
        waitFor(() -> !app.getTracker().isBusy(), 30000);
        // All CleanDispatchThread threads must end within 10 s.
        waitFor(() -> threads("CleanDispatchThread") == 0, 10000);
    }

    @Test
    public void picturesAreClosedAfterTheScanAndTheCleanThatLogsTheCompressedSize() throws Exception
    {
        ActJunkClean act = scanned();
        // The scan must have closed every picture it read.
        assertEquals(Collections.emptyList(), openPictures());
        List<Long> compressed = new CopyOnWriteArrayList<>();
        // Collects the value of each compress-image record into a copy-on-write list read later by
        // the test thread.
        app.getAnalytics().setListener(new StatStore.StatListener() {
            @Override public void onRecordAdded(StatStore store, int device, String key, String instance, long counter, long value)
            {
                if (key.equals("Engine.CompressImage")) {
                    compressed.add(value);
                }
            }
        });

        act.findViewById(R.id.cleanActView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popPositive).performClick();
        waitFor(act::isFinishing, 30000);
        waitFor(() -> !app.getTracker().isBusy(), 30000);
        assertEquals(Collections.emptyList(), openPictures());
        // Exactly one compression was logged, and its value equals the new file's length.
        assertEquals(Collections.singletonList(new File(ROOT + "DCIM/Camera/IMG_1.jpg").length()), compressed);
    }

    /** The history bar takes proportions given after its layout without waiting for another. */
    @Test
    public void historyBarRedrawsNewProportionsAtOnce() throws Exception
    {
        ActHistoricalOccupancy occupancy = Robolectric.buildActivity(ActHistoricalOccupancy.class).setup().get();
        waitFor(() -> ((TextView) occupancy.findViewById(R.id.text1)).length() > 0, 10000);
        UIOccupancyView bar = occupancy.findViewById(R.id.occupancyView);
        // The proportions are given after the screen's layout has already run.
        bar.setProportions(new ArrayList<>(Arrays.asList(new Pair<>(GarbageType.AD, 5L), new Pair<>(GarbageType.MUSIC, 15L))));
        waitFor(() -> true, 0);
        // One draw on a bare canvas must already use a shader built from the new proportions.
        bar.draw(new Canvas());
        assertNotNull(bar.getShapeDrawable().getPaint().getShader());
    }
}
