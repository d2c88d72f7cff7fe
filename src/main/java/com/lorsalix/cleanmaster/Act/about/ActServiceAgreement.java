/*
 * Shows the service agreement: a caption with a back button and a title, and a WebView that loads
 * a bundled HTML asset. The WebView's timers are paused and resumed with the activity, and in
 * onDestroy the view is hidden and then destroyed.
 */
package com.lorsalix.cleanmaster.Act.about;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.ucc.R;

public class ActServiceAgreement extends LanguageAwareActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_service_agreement);

        setupCaption();
        setupWebView();
    }

    private void setupCaption() {
        View layout = findViewById(R.id.caption);
        layout = layout.findViewById(R.id.back);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActServiceAgreement.Back");
                finish();
            }
        });

        TextView text = (TextView)findViewById(R.id.caption).findViewById(R.id.indexTxt);
        text.setText(getResources().getString(R.string.about_service_agreement));
    }

    private void setupWebView() {
        WebView webView = (WebView)findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        // LOAD_CACHE_ONLY keeps the WebView off the network; the page itself is a local asset
        // file.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);

        // The plugin setting is applied only below JELLY_BEAN_MR2, the releases where that setting
        // still applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }

        // Returning true consumes the long press, so the WebView's default selection handling
        // never starts.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        // Setting any WebViewClient keeps link loads inside this WebView instead of handing them
        // to another app; the finish callback does nothing.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        webView.loadUrl("file:///android_asset/www/service_agreement.html");
    }
    /**
     * pauseTimers is process-wide in WebView, so it pauses timers for all WebViews, not just this
     * one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ((WebView)findViewById(R.id.webView)).pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((WebView)findViewById(R.id.webView)).resumeTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        WebView webView = ((WebView)findViewById(R.id.webView));
        // The view is hidden before destroy, so it is not drawn while it is torn down.
        webView.setVisibility(View.GONE);
        webView.destroy();
    }
}
