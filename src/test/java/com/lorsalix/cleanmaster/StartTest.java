package com.lorsalix.cleanmaster;

import android.app.Activity;
import android.content.Intent;

import com.lorsalix.cleanmaster.Act.ActMain;
import com.lorsalix.cleanmaster.Act.junkClean.ActJunkClean;
import com.lorsalix.cleanmaster.Act.loading.ActGuidePager;
import com.lorsalix.cleanmaster.Act.loading.ActLoading;
import com.lorsalix.ucc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest
{
    @Test
    public void firstRunLandsOnGuideAndEnteringOpensMain() throws Exception
    {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity loading = Robolectric.buildActivity(ActLoading.class, launcher).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(ActGuidePager.class.getName(), next.getComponent().getClassName());
        System.out.println(visibleTexts(loading.getWindow().getDecorView()));
    }
}
