/*
 * Robolectric tests of the about, service-agreement and settings screens. Each test builds an
 * activity, reads the texts it shows and clicks its list rows and buttons. It then follows the
 * intents those clicks start into the next activity. The language case takes the settings screen
 * through the picker twice and checks both the stored preference and the texts of a restarted
 * screen.
 */
package com.lorsalix.cleanmaster.Act;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorsalix.cleanmaster.Act.about.ActAboutUs;
import com.lorsalix.cleanmaster.Act.about.ActServiceAgreement;
import com.lorsalix.cleanmaster.Act.settings.ActSettingLanguage;
import com.lorsalix.cleanmaster.Act.settings.ActSettings;
import com.lorsalix.cleanmaster.AppTest;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.ucc.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AboutSettingsTest extends AppTest
{
    /**
     * Idles the main looper first so pending layout has run. It then turns an adapter position
     * into a child index, since a ListView keeps children only for visible rows: position 1 with
     * the first visible at 0 gives child 1.
     */
    private static View row(Activity act, int position)
    {
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) act.findViewById(R.id.listView);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void aboutShowsBannerAndDeclarationAndShares()
    {
        ActAboutUs about = Robolectric.buildActivity(ActAboutUs.class).setup().get();
        List<String> texts = visibleTexts(about.getWindow().getDecorView());
        assertTrue(texts.contains(about.getString(R.string.app_name_capital) + " 1.0"));
        assertTrue(texts.contains(about.getString(R.string.app_cooperation)));
        // The texts are joined with "|" so the declaration sentence is found as a substring even
        // inside a longer text.
        assertTrue(String.join("|", texts).contains("only deletes the files you select"));

        about.findViewById(R.id.share).performClick();
        // The share button starts a chooser, not the send intent itself. The send intent rides
        // inside the chooser as EXTRA_INTENT, carrying the share text.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(about.getString(R.string.about_share_to), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(about.getString(R.string.about_share_content_str), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutOpensTheServiceAgreementWhichLoadsItsAsset() throws Exception
    {
        ActAboutUs about = Robolectric.buildActivity(ActAboutUs.class).setup().get();
        row(about, 0).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(ActServiceAgreement.class.getName(), next.getComponent().getClassName());

        ActServiceAgreement agreement = Robolectric.buildActivity(ActServiceAgreement.class, next).setup().get();
        WebView web = (WebView) agreement.findViewById(R.id.webView);
        assertEquals("file:///android_asset/www/service_agreement.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset throws if the page the WebView points at is missing from the packaged
        // assets, so the URL check alone is not enough to pass.
        agreement.getAssets().open("www/service_agreement.html").close();
    }

    @Test
    @Config(qualifiers = "fr")    // a device language the app has no strings of its own for
    public void choosingChineseStoresItAndScreensRestartInChineseAndSystemGoesBack()
    {
        ActSettings settings = Robolectric.buildActivity(ActSettings.class).setup().get();
        // With no French strings the screen falls back to its default English texts. Row 1 shows
        // the language label and the current choice.
        assertEquals(List.of("Language", "System default"), visibleTexts(row(settings, 1)));

        // Row 0, system default, is marked at first and row 2, Chinese, is picked. The stored
        // value becomes "zh" and the row relabels at once, before any restart.
        pickLanguage(settings, 0, 2);
        assertEquals("zh", PrefsManager.getInstance().getString("Language", "system"));
        assertEquals(List.of("语言", "中文"), visibleTexts(row(settings, 1)));

        settings.onWindowFocusChanged(true);    // the open screen restarts in the new language
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActSettings.class.getName(), restart.getComponent().getClassName());
        ActSettings again = Robolectric.buildActivity(ActSettings.class, restart).setup().get();
        assertTrue(visibleTexts(again.getWindow().getDecorView()).contains("设置"));

        // Going back from Chinese, row 2 is now the marked one, and picking row 0 stores "system"
        // again.
        pickLanguage(again, 2, 0);
        assertEquals("system", PrefsManager.getInstance().getString("Language", "system"));
        assertEquals(List.of("Language", "System default"), visibleTexts(row(again, 1)));
    }

    /** Opens the language picker from the settings row, checks the marked row, clicks a choice and hands its result back. */
    private static void pickLanguage(ActSettings settings, int checked, int choice)
    {
        row(settings, 1).performClick();
        // The picker is started for a result, so it is taken from the started-for-result queue
        // rather than the plain one.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ActSettingLanguage.class.getName(), picker.getComponent().getClassName());
        ActSettingLanguage lang = Robolectric.buildActivity(ActSettingLanguage.class, picker).setup().get();
        assertEquals(View.VISIBLE, row(lang, checked).findViewById(R.id.icon).getVisibility());
        assertEquals(View.GONE, row(lang, choice).findViewById(R.id.icon).getVisibility());
        row(lang, choice).performClick();
        assertTrue(lang.isFinishing());
        // Only the picker's result code is delivered, with null data, yet row 1 is expected to
        // show the new choice afterwards.
        shadowOf(settings).receiveResult(picker, shadowOf(lang).getResultCode(), null);
    }
}
