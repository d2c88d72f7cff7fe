/*
 * Main settings screen: a list built from the fixed items array, in which a LABEL row is a
 * disabled section heading and a TXT_PRIMARY_SUB row shows a title with a subtitle. The language
 * row shows the current "Language" preference as its subtitle and opens ActSettingLanguage for a
 * result. When that screen returns RESULT_OK, onActivityResult rebinds the list so the subtitle
 * picks up the new value. The adapter folds the five ItemType values onto three recyclable row
 * layouts through getViewTypeCount and getItemViewType.
 */
package com.lorsalix.cleanmaster.Act.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.ucc.R;

public class ActSettings extends LanguageAwareActivity {

    /**
     * LABEL is a heading, TXT_* rows are plain text, and SWITCH_* rows carry a Switch. The _ONLY
     * variants hide the subtitle and the _SUB variants show it.
     */
    public static enum ItemType {
        LABEL, TXT_PRIMARY_ONLY, TXT_PRIMARY_SUB, SWITCH_PRIMARY_ONLY, SWITCH_PRIMARY_SUB;
    }

    /**
     * View type codes handed to ListView. They must be the consecutive values 0 to
     * getViewTypeCount()-1, which is 0..2 here because viewTypes has three entries.
     */
    private final int typeSimple = 0;
    private final int typeText = 1;
    private final int typeSwitch = 2;
    private final int[] viewTypes = new int[]{
            typeSimple,
            typeText,
            typeSwitch,
    };

    /**
     * One row of the list. titleRes is both its title text and the key that getView and the click
     * handler switch on.
     */
    public class SettingItem {
        int titleRes;
        ItemType type;

        public SettingItem(int titleRes, ItemType type) {
            this.titleRes = titleRes;
            this.type = type;
        }
    }

    /**
     * Fixed content: a heading at position 0 and the language entry at position 1.
     */
    private final SettingItem[] items = new SettingItem[] {
            new SettingItem(R.string.setting_label_general, ItemType.LABEL),
            new SettingItem(R.string.settings_language, ItemType.TXT_PRIMARY_SUB),
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings);

