/*
 * Builds the about screen. onCreate inflates the layout, wires the back and share buttons, fills
 * the banner with the app name and version, and fills a two-row list. The list adapter shows the
 * service agreement as a plain text row that opens ActServiceAgreement when tapped, and the
 * especially-declare row as a title plus a body read from a bundled HTML asset. Row count, row
 * types and tap targets all come from itemTitleIds. Each row bind also queues a scroll of the
 * enclosing ScrollView back to the top.
 */
package com.lorsalix.cleanmaster.Act.about;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIExpandedListView;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/***********************************************************************************************************************
 * 关于我们
 **********************************************************************************************************************/
public class ActAboutUs extends LanguageAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the three setup calls, because each of them finds its
        // views by id.
        setContentView(R.layout.act_about_us);

        bindClickListeners();
        setupBanner();
        setupList();
    }

    private void bindClickListeners()
    {
        // One listener serves both buttons and dispatches on the clicked view's id; any other id
        // falls through and does nothing.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.back: {
                        AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActAboutUs.Back");
                        finish();
                        break;
                    }

                    // Share sends the resource text as a plain-text ACTION_SEND intent wrapped in
                    // a chooser, so the user picks the target app under the chooser title.
                    case R.id.share: {
                        AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActAboutUs.Share");
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.about_share_content_str));
                        shareIntent.setType("text/plain");
                        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.about_share_to)));
                        break;
                    }
                }
            }
        };

        // The back and share views are looked up inside their containers (caption and button)
        // rather than from the activity root.
        View layout = findViewById(R.id.caption);
        layout = layout.findViewById(R.id.back);
        layout.setOnClickListener(listener);

        layout = findViewById(R.id.button);
        layout = layout.findViewById(R.id.share);
        layout.setOnClickListener(listener);
    }

    private UIExpandedListView listView;

    /**
     * The array order is the row order: position 0 is the service agreement and position 1 is the
     * especially-declare row.
     */
    private final int[] itemTitleIds = {
        R.string.about_service_agreement,
        R.string.about_especially_declare
    };

    private void setupList() {
        listView = (UIExpandedListView)findViewById(R.id.listView);

        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getViewTypeCount() {
                // Two view types keep ListView recycling from handing a plain text row to the
                // declaration row or the reverse.
                return 2;
            }

            @Override
            public int getCount() {
                return itemTitleIds.length;
            }

            @Override
            public int getItemViewType(int position) {
                // The type is chosen by string id rather than position, so reordering itemTitleIds
                // keeps each row on its own layout.
                if(itemTitleIds[position] == R.string.about_especially_declare) {
                    return 1;
                }
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return itemTitleIds[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                TextView    text1   = null;
                ViewGroup   layout  = null;

                // The tag caches what the bind step needs: the itemLayout group for type 1 and the
                // text1 TextView for type 0. A recycled convertView is always of the same type, so
                // the cast in the else branch matches.
                if (convertView == null) {
                    if (getItemViewType(position) == 1) {
                        convertView = LayoutInflater.from(ActAboutUs.this).inflate(R.layout.item_about_especailly_declare, parent, false);
                        layout = (ViewGroup) convertView.findViewById(R.id.itemLayout);
                        convertView.setTag(layout);
                    } else {
                        convertView = LayoutInflater.from(ActAboutUs.this).inflate(R.layout.item_simple_ripple_txt_48dp, parent, false);
                        text1 = (TextView) convertView.findViewById(R.id.text1);
                        convertView.setTag(text1);
                    }
                } else {
                    if (getItemViewType(position) == 1) {
                        layout = (ViewGroup) convertView.getTag();
                    } else {
                        text1 = (TextView) convertView.getTag();
                    }
                }

                if(getItemViewType(position) == 1) {
                    if(layout != null) {

                        // In the declaration row, text1 holds the title and text2 holds the HTML
                        // body.
                        TextView text = (TextView)layout.findViewById(R.id.text1);
                        text.setText(getResources().getString(itemTitleIds[position]));
                        text.setTextColor(getResources().getColor(R.color.text_primary));

                        text = (TextView)layout.findViewById(R.id.text2);
                        text.setTextColor(getResources().getColor(R.color.text_secondary));

                        InputStream     in      = null;
                        BufferedReader  reader  = null;
                        try {
                            in = getAssets().open("www/especially_declare.html");
                            reader = new BufferedReader(new InputStreamReader(in));
                            String content = "";
                            // readLine strips line terminators, so the body is the asset's lines
                            // joined with nothing between them before Html.fromHtml parses it.
                            while (true) {
                                String line = reader.readLine();
                                if (line == null) {
                                    break;
                                }
                                content += line;
                            }
                            text.setText(Html.fromHtml(content));

                        } catch (Exception e) {
                            // Any failure to open or read the asset is only logged, and text2 is
                            // not set by this bind.
                            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                        } finally {
                            // Both streams are closed in finally, so they are released whether
                            // reading succeeded or failed.
                            try {
                                if(in != null) {
                                    in.close();
                                }
                                if(reader != null) {
                                    reader.close();
                                }
                            } catch (IOException e) {
                                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                            }
                        }

                    }

                } else {
                    if (text1 != null) {
                        text1.setText(getResources().getString(itemTitleIds[position]));
                        text1.setTextColor(getResources().getColor(R.color.text_primary));
                    }
                }

                // The listener is replaced on every bind. Only the service agreement id starts an
                // activity, so taps on the declaration row do nothing.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (itemTitleIds[position]) {
                            case R.string.about_service_agreement: {
                                AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActAboutUs.serviceAgreement");
                                Intent intent = new Intent(ActAboutUs.this, ActServiceAgreement.class);
                                startActivity(intent);
                                break;
                            }
                        }
                    }
                });

                // The scroll runs on every row bind, not once per list.
                scrollToTop();

                return convertView;
            }
        };

        listView.setAdapter(adapter);
    }

    private void scrollToTop() {
        final ScrollView scrollView = (ScrollView)findViewById(R.id.content);
        // Posting queues the scroll on the main thread, so it runs after the current bind returns
        // rather than in the middle of layout.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    private void setupBanner() {
        TextView    text1   = null;
        TextView    text2   = null;
        View        banner  = null;

        banner = findViewById(R.id.banner);
        text1 = (TextView) banner.findViewById(R.id.text1);
        text2 = (TextView) banner.findViewById(R.id.text2);

        text2.setText(getResources().getString(R.string.app_cooperation));
        // The top banner line is the app name, a space and the version name, e.g. a name "CLEANER"
        // with version "2.1" shows "CLEANER 2.1".
        text1.setText(getResources().getString(R.string.app_name_capital) + " " + CommonUtils.getVersionName(this));
    }
}
