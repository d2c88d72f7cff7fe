/*
 * Runs the app's main screen: a slide-out drawer, a four-entry action list, three circular gauges
 * fed by storage, RAM and temperature readings, and a tip line built from stored clean and use
 * times. onCreate inflates the layout and calls init, which wires views, registers the update
 * receiver and starts an update check. onResume waits for the first layout pass, then animates the
 * gauges, starts the background refresh thread and fills the tip. onPause stops the animations and
 * joins that thread. The refresh thread and the update receiver both hand their UI work to
 * postToUi, so every view change runs on the handler's thread.
 */
package com.lorsalix.cleanmaster.Act;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AsyncExecutor;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.Act.about.ActAboutUs;
import com.lorsalix.cleanmaster.Act.junkClean.ActHistoricalOccupancy;
import com.lorsalix.cleanmaster.Act.junkClean.ActJunkClean;
import com.lorsalix.cleanmaster.Act.settings.ActSettings;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfo;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.UIProgressFLayout;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.UISlideMenuLayout;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICircleProgressBar;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIToggleMenuView;
import com.lorsalix.cleanmaster.appmgr.AppMgr;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.cleanmaster.util.FileSystem;
import com.lorsalix.cleanmaster.result.CleanResult.CategoryStat;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.ucc.R;

import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.Map;

/**
 * Works as the click listener for the drawer entries, the menu button, the floating button and the
 * history area. Its onClick picks the action by view id.
 */
public class ActMain extends LanguageAwareActivity implements View.OnClickListener {

    // --- Constants

    private static final int[] actionTitles = {
            R.string.content_list_action_junk_clean,
            R.string.content_list_action_uninstall_app,
            R.string.content_list_action_deviceinfo,
            R.string.content_list_action_more_function
    };

    /**
     * Runs parallel to actionTitles: index i holds the icon for title i. Both arrays must keep the
     * same length and order, because getCount uses only the title array and getView indexes both
     * with the same position.
     */
    private static final int[] actionIcons = {
            R.mipmap.ic_cleanup,
            R.mipmap.ic_uninstall,
            R.mipmap.ic_deviceinfo,
            R.mipmap.ic_more
    };

    // --- UI Controls
    private UISlideMenuLayout slideMenu;
    /**
     * Taken from slideMenu as child index 2, while contentView is child index 0. The layout must
     * keep that child order or these lookups pick the wrong views.
     */
    private View drawerView;
    /**
     * Holds the tip text view and the action list. onResume reaches the tip through this field.
     */
    private View contentView;
    /**
     * The adapter reads this list's height in getView to size each row, and onResume calls
     * notifyDataSetChanged on its adapter.
     */
    private ListView actionList;

    // --- Handler

    private final Handler handler = new MessageHandler();

    // --- Update receiver

    private UpdateBroadcastReceiver updateReceiver;

    // --- Back key control

    private Toast toast;
    /**
     * Starts at 0, so the first back press is always more than 1600 ms after it and only shows the
     * hint toast.
     */
    private long lastBackPressTime = 0;

    // --- Progress bar refresh

    private ProgressUpdateThread progressThread;

    // --- Activity start helper

    /**
     * Starts the activity once the given animator has ended.
     */
    private void startAfterAnimation(final ObjectAnimator animator , final Intent intent){
        // The listener only uses the end callback. Whatever ends the animator starts the intent,
        // so one toggle animation both closes the drawer and launches the target screen.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startActivity(intent);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The listener is attached before start so the end of this run is not missed.
        animator.start();
    }