        applyLanguage();
        setupList();
    }

    private void applyLanguage() {
        findViewById(R.id.caption).findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is logged before the activity finishes.
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActSettings.Back");
                finish();
            }
        });
        ((TextView)findViewById(R.id.caption).findViewById(R.id.indexTxt)) .setText(getResources().getString(R.string.drawer_action_settings));
    }

    private void setupList() {
        ListView listView = (ListView) findViewById(R.id.listView);
        // A divider height of 0 means no line is drawn between rows.
        listView.setDividerHeight(0);

        SettingsAdapter adapter = new SettingsAdapter();
        // The items are set before the adapter is attached, so getCount never reads a null array.
        adapter.setItems(items);
        listView.setAdapter(adapter);
    }

    public class SettingsAdapter extends BaseAdapter {

        LayoutInflater inflater;
        SettingItem[] items;

        public SettingsAdapter() {
            inflater = LayoutInflater.from(ActSettings.this);
        }

        class SimpleHolder {
            TextView titleView;
        }

        class TextHolder {
            TextView primaryView;
            TextView subView;
        }

        class SwitchHolder {
            TextView primaryView;
            TextView subView;
            Switch switchView;
        }

        /**
         * Stores the given array reference and asks the list to rebind.
         */
        public void setItems(SettingItem[] items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return viewTypes.length;
        }

        @Override
        public int getItemViewType(int position) {
            // Five ItemType values fold into three layouts: LABEL to typeSimple, both TXT_* to
            // typeText, both SWITCH_* to typeSwitch. For example, position 1 (TXT_PRIMARY_SUB)
            // gives 1.
            int result = typeSimple;
            switch (items[position].type) {
                case LABEL:
                    result = typeSimple;
                    break;
                case TXT_PRIMARY_ONLY:
                    result = typeText;
                    break;
                case TXT_PRIMARY_SUB:
                    result = typeText;
                    break;
                case SWITCH_PRIMARY_ONLY:
                    result = typeSwitch;
                    break;
                case SWITCH_PRIMARY_SUB:
                    result = typeSwitch;
                    break;
            }

            return result;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Only the holder for this row's view type gets assigned. The other two stay null and
            // are not read, because the bind switch below branches on the same itemViewType.
            SimpleHolder simpleHolder = null;
            TextHolder textHolder = null;
            SwitchHolder switchHolder = null;

            // ListView only passes back a recycled view that was inflated for the same view type,
            // which is why the tag casts in the else branch match.
            int itemViewType = getItemViewType(position);

            if (view == null) {
                switch (itemViewType) {
                    case typeSimple: {
                        view = inflater.inflate(R.layout.item_simple_txt_48dp, viewGroup, false);

                        simpleHolder = new SimpleHolder();
                        simpleHolder.titleView = (TextView) view.findViewById(R.id.text1);
                        view.setTag(simpleHolder);
                        // Heading rows are made disabled and non-focusable so they do not behave
                        // like selectable entries.
                        view.setFocusable(false);
                        view.setEnabled(false);
                        view.setFocusableInTouchMode(false);
                    } break;
                    case typeText: {
                        view = inflater.inflate(R.layout.item_settings_txt, viewGroup, false);

                        textHolder = new TextHolder();
                        textHolder.primaryView = (TextView) view.findViewById(R.id.primaryTxt);
                        textHolder.subView = (TextView) view.findViewById(R.id.subTxt);
                        view.setTag(textHolder);
                    } break;
                    case typeSwitch: {
                        view = inflater.inflate(R.layout.item_settings_switch, viewGroup, false);

                        switchHolder = new SwitchHolder();
                        switchHolder.primaryView = (TextView) view.findViewById(R.id.primaryTxt);
                        switchHolder.subView = (TextView) view.findViewById(R.id.subTxt);
                        switchHolder.switchView = (Switch) view.findViewById(R.id.switchBtn);
                        view.setTag(switchHolder);
                    } break;
                }
            } else {
                switch (itemViewType) {
                    case typeSimple:
                        simpleHolder = (SimpleHolder)view.getTag();
                        break;

                    case typeText:
                        textHolder = (TextHolder)view.getTag();
                        break;

                    case typeSwitch:
                        switchHolder = (SwitchHolder)view.getTag();
                        break;
                }
            }

            switch (itemViewType) {
                case typeSimple:
                    // Headings use the secondary text color.
                    simpleHolder.titleView.setTextColor(getResources().getColor(R.color.text_secondary));
                    simpleHolder.titleView.setText(getResources().getString(items[position].titleRes));
                    break;

                case typeText:
                    textHolder.primaryView.setText(getResources().getString(items[position].titleRes));
                    if (items[position].type == ItemType.TXT_PRIMARY_ONLY) {
                        textHolder.subView.setVisibility(View.GONE);
                    } else {
                        textHolder.subView.setVisibility(View.VISIBLE);
                        // Subtitle content is chosen by the title resource id. For the language
                        // row it names the stored preference, falling back to "system"; a stored
                        // "zh" shows the Chinese label.
                        switch (items[position].titleRes) {
                            case R.string.settings_language:
                                switch (PrefsManager.getInstance().getString("Language", "system")) {
                                    case "system":
                                        textHolder.subView.setText(R.string.setting_language_system);
                                        break;

                                    case "en":
                                        textHolder.subView.setText(R.string.setting_language_en);
                                        break;

                                    case "zh":
                                        textHolder.subView.setText(R.string.setting_language_zh);
                                        break;
                                }
                                break;
                        }
                    }
                    break;

                case typeSwitch:
                    switchHolder.primaryView.setText(getResources().getString(items[position].titleRes));
                    if (items[position].type == ItemType.SWITCH_PRIMARY_ONLY) {
                        switchHolder.subView.setVisibility(View.GONE);
                    } else {
                        switchHolder.subView.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            assert view != null;
            // Clicks are routed by title resource id, so only the language row opens a screen,
            // using request code 0. Clicks on rows without a matching case do nothing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (items[position].titleRes) {
                        case R.string.settings_language:
                            startActivityForResult(new Intent(ActSettings.this, ActSettingLanguage.class), 0);
                            AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActSettings.Language");
                            break;
                    }
                }
            });

            return view;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code with RESULT_OK triggers a rebind. The adapter is fetched back from the
        // ListView, and notifyDataSetChanged makes getView re-read the language preference for the
        // subtitle.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                default:
                    ListView listView = (ListView)findViewById(R.id.listView);
                    SettingsAdapter adapter = (SettingsAdapter)listView.getAdapter();
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
