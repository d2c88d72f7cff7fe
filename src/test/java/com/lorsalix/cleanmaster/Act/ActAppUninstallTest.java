package com.lorsalix.cleanmaster.Act;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.widget.ListView;

import com.lorsalix.cleanmaster.AppTest;
import com.lorsalix.ucc.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ActAppUninstallTest extends AppTest
{
    private void install(String pkg, String label, boolean system, long size)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = (system ? "/system/app/" : "/data/app/") + pkg + ".apk";
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageStats stats = new PackageStats(pkg);
        stats.codeSize = size;
        shadowOf(app.getPackageManager()).addPackage(info, stats);
    }

    @Test
    public void explore() throws Exception
    {
        install("com.example.big", "Big", false, 30L << 20);
        install("com.example.small", "Small", false, 5L << 20);
        install("com.example.sys", "Sys", true, 10L << 20);
        ActAppUninstall act = Robolectric.buildActivity(ActAppUninstall.class).setup().get();
        ListView list = act.findViewById(R.id.listView);
        try { waitFor(() -> list.getChildCount() == 3, 5000); } finally {
        System.out.println("count=" + list.getAdapter().getCount() + " children=" + list.getChildCount() + " " + visibleTexts(act.getWindow().getDecorView()));
        }
    }
}
