/*
 * Shows the three language choices (system default, English, Chinese) as a list, with a visible
 * icon on the one stored under the "Language" preference. Tapping a different row stores its code
 * ("system", "en" or "zh"), asks AppMain to apply it, returns RESULT_OK and closes. onCreate
 * builds the caption and then the list. The inner adapter reads the preference each time it binds
 * a row and writes it when a row is clicked. Each row's label resource id decides which code that
 * row stands for.
 */
package com.lorsalix.cleanmaster.Act.settings;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.ucc.R;

public class ActSettingLanguage extends LanguageAwareActivity {

    /**
     * Row order of the list. Each entry is a string resource id that also serves as the row's
     * identity in getView's checks, so a new language needs an id here plus matching cases in both
     * switches below.
     */
    private final int[] languageLabels = new int[]{
            R.string.setting_language_system,
            R.string.setting_language_en,
            R.string.setting_language_zh,
    };

    /**
     * Set to true just before the screen finishes after storing a new language.
     */
    public boolean languageChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings_language);

        applyLanguage();
        setupList();
    }

    /**
     * The back button closes without calling setResult, so the caller gets the default canceled
     * result and does not refresh.
     */
    private void applyLanguage() {
        findViewById(R.id.caption).findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.caption).findViewById(R.id.indexTxt)) .setText(getResources().getString(R.string.settings_language));
    }

    private void setupList() {
        ListView listView = (ListView)findViewById(R.id.listView);

        // Divider color and height both come from resources.
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_divider_default)));
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.default_divider_height));

        LanguageAdapter adapter = new LanguageAdapter();
        listView.setAdapter(adapter);
    }

    private class LanguageAdapter extends BaseAdapter {

        LayoutInflater inflater;

        LanguageAdapter() {
            inflater = LayoutInflater.from(ActSettingLanguage.this);
        }

        class ViewHolder {
            TextView label;
            ImageView icon;
        }

        @Override
        public int getCount() {
            return languageLabels.length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the boxed string resource id, not the label text.
            return languageLabels[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A fresh row is inflated and its two views are cached in a ViewHolder tag. A recycled
            // row reuses that tag, so the label and icon below must be set on every call.
            ViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.item_language, null);

                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.text1);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            holder.label.setText(languageLabels[position]);

            // Shows the check icon only on the row whose label matches the stored code, which
            // falls back to "system" when nothing is stored. For example, a stored "en" shows the
            // icon on row 1 and hides it on rows 0 and 2. Each case sets visibility both ways
            // because a recycled row keeps its old state.
            switch (PrefsManager.getInstance().getString("Language", "system")) {
                case "system":
                    if (languageLabels[position] == R.string.setting_language_system) {
                        holder.icon.setVisibility(View.VISIBLE);
                    } else {
                        holder.icon.setVisibility(View.GONE);
                    }
                    break;
                case "en":
                    if (languageLabels[position] == R.string.setting_language_en) {
                        holder.icon.setVisibility(View.VISIBLE);
                    } else {
                        holder.icon.setVisibility(View.GONE);
                    }
                    break;
                case "zh":
                    if (languageLabels[position] == R.string.setting_language_zh) {
                        holder.icon.setVisibility(View.VISIBLE);
                    } else {
                        holder.icon.setVisibility(View.GONE);
                    }
                    break;
            }

            // A new listener is attached on every bind and captures this row's position. Tapping
            // the row already selected does nothing and the screen stays open.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String pref = PrefsManager.getInstance().getString("Language", "system");
                    switch (languageLabels[position]) {
                        case R.string.setting_language_en:
                            if (!pref.equals("en")) {
                                PrefsManager.getInstance().setString("Language", "en");
                                languageChanged = true;
                                finishWithLanguage();
                            }
                            break;
                        case R.string.setting_language_system:
                            if (!pref.equals("system")) {
                                PrefsManager.getInstance().setString("Language", "system");
                                languageChanged = true;
                                finishWithLanguage();
                            }
                            break;
                        case R.string.setting_language_zh:
                            if (!pref.equals("zh")) {
                                PrefsManager.getInstance().setString("Language", "zh");
                                languageChanged = true;
                                finishWithLanguage();
                            }
                            break;
                    }
                }
            });

            return view;
        }

        /**
         * Applies the just-stored language through AppMain, then sets RESULT_OK so that
         * ActSettings rebinds its list, then closes.
         */
        private void finishWithLanguage() {
            AppMain.getInstance().applyLanguage();
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