    /**
     * Builds the update prompt from the extras sent with the update broadcast. The apkForceUpdate
     * extra decides how the dismiss button behaves.
     */
    private void showUpdateDialog(Intent intent) {
        // The dialog is created fresh on every broadcast and is not stored in a field. Each
        // received broadcast therefore shows its own dialog.
        final Dialog dialog = new AsyncExecutor.SafeDialog( this , R.style.NormalOkCancelDialog );
        View panel = LayoutInflater.from(this).inflate( R.layout.widget_pop_normal_ok_cancel , null);

        final TextView descView = (TextView) panel.findViewById( R.id.popDesc );
        final TextView titleView = (TextView) panel.findViewById( R.id.popTitle );
        final Button positiveButton = (Button) panel.findViewById( R.id.popPositive );
        final Button negativeButton = (Button) panel.findViewById( R.id.popNegative );

        // parse intent
        final String apkPath = intent.getStringExtra("apkPath");
        // Html.fromHtml renders this text below, so the log may carry simple HTML markup.
        final String apkLog = intent.getStringExtra("apkLog");
        // The extra defaults to false when absent, which gives the optional-update layout: a back
        // button and dismissal on an outside touch.
        final boolean forceUpdate = intent.getBooleanExtra("apkForceUpdate", false);

        titleView.setText( getResources().getString(R.string.UpdateLatest) );
        descView.setText( Html.fromHtml(apkLog));

        positiveButton.setText( getResources().getString(R.string.apk_update_button_update));
        if (forceUpdate){
            negativeButton.setText( getResources().getString(R.string.apk_update_button_quit));
            // For a forced update, a touch outside the dialog does not close it. The only ways out
            // are to update or to quit the app.
            dialog.setCanceledOnTouchOutside(false);
        }
        else{
            negativeButton.setText( getResources().getString(R.string.apk_update_button_back));
            dialog.setCanceledOnTouchOutside(true);
        }

        negativeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.ForceUpdatePopCancel");
                // Under a forced update, this button ends the whole process through exitApp
                // instead of only closing the dialog.
                if (forceUpdate)
                    exitApp();
                else
                    dialog.cancel();
            }
        });

        positiveButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.ForceUpdatePopOk");
                // The dialog closes before the install starts. If installApk throws
                // FileNotFoundException, the error is logged, exitApp is skipped and the app keeps
                // running.
                dialog.cancel();
                try {
                    CommonUtils.installApk(ActMain.this, apkPath);
                    // Runs only after installApk returns without throwing. The process is then
                    // ended so the installer can replace the app.
                    exitApp();
                } catch (FileNotFoundException e) {
                    Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                }
            }
        });
        dialog.setContentView(panel, new ViewGroup.LayoutParams(getResources().getDimensionPixelOffset(R.dimen.pop_normal_width), ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    /**
     * Listens only for the app-update action registered in init. It passes the intent to
     * showUpdateDialog through postToUi, so the dialog is built in a handler message after
     * onReceive returns.
     */
    private class UpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Compares the action of the received intent with the one constant added to the filter
            // in init.
            if (intent.getAction().equals("com.lorsalix.cleanmaster.UPDATE_APP_ACTION")) {
                Log.e("CleanMaster.Exception", ">>>>>>>>>>>>>>>>>>>>Receive update broadcast.");
                postToUi(new AsyncExecutor.Job() {
                    @Override
                    public void call() {
                        showUpdateDialog(intent);
                    }
                });
            }
        }
    }

    /**
     * Pairs with the registerReceiver call in init, which onCreate runs. The two must stay paired
     * or the receiver outlives the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(updateReceiver);
    }

    /**
     * hook back action to close menu if menu opened.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys other than back are passed to the default handling. Back is always consumed here,
        // since this method returns true for it.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        }
        // Try close slide menu.
        if (slideMenu.isMenuOpen()) {
            // While the drawer is open, back only plays the close animation. It does not count
            // toward the double-press exit.
            slideMenu.createToggleAnimator().start();
        } else {
            long currentTime = System.currentTimeMillis();
            // A second press within 1600 ms of the stored time finishes the activity. For example,
            // presses at t=0 and t=1200 ms exit, while presses at t=0 and t=2000 ms show the toast
            // again and reset the time to 2000.
            if (currentTime - lastBackPressTime <= 1600) {
                finish();
            } else {
                if (toast == null) {
                    // The time is stored only on the toast path, so each press that does not exit
                    // restarts the 1600 ms window.
                    this.lastBackPressTime = System.currentTimeMillis();
                    toast = Toast.makeText(this, R.string.press_back_again_to_quit, Toast.LENGTH_SHORT);
                    toast.show();
                    // bind toast to null to unblock further action.
                    toast = null;
                }
            }
        }
        return true;
    }

    /**
     * post job to UI thread
     */
    private void postToUi(AsyncExecutor.Job job) {
        // Message.obtain reuses a pooled message. The job rides in obj, and MessageHandler picks
        // it up there.
        Message message = Message.obtain();
        message.obj = job;
        handler.sendMessage(message);
    }

    /**
     * Created by the no-argument constructor in the activity's field initializer, so it runs on
     * the thread that built the activity. Being static, it keeps no reference to the activity;
     * each job carries its own.
     */
    private static class MessageHandler extends Handler {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Only messages whose obj is a Job are run. Any other message gets just the default
            // dispatch from the super call.
            if (msg.obj != null && msg.obj instanceof AsyncExecutor.Job) {
                AsyncExecutor.Job job = (AsyncExecutor.Job) msg.obj;
                job.call();
            }
        }
    }

    /**
     * init app logic and UI control event binding.
     */
    private void init() {
        // initSlideMenu must run first, because it sets contentView, drawerView and actionList,
        // and the drawer entries it fills are the views that initClickListeners then wires.
        initSlideMenu();
        initClickListeners();
        // Init update receiver.
        updateReceiver = new UpdateBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorsalix.cleanmaster.UPDATE_APP_ACTION");
        // only the app itself, which holds this signature permission (manifest), may send it
        registerReceiver(updateReceiver, filter, "com.lorsalix.ucc.permission.UPDATE_APP", null);
        // Try update
        CommonUtils.checkAndUpdateAsync(this);
    }

    /**
     * populate drawer item info.
     */
    private void bindDrawerItem(View itemView) {
        // Drawer entries reuse the ids back and indexTxt for their icon and label, the same ids
        // the action list rows use.
        ImageView icon = (ImageView) itemView.findViewById(R.id.back);
        TextView title = (TextView) itemView.findViewById(R.id.indexTxt);

        // Only the four known drawer ids get an icon and label. A view with any other id is left
        // as inflated.
        switch (itemView.getId()) {
            case R.id.settings:
                icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_setting));
                title.setText(getResources().getString(R.string.drawer_action_settings));
                break;
            case R.id.about:
                icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_about));
                title.setText(getResources().getString(R.string.drawer_action_about_us));
                break;
            case R.id.update:
                icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_update));
                title.setText(getResources().getString(R.string.drawer_action_about_update));
                break;
            case R.id.advice:
                icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_advice));
                title.setText(getResources().getString(R.string.drawer_action_about_advice));
                break;
        }
    }

    /**
     * init action list and its corresponding adapter.
     */
    private void setupActionList(final ListView actionList) {
        // Rows map one-to-one to actionTitles, with the position as the item id. getItem returns
        // the title resource id boxed as an Integer.
        actionList.setAdapter(new BaseAdapter() {

            public Integer getTitleRes(int index) {
                return actionTitles[index];
            }

            @Override
            public int getCount() {
                return actionTitles.length;
            }

            @Override
            public Object getItem(int position) {
                return getTitleRes(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // --- create or recycle item view
                ViewHolder vh;
                // A new row is inflated only when none is recycled. The ViewHolder in its tag
                // avoids repeated findViewById calls on reuse.
                if (convertView == null) {
                    convertView = LayoutInflater.from(ActMain.this).inflate(R.layout.item_content_list_action, null);
                    vh = new ViewHolder();
                    vh.icon = (ImageView) convertView.findViewById(R.id.back);
                    vh.title = (TextView) convertView.findViewById(R.id.indexTxt);
                    convertView.setTag(vh);
                } else {
                    vh = (ViewHolder) convertView.getTag();
                }

                // --- draw icon items
                if (actionTitles[position] == R.string.content_list_action_junk_clean) {

                    // Only the junk-clean row can get the red dot. Every other row and the
                    // not-overdue case use the plain icon.
                    long current = System.currentTimeMillis();
                    // When no clean has been stored, the default is the current time, so the gap
                    // is 0 and no dot is drawn.
                    long last = PrefsManager.getInstance().getLong("LastCleanTime", current);
                    // The elapsed time is cut to whole hours before the comparison. A gap of 37 h
                    // gives 37 > 36 and shows the dot, while 36 h 59 min gives 36 and does not.
                    boolean isCleanOverdue = ((current - last) / 1000 / 3600) > (12 * 3); // more than 36 hours

                    // Draw red dot
                    if (isCleanOverdue) {
                        Drawable iconDrawable = getResources().getDrawable(actionIcons[position]);
                        if (iconDrawable != null) {
                            Rect bound = new Rect(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
                            iconDrawable.setBounds(bound);
                            try {
                                // The bitmap matches the icon's intrinsic size, so the icon drawn
                                // into it keeps its natural dimensions.
                                Bitmap bitmap = Bitmap.createBitmap(bound.width(), bound.height(), Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                ShapeDrawable circle = new ShapeDrawable(new OvalShape());
                                int circleR = AsyncExecutor.dpToPx(ActMain.this, 6.0F);
                                // The bounds form a circleR by circleR square in the top-right
                                // corner: (width - circleR, 0, width, circleR). For a 96x96 icon
                                // where dpToPx returns 18, this gives (78, 0, 96, 18).
                                circle.setBounds(bound.left + bound.width() - circleR,
                                        bound.top,
                                        bound.right,
                                        bound.bottom - bound.height() + circleR);
                                // SRC_IN with red recolours the oval's pixels and leaves its
                                // shape, giving a solid red dot.
                                circle.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                                // The icon is drawn first and the dot second, so the dot sits on
                                // top of the icon.
                                iconDrawable.draw(canvas);
                                circle.draw(canvas);
                                // On the exception path this call is skipped, so a recycled row
                                // keeps whatever icon it showed before.
                                vh.icon.setImageBitmap(bitmap);
                            } catch (IllegalArgumentException e) {
                                // bound maybe 0*0 which cause Bitmap.createBitmap throw exception
                                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                            }
                        }
                    }
                    // Draw normal icon.
                    else {
                        vh.icon.setImageDrawable(getResources().getDrawable(actionIcons[position]));
                    }
                } else {
                    vh.icon.setImageDrawable(getResources().getDrawable(actionIcons[position]));
                }

                // --- draw text item
                vh.title.setText(getResources().getString(actionTitles[position]));

                // --- bind event handler
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Running gauge animations are cancelled before leaving the screen.
                        // onPause also cancels them.
                        stopProgressAnimations();
                        // The switch keys on the title resource id, not the position, so
                        // reordering the arrays keeps each row bound to its own screen.
                        switch (actionTitles[position]) {
                            case R.string.content_list_action_deviceinfo:
                                AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.DeviceInfo");
                                startActivity( new Intent(ActMain.this, ActDeviceInfo.class) );
                                break;
                            case R.string.content_list_action_uninstall_app:
                                AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.Uninstall");
                                startActivity( new Intent(ActMain.this, ActAppUninstall.class));
                                break;
                            case R.string.content_list_action_junk_clean:
                                AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.Clean");
                                // Junk clean is started for a result with request code 0. The same
                                // call is made from the floating button and the large gauge.
                                startActivityForResult(new Intent(ActMain.this, ActJunkClean.class), 0);
                                break;
                            case R.string.content_list_action_more_function:
                                AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.MoreFunction");
                                startActivity(new Intent(ActMain.this, ActMoreFunction.class));
                                break;
                        }
                    }
                });

                // -- set size of action item.
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        actionList.getHeight() / actionTitles.length,
                        1));

                // Each row's height is the list height divided by the number of actions, so the
                // four rows fill the list. For example, 1000 px / 4 gives 250 px per row.
                return convertView;
            }

            class ViewHolder {
                ImageView icon;
                TextView title;
            }
        });

        // Called right after the adapter is set, so this focus notification reaches the list once
        // its rows are bound.
        actionList.onWindowFocusChanged(true);
    }

    /**
     * bind view controls with events.
     */
    private void initSlideMenu() {
        // contentView, drawerView and actionList are all found through this layout, so it must be
        // looked up before the others.
        slideMenu = (UISlideMenuLayout) findViewById(R.id.slideMenu);
        contentView = slideMenu.getChildAt(0);
        drawerView = slideMenu.getChildAt(2);
        actionList = (ListView) contentView.findViewById(R.id.listView);

        // Populate the drawer items.
        bindDrawerItem(drawerView.findViewById(R.id.settings));
        bindDrawerItem(drawerView.findViewById(R.id.about));
        bindDrawerItem(drawerView.findViewById(R.id.update));
        bindDrawerItem(drawerView.findViewById(R.id.advice));

        setupActionList(actionList);

        // Offset changes are posted to the handler instead of applied at once. The toggle icon is
        // therefore updated in a later message.
        slideMenu.addOffsetListener(new UISlideMenuLayout.DrawerOffsetListener() {
            @Override
            public void onOffsetChanged(final float offset) {
                postToUi(new AsyncExecutor.Job() {
                    @Override
                    public void call() {
                        // The toggle icon is the first child of the actionThreeDot container and
                        // is looked up again on every offset change.
                        final UIToggleMenuView toggleMenuView = (UIToggleMenuView) ((ViewGroup) findViewById(R.id.actionThreeDot)).getChildAt(0);
                        // A max of 10000 turns the drawer offset into a fine-grained progress
                        // value. An offset of 0.5 gives 5000, and 1.0 gives 10000.
                        toggleMenuView.setMax(10000);
                        toggleMenuView.setProgress((int) (offset * toggleMenuView.getMax()));
                    }
                });
            }
        });
    }

    /**
     * bind views with their click handler
     */
    private void initClickListeners() {
        findViewById(R.id.actionThreeDot).setOnClickListener(this);
        findViewById(R.id.settings).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.update).setOnClickListener(this);
        findViewById(R.id.advice).setOnClickListener(this);
        findViewById(R.id.floatBtn).setOnClickListener(this);
        findViewById(R.id.historicalLayout).setOnClickListener(this);

        // Three listeners are passed in order to the progress layout. Judging by the events they
        // track, they belong to the large, middle and small circles.
        final UIProgressFLayout progressLayout = (UIProgressFLayout) findViewById(R.id.progressLayout);
        progressLayout.setClickListeners(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopProgressAnimations();
                        AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.BigCircle");
                        // The large circle opens junk clean, like the floating button and the
                        // junk-clean row.
                        startActivityForResult(new Intent(ActMain.this, ActJunkClean.class), 0);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.MiddleCircle");
                        final UICircleProgressBar progressBar = (UICircleProgressBar) progressLayout.findViewById(R.id.progressMiddle).findViewById(R.id.progressBar);
                        // The middle and small circles both animate their own bar and then call
                        // boostRam. Neither opens another screen.
                        progressBar.startProgressAnimation();
                        AppMgr.boostRam(ActMain.this);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.SmallCircle");
                        final UICircleProgressBar progressBar = (UICircleProgressBar) progressLayout.findViewById(R.id.progressSmall).findViewById(R.id.progressBar);
                        progressBar.startProgressAnimation();
                        AppMgr.boostRam(ActMain.this);
                    }
                }
        );
    }

    /**
     * play progress bar initial animation on device info.
     */
    private void updateProgressBars() {
        // Each gauge is reached through progressLayout, then its container (progressLarge,
        // progressMiddle or progressSmall), then the inner progressBar.
        UICircleProgressBar progress = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressLarge).findViewById(R.id.progressBar);
        // The reading is parsed as an integer and scaled by 100, so a value of "42" becomes 4200.
        // Integer.parseInt throws NumberFormatException on non-integer text, and nothing here
        // catches it.
        progress.setProgress(Integer.parseInt(DeviceInfo.getStorageUsagePercent( true , 0 , false)) * 100);
        // The value is set before the animation starts, which gives the animation its target.
        progress.startProgressAnimation();

        progress = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressMiddle).findViewById(R.id.progressBar);
        progress.setProgress(Integer.parseInt(DeviceInfo.getRamAvailablePercent( true , 0 , false)) * 100);
        progress.startProgressAnimation();

        progress = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressSmall).findViewById(R.id.progressBar);
        // The temperature reading goes through the same times-100 scaling as the two percentages.
        progress.setProgress(Integer.parseInt(DeviceInfo.getTemperature(false , false)) * 100);
        progress.startProgressAnimation();
    }

    /**
     * stop all progress bar animation which will cause animation stop and progress bar stop moving.
     */
    private void stopProgressAnimations() {
        // Each container is checked before use, so this can run from onPause or a click handler
        // without throwing when a view is missing. If any container is absent, no gauge is
        // cancelled.
        if (findViewById(R.id.progressLayout) == null) {
            return;
        }
        if (findViewById(R.id.progressLayout).findViewById(R.id.progressLarge) == null) {
            return;
        }
        if (findViewById(R.id.progressLayout).findViewById(R.id.progressMiddle) == null) {
            return;
        }
        if (findViewById(R.id.progressLayout).findViewById(R.id.progressSmall) == null) {
            return;
        }

        UICircleProgressBar progress = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressLarge).findViewById(R.id.progressBar);
        if (progress != null) {
            progress.cancelAnimation();
        }
        progress = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressMiddle).findViewById(R.id.progressBar);
        if (progress != null) {
            progress.cancelAnimation();
        }
        progress = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressSmall).findViewById(R.id.progressBar);
        if (progress != null) {
            progress.cancelAnimation();
        }
    }

    /**
     * progress refresh excluded animation.
     */
    private void refreshProgress() {
        // Repeats the reads in updateProgressBars without starting an animation. The refresh
        // thread calls it every cycle in which nothing is animating.
        UICircleProgressBar progress = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressLarge).findViewById(R.id.progressBar);
        progress.setProgress(Integer.parseInt(DeviceInfo.getStorageUsagePercent( true , 0 , false)) * 100);

        progress = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressMiddle).findViewById(R.id.progressBar);
        progress.setProgress(Integer.parseInt(DeviceInfo.getRamAvailablePercent( true , 0 , false)) * 100);

        progress = (UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressSmall).findViewById(R.id.progressBar);
        progress.setProgress(Integer.parseInt(DeviceInfo.getTemperature(false , false)) * 100);
    }

    /**
     * Any one of the three bars animating counts as true. The refresh job uses this to avoid
     * overwriting a gauge while its animation runs.
     */
    private boolean isProgressAnimating() {
        return (((UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressLarge).findViewById(R.id.progressBar)).isAnimating() ||
                ((UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressMiddle).findViewById(R.id.progressBar)).isAnimating() ||
                ((UICircleProgressBar) findViewById(R.id.progressLayout).findViewById(R.id.progressSmall).findViewById(R.id.progressBar)).isAnimating());
    }

    /**
     * finish runs before the process is killed, and System.exit is called after killProcess.
     */
    private void exitApp() {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onClick(View view) {
        // Drawer entries that open a screen go through startAfterAnimation, so the drawer close
        // animation runs first and the screen opens when it ends.
        switch (view.getId()) {
            case R.id.actionThreeDot:
                AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.Menu");
                slideMenu.createToggleAnimator().start();
                break;
            case R.id.floatBtn:
                stopProgressAnimations();
                AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.FloatClean");
                startActivityForResult(new Intent(this, ActJunkClean.class), 0);
                break;
            case R.id.settings:
                stopProgressAnimations();
                AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.Setting");
                // The toggle animator here closes the open drawer. The new screen starts when that
                // animator ends.
                startAfterAnimation(slideMenu.createToggleAnimator(), new Intent(this, ActSettings.class));
                break;
            case R.id.about:
                stopProgressAnimations();
                AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.About");
                startAfterAnimation(slideMenu.createToggleAnimator(), new Intent(this, ActAboutUs.class));
                break;
            case R.id.update:
                // An update is triggered from the drawer, the drawer is closed, and any result
                // arrives later as the broadcast handled by UpdateBroadcastReceiver.
                CommonUtils.checkAndUpdateAsync(this);
                AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.Update");
                // Unlike settings, about and advice, this path does not stop the gauge animations,
                // because the screen is not left.
                slideMenu.createToggleAnimator().start();
                break;
            case R.id.advice:
                stopProgressAnimations();
                AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.Advice");
                startAfterAnimation(slideMenu.createToggleAnimator(), new Intent(this, ActUserAdvice.class));
                break;
            case R.id.historicalLayout:
                stopProgressAnimations();
                AppMain.getInstance().getAnalytics().trackEvent("UI.Click.ActMain.ActHistoricalOccupancy");
                startActivity(new Intent(this, ActHistoricalOccupancy.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, which looks up its views by id.
        setContentView(R.layout.act_main);
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopProgressAnimations();

        // A null thread means no thread is running, either because onResume's layout callback has
        // not fired or because an earlier onPause already cleared it.
        if (progressThread == null)
            return;
        // The thread checks the flag between 100 ms sleeps, so join waits about 100 ms plus any
        // current loop step.
        progressThread.requestStop();

        try {
            // Joining blocks the calling thread until run returns, so no refresh job is posted
            // after the pause finishes.
            progressThread.join();
        } catch (InterruptedException e) {

        } catch (Exception e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
        } finally {
            // Set to null in every case, so the next onResume always creates a new thread.
            progressThread = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The gauges and tip depend on measured views, so the work waits for a global layout pass.
        final UIProgressFLayout progressLayout = (UIProgressFLayout) findViewById(R.id.progressLayout);
        ViewTreeObserver observer = progressLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first callback, so its body runs once per
                // onResume. removeOnGlobalLayoutListener exists from API 16, and older versions
                // use removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    progressLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    progressLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Progress update which is the driver of ProgressBar.
                updateProgressBars();
                // Start the periodic progress refresh.
                if (progressThread == null) {
                    // The thread is created only when none exists. onPause always clears the
                    // field, so each resume gets exactly one refresh thread.
                    progressThread = new ProgressUpdateThread("ActMainProgressUpdateThread");
                    progressThread.start();
                }

                // Holds the sum of all category sizes in the clean summary, in bytes. It is shown
                // later through formatSize.
                long fileSize = 0;
                TextView tip = (TextView) contentView.findViewById(R.id.tip);

                // -- prepare data
                FileSystem.CleanSummary summary = AppMain.getInstance().getTracker().getCleanSummary();
                for (Map.Entry<CommonUtils.GarbageType, CategoryStat> category : summary.categoryStats.entrySet()) {
                    fileSize += category.getValue().size;
                }

                // -- check and make visable
                ViewGroup parent = (ViewGroup) tip.getParent();
                // The tip's parent is made visible each time, whatever branch fills the text.
                parent.setVisibility(View.VISIBLE);

                // -- display data block
                long current = System.currentTimeMillis();
                long last = PrefsManager.getInstance().getLong("LastCleanTime", current);
                // Whole days since the last stored clean. With no stored clean, last equals
                // current and days is 0, which takes the used-tip branch.
                long days = (current - last) / 1000 / 3600 / 24;
                if (days > 0) {
                    // At least one full day without cleaning resets the counter to 1. The used-tip
                    // branch then counts up from there.
                    PrefsManager.getInstance().setLong("ContinuousUseCount", 1);
                    String localeText = getResources().getString(R.string.ActHistoricalOccupancy_UnusedTip);
                    Configuration cfg = getResources().getConfiguration();
                    // The empty string means no singular form was chosen. The TextUtils.isEmpty
                    // checks below then fall back to localeText.
                    String formatbody=new String();
                    if(cfg.locale != null && Locale.ENGLISH.getLanguage().equals(cfg.locale.getLanguage()) && days<2)
                        formatbody = localeText.replace("days","day");
                    SpannableString format;

                    // 格式化固定文本
                    if(!TextUtils.isEmpty(formatbody))
                    {
                        // The chosen template must accept a single integer argument, the number of
                        // days.
                        format = new SpannableString( String.format( formatbody , days ) );
                    }
                    else
                    {
                        format = new SpannableString( String.format( localeText , days ) );
                    }

                    // 数字设置为绿色，并且放大1.1f
                    ForegroundColorSpan unusedDaysSpan = new ForegroundColorSpan(getResources().getColor(R.color.main_green));
                    RelativeSizeSpan relativeUnusedDaysSpan = new RelativeSizeSpan(1.1f);
                    // Both spans cover the first occurrence of the day number in the formatted
                    // text. With days = 3, the span covers that first "3".
                    format.setSpan( unusedDaysSpan , format.toString().indexOf(String.valueOf(days)) , format.toString().indexOf(String.valueOf(days)) + String.valueOf(days).length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                    format.setSpan( relativeUnusedDaysSpan , format.toString().indexOf(String.valueOf(days)) , format.toString().indexOf(String.valueOf(days)) + String.valueOf(days).length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

                    tip.setText(format);
                } else {
                    // LastUseTime defaults to the current time. Equal values mean nothing was
                    // stored, so the current time is saved as the start.
                    last = PrefsManager.getInstance().getLong("LastUseTime", current);
                    // The first use starts the count.
                    if (last == current) {
                        PrefsManager.getInstance().setLong("LastUseTime", current);
                    }
                    // The count goes up only when more than one whole day has passed since
                    // LastUseTime. For example, a gap of 50 h gives 2 days, stores the current
                    // time and raises the count from 1 to 2. A gap of 30 h gives 1 day and changes
                    // nothing.
                    days = (current - last) / 1000 / 3600 / 24;
                    if (days > 1) {
                        PrefsManager.getInstance().setLong("LastUseTime", current);
                        long count = PrefsManager.getInstance().getLong("ContinuousUseCount", 1);
                        PrefsManager.getInstance().setLong("ContinuousUseCount", count + 1);
                    }
                    // The count is read again after any increment, so the tip shows the updated
                    // value.
                    long count = PrefsManager.getInstance().getLong("ContinuousUseCount", 1);
                    String localeText = getResources().getString(R.string.ActHistoricalOccupancy_UsedTip);
                    Configuration cfg = getResources().getConfiguration();
                    String formatbody=new String();
                    // For English text with count below 2, the word days becomes day to give the
                    // singular phrase.
                    if(cfg.locale != null && Locale.ENGLISH.getLanguage().equals(cfg.locale.getLanguage()) && count<2)
                        formatbody = localeText.replace("days","day");

                    String sizeStr = CommonUtils.formatSize(fileSize, true);
                    SpannableString format;

                    // 格式化固定文本
                    if(!TextUtils.isEmpty(formatbody))
                    {
                        // The template takes the count first and the formatted size second. A
                        // localised string must keep that argument order.
                        format = new SpannableString( String.format( formatbody , count , sizeStr ) );
                    }
                    else
                    {
                        format = new SpannableString( String.format( localeText , count , sizeStr ) );
                    }

                    // 数字设置为绿色，并且放大1.1f
                    ForegroundColorSpan finalSizeSpan = new ForegroundColorSpan(getResources().getColor(R.color.main_green));
                    ForegroundColorSpan usedDaysSpan = new ForegroundColorSpan(getResources().getColor(R.color.main_green));
                    RelativeSizeSpan finalSizeRelativeSpan = new RelativeSizeSpan(1.1f);
                    RelativeSizeSpan usedDaysRelativeSpan = new RelativeSizeSpan(1.1f);
                    // The size and count spans are each placed at the first match of their text.
                    // Size and count are highlighted separately, each in green and 1.1 times
                    // larger.
                    format.setSpan( finalSizeSpan , format.toString().indexOf(sizeStr) , format.toString().indexOf(sizeStr) + sizeStr.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                    format.setSpan( finalSizeRelativeSpan , format.toString().indexOf(sizeStr) , format.toString().indexOf(sizeStr) + sizeStr.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                    format.setSpan( usedDaysSpan , format.toString().indexOf(String.valueOf(count)) , format.toString().indexOf(String.valueOf(count)) + String.valueOf(count).length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                    format.setSpan( usedDaysRelativeSpan , format.toString().indexOf(String.valueOf(count)) , format.toString().indexOf(String.valueOf(count)) + String.valueOf(count).length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

                    tip.setText(format);
                }
            }
        });

        ((BaseAdapter) actionList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Posts a refresh job to the handler about every 2 seconds until requestStop is called.
     * onResume starts it and onPause stops and joins it.
     */
    public class ProgressUpdateThread extends PriorityThread {

        /**
         * volatile so the value written by onPause on the UI thread is seen by this loop without
         * other synchronisation.
         */
        private volatile boolean stopRequested = false;

        public ProgressUpdateThread(String name) {
            super(name);
        }

        public void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            while (true) {
                if (stopRequested) {
                    return;
                }

                class RefreshJob extends AsyncExecutor.Job {
                    @Override
                    public void call() {
                        // Skip while the menu is open or a progress bar is animating.
                        if (!slideMenu.isMenuOpen() && !isProgressAnimating()) {
                            refreshProgress();
                        }
                    }
                }

                // The job is posted before the wait, so the first refresh is queued as soon as the
                // thread starts.
                postToUi(new RefreshJob());

                // Twenty sleeps of 100 ms give the 2 s interval. The flag is checked after each
                // sleep, so a stop is seen within about 100 ms.
                for (int i = 0; i < 20; i++) {
                    try {
                        PriorityThread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt or other error only ends the current wait. The outer loop
                        // then posts the next job right away and keeps running until stopRequested
                        // is set.
                        break;
                    } catch (Exception e) {
                        Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                        break;
                    }
                    if (stopRequested) {
                        return;
                    }
                }
            }
        }
    }
}
