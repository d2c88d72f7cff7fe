package com.lorsalix.cleanmaster.Act.junkClean;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.lorsalix.cleanmaster.AppTest;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ActJunkCleanTest extends AppTest
{
    public static class Media extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o)
        {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            System.out.println("MEDIA QUERY " + uri);
            c.addRow(new Object[]{CommonUtils.externalRoot + (uri.toString().contains("thumb") ? "DCIM/.thumbnails/1.jpg" : "DCIM/Camera/IMG_1.JPG")});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void put(String rel, int size) throws Exception
    {
        File f = new File(CommonUtils.externalRoot + rel);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[size]); }
    }

    @Test
    public void explore() throws Exception
    {
        System.out.println("ROOT " + CommonUtils.externalRoot + " ENV " + Environment.getExternalStorageDirectory());
        put("tencent/ads/a1.dat", 1000);
        put("tencent/micromsg/cache/c1.tmp", 2000);
        put("removedapp/r1.dat", 3000);
        put("Download/old.apk", 4000);
        put("Download/Song.MP3", 5000);
        put("Download/anim.gif", 6000);
        put("Download/pack.zip", 7000);
        put("Download/notes.pdf", 8000);
        put("DCIM/.thumbnails/1.jpg", 900);
        Robolectric.setupContentProvider(Media.class, "media");
        PackageInfo pi = new PackageInfo(); pi.packageName = "com.example.cachy";
        pi.applicationInfo = new ApplicationInfo(); pi.applicationInfo.packageName = pi.packageName;
        PackageStats ps = new PackageStats(pi.packageName); ps.cacheSize = 5000;
        shadowOf(app.getPackageManager()).addPackage(pi, ps);

        ActivityController<ActJunkClean> c = Robolectric.buildActivity(ActJunkClean.class).setup();
        ActJunkClean act = c.get();
        View stop = act.findViewById(R.id.stopActView);
        waitFor(() -> stop.getVisibility() == View.GONE, 30000);
        ExpandableListView list = act.findViewById(R.id.expandableListView);
        ExpandableListAdapter ad = list.getExpandableListAdapter();
        for (int i = 0; i < ad.getGroupCount(); i++) {
            System.out.println("GROUP " + visibleTexts(ad.getGroupView(i, false, null, list)));
            for (int j = 0; j < ad.getChildrenCount(i); j++)
                System.out.println("   CHILD " + visibleTexts(ad.getChildView(i, j, false, null, list)));
        }
        System.out.println("BANNER " + visibleTexts(act.findViewById(R.id.banner)));
    }
}
