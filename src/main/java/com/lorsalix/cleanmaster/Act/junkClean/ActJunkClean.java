/*
 * Runs the junk scan and clean screen. On creation it registers a scan listener with the app's
 * FileSystem tracker and starts a ScanParam task, then fills an expandable list of garbage groups
 * and their items as results arrive. Tracker callbacks never touch views directly: each one packs
 * its work into an AsyncExecutor.Job and hands it to postUiTask, whose handler runs the jobs on
 * the thread that built the activity. The list model in JunkListAdapter is guarded by its own
 * read-write lock, and each ScanResult or CleanResult is read under the result's own lock. Row
 * checkboxes keep a running selectedSize in bytes; confirming the clean dialog drops unchecked
 * groups and starts a CleanParam task over the stored scan result, and unregisterListeners cancels
 * any running task and detaches both listeners on back, on destroy and on leaving for the history
 * screen.
 */
package com.lorsalix.cleanmaster.Act.junkClean;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AsyncExecutor;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICheckBox;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UIStorageSizeTextView;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.progress.UIGradientProgressView;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.stickyHeaderExpandableListView.StickyHeaderAdapter;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.stickyHeaderExpandableListView.UIStickyHeaderExpandableListView;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.cleanmaster.util.FileSystem;
import com.lorsalix.cleanmaster.util.ScanCallback;
import com.lorsalix.cleanmaster.util.garbage.AppGarbage;
import com.lorsalix.cleanmaster.util.garbage.GarbageFile;
import com.lorsalix.cleanmaster.util.garbage.GarbageGroup;
import com.lorsalix.cleanmaster.param.BaseParam;
import com.lorsalix.cleanmaster.param.CleanParam;
import com.lorsalix.cleanmaster.param.ScanParam;
import com.lorsalix.cleanmaster.result.BaseResult;
import com.lorsalix.cleanmaster.result.CleanResult;
import com.lorsalix.cleanmaster.result.ScanResult;
import com.lorsalix.ucc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ActJunkClean extends LanguageAwareActivity 
{
    /**
     * Single adapter instance created in onCreate. The sticky-header wrapper and every listener
     * job reach the model through this field, and onScanItem uses it directly, so it is set before
     * the scan task is started at the end of onCreate.
     */
    private JunkListAdapter junkAdapter;
    /**
     * Latest result object reported by the scan. It is assigned only inside a posted job and stays
     * null until the first onScanItem job has run. Row views and the info dialog read its maps
     * under scanResult.lock, and the clean confirmation passes it on as CleanParam.scanResult.
     */
    private ScanResult      scanResult;

    /**
     * One instance of each listener lives for the whole activity, so the same object given to
     * addListener can later be given to removeListener, both from unregisterListeners and from the
     * listeners' own end-of-task jobs.
     */
    private ScanListener        scanListener    = new ScanListener();
    private ScanCleanListener   cleanListener   = new ScanCleanListener();

    /**
     * Ids returned by fs.startTask; -1 means there is no task to cancel. The end callbacks reset
     * them to -1, and unregisterListeners and the stop button only call cancelTask while an id is
     * still set, so a finished task is not cancelled again.
     */
    private int cleanTaskId     = -1;
    private int scanTaskId      = -1;

    /**
     * True between a task's begin job and its reset job. The banner count and the group size views
     * read it to choose setNumberAnimation over setNumber, so numbers roll while a task runs and
     * are set in place otherwise.
     */
    private boolean     isAnimating     = false;
    /**
     * Created during construction, so this Handler binds to the looper of the thread running the
     * constructor; every posted job therefore runs on that thread, one at a time.
     */
    private UiTaskHandler           uiHandler       = new UiTaskHandler();

    /**
     * Running total in bytes of the children in CHECKED state. It is never recomputed from
     * scratch: each child toggle, group toggle and size update adds or subtracts a difference, so
     * any code that changes a checked child's state or size must also adjust this field. The clean
     * button text and the zero check on the clean button both read it.
     */
    private long        selectedSize        = 0;

    /**
     * Wires the caption bar. Back logs the click, stops tasks through unregisterListeners and
     * closes the screen; the action text opens the historical-occupancy screen and is shown only
     * when the tracker's history already holds at least one category stat, otherwise it takes no
     * layout space.
     */
    private void applyLanguage()
    {
        View caption = findViewById( R.id.caption );
        View btnBack = caption.findViewById( R.id.back );

        btnBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActJunkClean.Back");
                unregisterListeners();
                finish();
            }
        });

        TextView indexTxt   = (TextView) caption.findViewById( R.id.indexTxt );
        indexTxt.setText( getResources().getString( R.string.content_list_action_junk_clean ) );

        TextView actHistory = (TextView) findViewById(R.id.action);

        actHistory.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActJunkClean.ActHistoricalOccupancy");
                Intent intent = new Intent( ActJunkClean.this, ActHistoricalOccupancy.class );
                startActivity( intent );
            }
        });

        if( AppMain.getInstance().getTracker().getHistory().categoryStats.size() > 0 )
        {
            actHistory.setVisibility( View.VISIBLE );
            actHistory.setText( getResources().getString( R.string.ActJunkClean_History ) );
        }
        else
        {
            actHistory.setVisibility( View.GONE );
        }
    }

    /**
     * Blocks the constructing thread until the tracker reports it is no longer busy, checking
     * every 10 ms. If AppMain or its tracker is null the wait is skipped. An exception from sleep,
     * such as an interruption, is only logged and the loop keeps polling; there is no upper bound
     * on the wait.
     */
    public ActJunkClean()
    {
        AppMain appMain = AppMain.getInstance();

        if( appMain != null )
        {
            FileSystem  fs  = appMain.getTracker();
            if( fs != null )
            {
                while(fs.isBusy())
                {
                    try {
                        Thread.sleep( 10 );
                    } catch( Exception e ) {
                        Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString( e ) );
                    }
                }
            }
        }
    }

    /**
     * Handler whose jobs ride in Message.obj. super.dispatchMessage runs first, and with no
     * message callback, handler callback or handleMessage override it has nothing to do; then any
     * AsyncExecutor.Job in obj is called. Messages carrying anything else are ignored. Being
     * static, the class holds no hidden reference to the activity.
     */
    private static class UiTaskHandler extends Handler
    {
        @Override
        public void dispatchMessage( Message msg )
        {
            super.dispatchMessage( msg );
            if( msg.obj != null && msg.obj instanceof AsyncExecutor.Job )
            {
                ((AsyncExecutor.Job) msg.obj).call();
            }
        }
    }

    /**
     * Wraps a job in a pooled Message and queues it on uiHandler; callable from any thread. Jobs
     * posted from one thread run in the order they were posted, which the listeners rely on: for
     * example scanResult is assigned before the group jobs of the same update, and a group is in
     * groupMap before later jobs look it up.
     */
    private void postUiTask( AsyncExecutor.Job job )
    {
        Message msg = Message.obtain();
        msg.obj = job;
        uiHandler.sendMessage( msg );
    }

    /**
     * Cancels the scan and clean tasks while their ids are still set and detaches both listeners.
     * Resetting the ids to -1 means a second call, as happens when the back button finishes and
     * onDestroy follows, does not cancel again. Jobs already queued on uiHandler are not removed
     * and still run.
     */
    private void unregisterListeners()
    {
        FileSystem  fs  = AppMain.getInstance().getTracker();

        if( scanTaskId != -1 )
        {
            fs.cancelTask( scanTaskId );
            scanTaskId = -1;
        }

        fs.removeListener( scanListener );

        if( cleanTaskId != -1 )
        {
            fs.cancelTask( cleanTaskId );
            cleanTaskId = -1;
        }

        fs.removeListener( cleanListener );
    }

    /**
     * Builds the screen and starts the scan as the very last step: the adapter, its sticky-header
     * wrapper and both action buttons are set up first, because the scan's jobs use junkAdapter
     * and these views as soon as callbacks arrive.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.act_junk_clean );

        applyLanguage();

        // Resets the shared expand flag of the child info dialog so each visit to the screen
        // starts with the file list collapsed; the dialog also resets it when cancelled.
        PrefsManager.getInstance().setBoolean("ScanResultPopExpanded",false);

        final View banner = findViewById( R.id.banner );
        UIStorageSizeTextView countView    = (UIStorageSizeTextView) banner.findViewById( R.id.count );

        // Keeps the unit label beside the banner count in step with the number: each new byte
        // value is passed to CommonUtils.sizeUnit, since the count view is told elsewhere not to
        // include the unit itself.
        countView.setChangeListener(new UIStorageSizeTextView.ValueChangeListener() {
            @Override
            public void onValueChanged(long newValue)
            {
                ((TextView)banner.findViewById( R.id.unit )).setText( CommonUtils.sizeUnit( newValue ) );
            }
        });

        UIStickyHeaderExpandableListView    expandableList  = (UIStickyHeaderExpandableListView) findViewById( R.id.expandableListView );

        junkAdapter = new JunkListAdapter( this );

        expandableList.setAdapter( new StickyHeaderAdapter( junkAdapter ) );

        View cleanAct   = findViewById( R.id.cleanActView );

        cleanAct.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActJunkClean.Clean");
                // The field total decides whether anything is selected; a total of zero or below
                // only shows a toast and no task starts.
                if( selectedSize <= 0 )
                {
                    Toast.makeText( ActJunkClean.this, R.string.Tip_ScanNoGarbageSelected, Toast.LENGTH_SHORT ).show();
                }
                else
                {
                    final AsyncExecutor.SafeDialog dialog = new AsyncExecutor.SafeDialog( ActJunkClean.this, R.style.NormalOkCancelDialog );
                    View                            layout  = LayoutInflater.from( ActJunkClean.this ).inflate( R.layout.widget_pop_normal_ok_cancel, null );

                    TextView popDesc    = (TextView) layout.findViewById( R.id.popDesc );

                    // These locals shadow the selectedSize field. The dialog recounts checked
                    // children straight from the adapter, so its count and size come from the
                    // current check states rather than from the running field total.
                    long    selectedSize    = 0;
                    int     selectedCount   = 0;

                    long    carefulSelectedSize = 0;
                    int     carefulSelectedCount = 0;

                    String  showStrSize = "";
                    int        showCount = 0;
                    String  showStrCarefulCount = "";

                    String  descStr = "";

                    // Only CHECKED children count, and careful ones are also tallied on their own.
                    // Example: children of 10, 20 and 30 bytes all checked, the 20-byte one
                    // careful, give count 3, size 60 and careful count 1.
                    for( JunkListAdapter.GroupItem group : junkAdapter.groups )
                    {
                        for( JunkListAdapter.ChildItem child : group.children )
                        {
                            if( child.checkState == JunkListAdapter.JunkItem.CheckState.CHECKED )
                            {
                                ++ selectedCount;

                                selectedSize += child.size;

                                if( child.careful )
                                {
                                    ++ carefulSelectedCount;
                                    carefulSelectedSize += child.size;
                                }
                            }
                        }
                    }

                    descStr = getResources().getString( R.string.ActJunkClean_CarefullyTipDesc );
                    showStrCarefulCount = String.valueOf( carefulSelectedCount);
                    showCount = selectedCount;

                    CommonUtils.formatSize( carefulSelectedSize, true );
                    showStrSize = CommonUtils.formatSize( selectedSize, true );


                    // String.format fills the resource text with, in order, the selected count,
                    // the formatted total size and the careful count, all passed as strings.
                    descStr = String.format( descStr, String.valueOf( showCount ), showStrSize, showStrCarefulCount );
                    SpannableString descSpan = new SpannableString( descStr );

                    ForegroundColorSpan countSpan = new ForegroundColorSpan( getResources().getColor( R.color.colorPrimary ));
                    ForegroundColorSpan sizeSpan = new ForegroundColorSpan( getResources().getColor( R.color.colorPrimary ));
                    ForegroundColorSpan carefulSpan = new ForegroundColorSpan( getResources().getColor( R.color.colorPrimary ));

                    // Each colour span covers the first place its value's text occurs in the
                    // formatted message, found with indexOf; start and end both come from that one
                    // index, the end adding the text length.
                    int sp,ep;
                    sp = descStr.indexOf( String.valueOf(showCount) );
                    ep = descStr.indexOf( String.valueOf(showCount) );
                    descSpan.setSpan(countSpan, sp, String.valueOf(showCount).length() + ep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sp = descStr.indexOf( String.valueOf(showStrSize) );
                    ep = descStr.indexOf( String.valueOf(showStrSize) );
                    descSpan.setSpan(sizeSpan, sp, String.valueOf(showStrSize).length() + ep, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    descSpan.setSpan(carefulSpan, descStr.indexOf( String.valueOf( showStrCarefulCount) ), descStr.indexOf( String.valueOf( showStrCarefulCount) ) + String.valueOf(showStrCarefulCount).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    popDesc.setText( descSpan );

                    Button confirm  = (Button) layout.findViewById( R.id.popPositive );
                    Button cancel   = (Button) layout.findViewById( R.id.popNegative );

                    confirm.setText( getResources().getString( R.string.ActJunkClean_Clean ) );
                    cancel.setText( getResources().getString( R.string.ActJunkClean_NoClean ) );

                    confirm.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( View confirmView )
                        {
                            AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActJunkClean.CleanEnsure");
                            // Registers the clean listener before starting the task, then passes
                            // the stored scan result as CleanParam.scanResult and keeps the
                            // returned id for pause, resume and cancel. The listener's onScanCheck
                            // consults this adapter's check states.
                            FileSystem  fs      = AppMain.getInstance().getTracker();

                            fs.addListener( cleanListener );

                            CleanParam  param   = new CleanParam();

                            param.scanResult    = scanResult;
                            cleanTaskId         = fs.startTask( param );

                            // v is the clean button from the enclosing click; hiding it leaves no
                            // way to start a second clean from this screen. The dialog is then
                            // cancelled.
                            v.setVisibility( View.GONE );

                            dialog.cancel();

                            // 更新状态信息
                            View banner = findViewById( R.id.banner );
                            TextView status = (TextView) banner.findViewById( R.id.status );

                            // The banner status switches to the cleaning text as soon as the task
                            // has been started.
                            status.setText( R.string.ActJunkClean_CleanStatusCleaned );

                            final TextView stopAct = (TextView) findViewById( R.id.stopActView );
                            stopAct.setText( getResources().getString( R.string.ActJunkClean_Pause ) );
                            // The stop view is reused as a pause/resume toggle, replacing the
                            // scan-stop listener set in onCreate. Each click asks the tracker for
                            // the task state: state 1 pauses the task and switches the label to
                            // Resume with accent colours, state 2 resumes it and restores the
                            // Pause look; any other state, or a cleared task id, does nothing.
                            stopAct.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick( View v )
                                {
                                    if( cleanTaskId < 0 )
                                        return;

                                    FileSystem  fs  = AppMain.getInstance().getTracker();

                                    if( fs.getTaskState( cleanTaskId ) == 1 )
                                    {
                                        stopAct.setText( getResources().getString( R.string.ActJunkClean_Resume) );
                                        stopAct.setBackgroundColor( getResources().getColor( R.color.colorAccent ) );
                                        stopAct.setTextColor( getResources().getColor( R.color.color_base_text_white ) );
                                        AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActJunkClean.PauseClean");
                                        fs.pauseTask( cleanTaskId );
                                    }
                                    else if( fs.getTaskState( cleanTaskId ) == 2 )
                                    {
                                        stopAct.setText( getResources().getString( R.string.ActJunkClean_Pause ) );
                                        stopAct.setBackgroundColor( getResources().getColor( R.color.color_base_gray_white ) );
                                        stopAct.setTextColor( getResources().getColor( R.color.color_base_slategray ) );
                                        AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActJunkClean.ResumeClean");
                                        fs.resumeTask( cleanTaskId );
                                    }
                                }
                            } );
                            stopAct.setVisibility( View.VISIBLE );

                            // Unchecked groups leave both the list and groupMap before the task
                            // runs, so onScanCheck finds no entry for them and rejects them;
                            // checked and half-checked groups stay.
                            junkAdapter.removeUncheckedGroups();
                            junkAdapter.notifyDataSetChanged();

                            ExpandableListView        expandableList  = (ExpandableListView) findViewById( R.id.expandableListView );
                            if( expandableList != null )
                            {
                                // The visible row count is at least the number of groups, so
                                // passing every index up to it to collapseGroup collapses every
                                // group, leaving only headers while the clean removes rows.
                                int rowCount = expandableList.getCount();
                                if( rowCount != 0 )
                                {
                                    for( int k = 0; k < rowCount; k ++ )
                                    {
                                        expandableList.collapseGroup( k );
                                    }
                                }
                            }
                        }
                    } );

                    cancel.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( View v )
                        {
                            AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActJunkClean.CleanCancel");
                            dialog.cancel();
                        }
                    } );

                    dialog.setContentView( layout, new ViewGroup.LayoutParams( getResources().getDimensionPixelOffset( R.dimen.pop_normal_width ), ViewGroup.LayoutParams.WRAP_CONTENT ) );
                    dialog.show();
                }
            }
        } );

        View stopActView    = findViewById( R.id.stopActView );

        // Stops the scan: cancels the task if its id is still set, detaches the scan listener and
        // hides the button. After a clean is confirmed this listener is replaced by the
        // pause/resume toggle.
        stopActView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActJunkClean.StopScan");
                FileSystem  fs  = AppMain.getInstance().getTracker();

                if( scanTaskId != -1 )
                {
                    fs.cancelTask( scanTaskId );
                    scanTaskId = -1;
                }

                fs.removeListener( scanListener );
                v.setVisibility( View.GONE );

            }
        } );

        // Listener first, then the task, so no callback of the new scan goes unheard; the returned
        // id is kept for cancelling.
        FileSystem  fs  = AppMain.getInstance().getTracker();
        fs.addListener( scanListener );
        scanTaskId = fs.startTask( new ScanParam() );
    }

    /**
     * Cancels running tasks and detaches the listeners before teardown, so tracker callbacks stop
     * queueing jobs that would look up views of a destroyed screen.
     */
    @Override
    protected void onDestroy()
    {
        unregisterListeners();

        super.onDestroy();
    }

    /**
     * Releasing the back key also cancels tasks and detaches listeners before the default
     * handling; the key is not consumed, so the usual back behaviour still follows.
     */
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        if( KeyEvent.KEYCODE_BACK == keyCode )
        {
            unregisterListeners();
        }

        return super.onKeyUp( keyCode, event );
    }

    /**
     * Two-level model for the expandable list: groups in display order plus groupMap from garbage
     * type to group, and inside each group the same pair for children keyed by item key. The lists
     * give the view its positions, the maps give scan and clean jobs direct lookup, and each
     * item's index must equal its list position because removals use it. dataLock guards all of
     * them; row views and click handlers reach back to the hosting ActJunkClean through context to
     * update selectedSize and the clean button.
     */
    private static class JunkListAdapter extends BaseExpandableListAdapter
    {
        /**
         * Fields shared by groups and children. New items start CHECKED, so every scanned group
         * and item is selected unless later switched off; index -1 means the item is not yet
         * placed in a list.
         */
        public static class JunkItem implements Comparable
        {
            public enum CheckState
            {
                UNCHECKED   ,
                HALF_CHECKED,
                CHECKED     ,
            }

            public int      index       = -1;
            public String   key         = "";
            public String   label       = "";
            public long     size        = 0;
            public CheckState   checkState  = CheckState.CHECKED;
            public Drawable icon        = null;

            /**
             * Orders by size, largest first: 5 compared with 3 gives -1, so Collections.sort puts
             * the 5 ahead. Equal sizes give 0 and keep their relative order, since that sort is
             * stable. A null or non-JunkItem argument throws ClassCastException.
             */
            @Override
            public int compareTo( Object dst )
            {
                if( null == dst || !( dst instanceof JunkItem ) )
                {
                    throw new ClassCastException( "Base clone can't convert parameter src to current class" );
                }

                JunkItem    item    = (JunkItem) dst;

                if( this.size < item.size )
                {
                    return 1;
                }
                else if( this.size > item.size )
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
        }

        /**
         * A list group for one garbage type, which is its key in groupMap. Its size is overwritten
         * with the group's expectCleanSize by scan and clean jobs rather than summed from its
         * children.
         */
        public static class GroupItem extends JunkItem
        {
            public CommonUtils.GarbageType              garbageType         = CommonUtils.GarbageType.NOTGARBAGE;
            /**
             * uncheckedCarefulCount is raised only by the scan listener, once for each careful child
             * it switches off.
             */
            public int                                  uncheckedCarefulCount;

            /**
             * children gives display order and positions; childMap finds the same ChildItem by
             * key, so both are changed together whenever a child is added or removed.
             */
            public ArrayList<ChildItem>                 children            = new ArrayList<>();
            public TreeMap<String,ChildItem>            childMap            = new TreeMap<>();
        }

        public static class ChildItem extends JunkItem
        {
            /**
             * Set only by the scan's file job for items whose owner is critical; it drives the
             * careful tip on the row and the careful count in the clean confirmation.
             */
            public boolean careful     = false;
        }

        /**
         * Groups are added to and removed from groups and groupMap together, one map entry per
         * garbage type; the clean listener's group removal and onScanCheck rely on that pairing.
         */
        public  ArrayList<GroupItem>                                groups          = new ArrayList<>();
        public  TreeMap<CommonUtils.GarbageType,GroupItem>          groupMap        = new TreeMap<>();

        /**
         * Read lock for adapter queries, write lock for every change. Changes happen in jobs on
         * the handler thread and in sortAndReindex called directly from onScanItem, while
         * onScanCheck reads from the clean callback. Because the lock is reentrant, a job holding
         * the write lock can call notifyDataSetChanged and have the list read back through the
         * read-locking getters on the same thread.
         */
        public  ReadWriteLock                                       dataLock        = new ReentrantReadWriteLock();

        private LayoutInflater                                      inflater;
        private Context                                             context;


        public JunkListAdapter( Context ctx )
        {
            super();
            this.inflater = LayoutInflater.from( ctx );
            this.context  = ctx;
        }

        /**
         * Flips a child between CHECKED and UNCHECKED and mirrors the result on its checkbox; any
         * state other than CHECKED becomes CHECKED. It changes neither selectedSize nor the group
         * state, so callers follow it with updateSelectedSize and refreshGroupState.
         */
        private void toggleChildItem( ChildItem child, ChildViewHolder holder, GroupItem group )
        {
            if( child.checkState == JunkItem.CheckState.CHECKED )
            {
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.Uncheck.ActJunkClean.Child." + group.garbageType.toString());
                child.checkState = JunkItem.CheckState.UNCHECKED;
            }
            else
            {
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.Check.ActJunkClean.Child." + group.garbageType.toString());
                child.checkState = JunkItem.CheckState.CHECKED;
            }

            holder.checkBox.setChecked( child.checkState == JunkItem.CheckState.CHECKED );
        }

        /**
         * Reads the state after the flip: adds the child's size when it is now CHECKED and
         * subtracts it otherwise. Calling it without a preceding flip would count the size a
         * second time.
         */
        private void updateSelectedSize( ChildItem child, ActJunkClean act )
        {
            if( child.checkState == JunkItem.CheckState.CHECKED )
            {
                act.selectedSize    += child.size;
            }
            else
            {
                act.selectedSize    -= child.size;
            }
        }

        /**
         * Only an UNCHECKED group becomes CHECKED; CHECKED and HALF_CHECKED both become UNCHECKED,
         * so clicking a half-checked group clears all its children once setGroupChildrenChecked
         * runs.
         */
        private void toggleGroupItem( GroupItem group, GroupViewHolder holder )
        {
            if( group.checkState == JunkItem.CheckState.UNCHECKED )
            {
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.Check.ActJunkClean.Group." + group.garbageType.toString());
                group.checkState = JunkItem.CheckState.CHECKED;
            }
            else
            {
                AppMain.getInstance().getAnalytics().logEvent("UI.Click.Uncheck.ActJunkClean.Group." + group.garbageType.toString());
                group.checkState = JunkItem.CheckState.UNCHECKED;
            }

            holder.checkBox.setChecked( group.checkState == JunkItem.CheckState.CHECKED );
        }

        /**
         * Derives the group state from its children: no checked child gives UNCHECKED, which also
         * covers a group with no children; all checked gives CHECKED; anything between, such as 2
         * of 5, gives HALF_CHECKED. It then rewrites the clean button from selectedSize and
         * refreshes the list so the group checkbox is redrawn.
         */
        private void refreshGroupState( GroupItem group, ActJunkClean act )
        {
            int     count           = group.children.size();
            int     checkedCount    = 0;

            for( ChildItem child : group.children )
            {
                if( child.checkState == JunkItem.CheckState.CHECKED )
                {
                    checkedCount ++;
                }
            }

            if( 0 == checkedCount )
            {
                group.checkState = JunkItem.CheckState.UNCHECKED;
            }
            else if( checkedCount == count )
            {
                group.checkState = JunkItem.CheckState.CHECKED;
            }
            else
            {
                group.checkState = JunkItem.CheckState.HALF_CHECKED;
            }

            TextView cleanAct = (TextView) act.findViewById( R.id.cleanActView );

            // A zero total shows the no-selection text, otherwise the prefix plus the total from
            // CommonUtils.formatSize. The same expression is used after group toggles and at scan
            // end, so the three stay alike only if changed together.
            cleanAct.setText( act.selectedSize == 0 ? act.getResources().getString( R.string.cmn_no_selection ) : act.getResources().getString( R.string.ActJunkClean_CleanButtonPrefix ) + " " + CommonUtils.formatSize( act.selectedSize, true ) );

            notifyDataSetChanged();
        }

        /**
         * Pushes the group's new state onto every child that differs and moves selectedSize by the
         * difference: a CHECKED child turned off subtracts its size, an UNCHECKED child turned on
         * adds it. Example: children of 10 and 20 bytes checked and one of 5 unchecked, group set
         * UNCHECKED, total drops by 30. modifyUi false skips notifyDataSetChanged, but the clean
         * button text is still rewritten.
         */
        private void setGroupChildrenChecked( GroupItem group, ActJunkClean act, boolean modifyUi )
        {
            for( int i = 0; i < group.children.size(); ++ i )
            {
                ChildItem child = group.children.get( i );
                if( child.checkState != group.checkState )
                {
                    if( child.checkState == JunkItem.CheckState.CHECKED )
                    {
                        act.selectedSize   -= child.size;
                    }
                    else if( child.checkState == JunkItem.CheckState.UNCHECKED )
                    {
                        act.selectedSize   += child.size;
                    }

                    child.checkState = group.checkState;
                }
            }

            TextView cleanAct = (TextView) act.findViewById( R.id.cleanActView );

            cleanAct.setText( act.selectedSize == 0 ? act.getResources().getString( R.string.cmn_no_selection ) : act.getResources().getString( R.string.ActJunkClean_CleanButtonPrefix ) + " " + CommonUtils.formatSize( act.selectedSize, true ) );

            if( modifyUi )
                notifyDataSetChanged();
        }

        /**
         * Drops every UNCHECKED group from both groups and groupMap under the write lock, removing
         * through the iterator so the list can shrink during the walk.
         */
        public void removeUncheckedGroups()
        {
            try
            {
                dataLock.writeLock().lock();

                for (Iterator<GroupItem> it = groups.iterator(); it.hasNext(); )
                {
                    GroupItem group = it.next();

                    if( group.checkState == JunkItem.CheckState.UNCHECKED )
                    {
                        groupMap.remove( group.garbageType );
                        it.remove();    // 调用迭代器的remove方法删除当前元素
                    }
                }
            }
            finally
            {
                dataLock.writeLock().unlock();
            }
        }


        /**
         * Sorts groups, and optionally each group's children, largest size first, then rewrites
         * every index to its new position so the index-based removals in the clean jobs reach the
         * right element. During the scan it runs with sortChildren false about once a second; the
         * final pass in onScanDone also sorts children.
         */
        public void sortAndReindex( boolean sortChildren )
        {
            try
            {
                // The write lock, as the lists are changed in place while the UI thread reads them
                dataLock.writeLock().lock();

                if (sortChildren)
                {
                    for (int i = 0; i < groups.size(); ++i)
                    {
                        GroupItem   item = groups.get( i );
                        Collections.sort(item.children);
                        for (int j = 0; j < item.children.size(); ++j)
                        {
                            item.children.get(j).index = j;
                        }
                    }
                }

                Collections.sort( groups );

                for( int i = 0; i < groups.size(); ++ i )
                {
                    groups.get( i ).index = i;
                }
            }
            finally
            {
                dataLock.writeLock().unlock();
            }
        }

        /**
         * Bounds-checked lookup: an out-of-range group or child position gives null instead of an
         * exception, and getChildView treats null as nothing to draw.
         */
        @Override
        public Object getChild( int groupPosition, int childPosition )
        {
            try
            {
                dataLock.readLock().lock();

                if( groupPosition < 0 || groupPosition >= groups.size() )
                {
                    return null;
                }

                GroupItem   group   = groups.get( groupPosition );

                if( childPosition < 0 || childPosition >= group.children.size() )
                {
                    return null;
                }

                return group.children.get( childPosition );
            }
            finally
            {
                dataLock.readLock().unlock();
            }
        }

        /**
         * Ids are the positions themselves, so an id names whatever item currently sits at that
         * position.
         */
        @Override
        public long getChildId( int groupPosition, int childPosition )
        {
            return childPosition;
        }

        private static class ChildViewHolder
        {
            ImageView   icon;
            TextView    name;
            TextView    count;
            TextView    size;
            UICheckBox  checkBox;
            TextView    tip;
        }

        /**
         * Fills a child row from the model and wires its checkbox and row click. Rows are reused:
         * the holder caches the row's views in its tag, and a recycled row gets the new child's
         * values bound below. Returns null when no group or child exists at the given position.
         */
        @Override
        public View getChildView( final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent )
        {
            final GroupItem group   = (GroupItem) getGroup( groupPosition );

            if( null == group )
            {
                return null;
            }

            final ChildItem child   = (ChildItem) getChild( groupPosition, childPosition );
            if( null == child )
            {
                return null;
            }

            final ChildViewHolder holder;

            if (convertView == null)
            {
                convertView = inflater.inflate( R.layout.item_junk_clean_child, null );
                holder = new ChildViewHolder();

                holder.icon = (ImageView) convertView.findViewById( R.id.icon );
                holder.name = (TextView) convertView.findViewById( R.id.text1 );
                holder.count= (TextView) convertView.findViewById( R.id.count );
                holder.size = (TextView) convertView.findViewById( R.id.text2 );
                holder.tip  = (TextView)convertView.findViewById( R.id.tip );
                holder.checkBox = (UICheckBox) convertView.findViewById( R.id.checkbox );

                convertView.setTag( holder );
            }
            else
            {
                holder = (ChildViewHolder) convertView.getTag();
            }

            // 设置图标
            if( group.garbageType == CommonUtils.GarbageType.PICTURE || group.garbageType == CommonUtils.GarbageType.PICTURE_PHOTO || group.garbageType == CommonUtils.GarbageType.PICTURE_SCREENSHOT
                || group.garbageType == CommonUtils.GarbageType.VIDEO )
            {
                // For picture and video groups the stored icon is applied only when the view was
                // not already visible; the thumbnail loaded below then replaces it.
                if( child.icon != null )
                {
                    if (holder.icon.getVisibility() != View.VISIBLE)
                    {
                        holder.icon.setVisibility( View.VISIBLE );
                        holder.icon.setImageDrawable( child.icon );
                    }
                }
                else
                {
                    if (holder.icon.getVisibility() != View.GONE)
                    {
                        holder.icon.setVisibility( View.GONE );
                    }
                }

                // 异步加载缩略图
                AsyncExecutor.enqueue( new AsyncExecutor.Task() {
                    @Override
                    public void execute()
                    {
                        try
                        {
                            // The thumbnail is read from PATH_PREFIX plus the child key inside an
                            // AsyncExecutor task, enqueued with the icon view's hash code; the
                            // bitmap comes back through postUiTask so the ImageView is only
                            // touched by the handler thread. A failed load is logged and leaves
                            // the current image.
                            final Bitmap bitmap = AppMain.getInstance().getImageLoader().loadBitmap( CommonUtils.PATH_PREFIX + child.key );
                            if( bitmap != null )
                            {
                                ((ActJunkClean)context).postUiTask( new AsyncExecutor.Job() {
                                    @Override
                                    public void call()
                                    {
                                        holder.icon.setImageDrawable( new BitmapDrawable( bitmap ) );
                                    }
                                } );
                            }
                        }
                        catch( Exception e )
                        {
                            Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString( e ) );
                        }
                    }
                }, holder.icon.hashCode() );
            }
            else
            {
                if( child.icon != null )
                {
                    if( holder.icon.getVisibility() != View.VISIBLE )
                        holder.icon.setVisibility( View.VISIBLE );
                    holder.icon.setImageDrawable( child.icon );
                }
                else
                {
                    if( holder.icon.getVisibility() != View.GONE )
                        holder.icon.setVisibility( View.GONE );
                }
            }


            // 提示标签
            if (group.garbageType == CommonUtils.GarbageType.PICTURE_PHOTO || group.garbageType == CommonUtils.GarbageType.VIDEO)
            {
                // Photo and video rows always carry the exclusive-tech tip whatever their careful
                // flag; other rows show the careful tip only for items the scan marked careful and
                // hide the tip otherwise.
                holder.tip.setVisibility(View.VISIBLE);
                holder.tip.setText( context.getResources().getString(R.string.ActJunkClean_SafeOptItem) );
                holder.tip.setBackgroundDrawable( context.getResources().getDrawable( R.drawable.shape_circle_rect_exclusive_tech) );
            }
            else
            {
                if( child.careful )
                {
                    holder.tip.setText( context.getResources().getString( R.string.ActJunkClean_CarefulCleanItem ) );
                    holder.tip.setVisibility( View.VISIBLE );
                    holder.tip.setBackgroundDrawable( context.getResources().getDrawable( R.drawable.shape_circle_rect_careful ) );
                }
                else
                {
                    holder.tip.setVisibility( View.GONE );
                }
            }

            // 大文件显示路径，其余显示名称
            if( group.garbageType == CommonUtils.GarbageType.BIGFILE )
            {
                if( !TextUtils.isEmpty( child.key ) )
                {
                    holder.name.setText( child.key );
                }
            }
            else
            {
                if( !TextUtils.isEmpty( child.label ) )
                    holder.name.setText( child.label );
            }


            // 进行文件数获取
            ReadWriteLock       rwl             = ((ActJunkClean)context).scanResult.lock;
            // scanResult is assigned by a job posted before any group job of the same onScanItem
            // call, and those jobs run in order, so once a group row exists the field is set. Its
            // maps are read under the result's read lock because onScanItem writes under the write
            // lock.
            ScanResult          result          = ((ActJunkClean)context).scanResult;
            long                        fileCount       = 0;

            try
            {
                rwl.readLock().lock();

                GarbageGroup    grp = result.categoryMap.get( group.garbageType );

                if( grp != null )
                {
                    AppGarbage  appGarbage = grp.items.get( child.key );

                    if( appGarbage != null )
                    {
                        fileCount = appGarbage.fileCount;
                        // The count is shown only for more than one file, e.g. 3 fills the
                        // bracketed text with 3, while 0 or 1 hides it.
                        if( fileCount > 1 )
                        {
                            String  countStr    = context.getResources().getString( R.string.ActJunkClean_ItemFilesCountBracketed );
                            holder.count.setText(String.format( countStr, String.valueOf( fileCount ) ) );
                            holder.count.setVisibility( View.VISIBLE );
                        }
                        else
                        {
                            holder.count.setVisibility( View.GONE );
                        }
                    }
                }
            }
            finally
            {
                rwl.readLock().unlock();
            }

            // Zero bytes shows the empty text instead of a formatted zero size.
            if( child.size == 0 )
            {
                holder.size.setText( context.getResources().getString( R.string.cmn_empty ) );
            }
            else
            {
                holder.size.setText( CommonUtils.formatSize( child.size, true ) );
            }

            final ActJunkClean  act = (ActJunkClean) context;

            ViewGroup   scrollView  = (ViewGroup) act.findViewById( R.id.expandableListView );

            holder.checkBox.setParentScrollableView( scrollView );
            // The checkbox is set from the model on every bind, so a recycled row does not keep
            // the previous child's tick.
            holder.checkBox.setChecked( child.checkState == JunkItem.CheckState.CHECKED );
            holder.checkBox.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    // The first time a still-checked photo or video child is switched off while
                    // its group is fully checked, a confirmation dialog is shown instead of
                    // toggling; the per-type preference flag, default true, turns that dialog off
                    // once confirmed. Every other click toggles straight away and updates the
                    // total and the group state.
                    if( (group.garbageType == CommonUtils.GarbageType.PICTURE_PHOTO && PrefsManager.getInstance().getBoolean( "FirstUnCheckExclusivePhoto", true ) && group.checkState == JunkItem.CheckState.CHECKED && child.checkState == JunkItem.CheckState.CHECKED ) ||
                            (group.garbageType == CommonUtils.GarbageType.VIDEO && PrefsManager.getInstance().getBoolean( "FirstUnCheckExclusiveVideo", true ) && group.checkState == JunkItem.CheckState.CHECKED && child.checkState == JunkItem.CheckState.CHECKED )
                            )
                    {
                        final AsyncExecutor.SafeDialog dialog = new AsyncExecutor.SafeDialog( context, R.style.NormalOkCancelDialog );
                        View                            layout  = LayoutInflater.from( context ).inflate( R.layout.widget_pop_normal_ok_cancel, null );
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( context.getResources().getDimensionPixelOffset( R.dimen.pop_normal_width), ViewGroup.LayoutParams.WRAP_CONTENT );

                        TextView popTitle   = (TextView) layout.findViewById( R.id.popTitle );
                        TextView popDesc    = (TextView) layout.findViewById( R.id.popDesc );

                        if( group.garbageType == CommonUtils.GarbageType.PICTURE_PHOTO )
                        {
                            popTitle.setText( context.getResources().getString( R.string.ActJunkClean_UnCheckPhotoCompressTipTitle ) );
                            popDesc.setText( context.getResources().getString( R.string.ActJunkClean_UnCheckPhotoCompressTipDesc ) );
                        }
                        else if( group.garbageType == CommonUtils.GarbageType.VIDEO )
                        {
                            popTitle.setText( context.getResources().getString( R.string.ActJunkClean_UnCheckVideoCompressTipTitle ) );
                            popDesc.setText( context.getResources().getString( R.string.ActJunkClean_UnCheckVideoCompressTipDesc ) );
                        }

                        Button confirm  = (Button) layout.findViewById( R.id.popPositive );
                        Button cancel   = (Button) layout.findViewById( R.id.popNegative );

                        confirm.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v )
                            {
                                // Confirm turns the flag off, then forces CHECKED so the toggle
                                // lands on UNCHECKED, subtracts the size and recomputes the group
                                // state.
                                PrefsManager.getInstance().setBoolean( group.garbageType == CommonUtils.GarbageType.VIDEO ? "FirstUnCheckExclusiveVideo" : "FirstUnCheckExclusivePhoto", false );
                                child.checkState = JunkItem.CheckState.CHECKED;
                                toggleChildItem( child, holder, group );
                                updateSelectedSize( child, act );
                                refreshGroupState( group, act );

                                dialog.cancel();
                            }
                        } );

                        cancel.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v )
                            {
                                // Cancel forces UNCHECKED so the toggle brings the child back to
                                // CHECKED; no size update is made because the child ends in the
                                // state it started in.
                                child.checkState = JunkItem.CheckState.UNCHECKED;
                                toggleChildItem( child, holder, group );
                                refreshGroupState( group, act );

                                dialog.cancel();
                            }
                        } );

                        // Runs however the dialog is cancelled, by either button or without one,
                        // and puts the checkbox back in line with the child's model state.
                        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                if( child.checkState == JunkItem.CheckState.CHECKED )
                                {
                                    holder.checkBox.setChecked( true );
                                }
                                else
                                {
                                    holder.checkBox.setChecked( false );
                                }
                            }
                        } );

                        dialog.setContentView( layout, params );
                        dialog.show();
                    }
                    else
                    {
                        toggleChildItem( child, holder, group );
                        updateSelectedSize( child, act );
                        refreshGroupState( group, act );
                    }
                }
            } );

            convertView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    // Row click opens an information dialog about the item. The dialog is built
                    // and shown while holding the scan result's read lock, released in the finally
                    // below, so onScanItem cannot rewrite the group and item maps while they are
                    // read.
                    final AsyncExecutor.SafeDialog dialog = new AsyncExecutor.SafeDialog( context, R.style.NormalOkCancelDialog );
                    final View                      layout  = LayoutInflater.from( context ).inflate( R.layout.widget_pop_uninstall_garbage_info, null );
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( context.getResources().getDimensionPixelOffset( R.dimen.pop_normal_width), ViewGroup.LayoutParams.WRAP_CONTENT);

                    ImageView   icon    = (ImageView) layout.findViewById( R.id.icon );
                    TextView    title   = (TextView) layout.findViewById( R.id.popTitle );
                    TextView    desc    = (TextView) layout.findViewById( R.id.popDesc );
                    TextView    sizeView   = (TextView) layout.findViewById( R.id.size );
                    TextView    countView      = (TextView) layout.findViewById( R.id.count );
                    TextView    path    = (TextView) layout.findViewById( R.id.path );

                    ReadWriteLock   rwl = ((ActJunkClean)context).scanResult.lock;
                    ScanResult      result  = ((ActJunkClean)context).scanResult;

                    try
                    {
                        rwl.readLock().lock();

                        GarbageGroup    grp     = result.categoryMap.get( group.garbageType );

                        if( grp != null )
                        {
                            final AppGarbage  appGarbage    = grp.items.get( child.key );

                            if( appGarbage != null )
                            {
                                long    fileCount   = appGarbage.fileCount;
                                String  countFormat    = context.getResources().getString( R.string.ActJunkClean_ItemFilesCountSuffixed );

                                if( fileCount > 1 )
                                {
                                    // In English a count above one gets an s appended to the
                                    // format for the plural; other languages use the text as is.
                                    // The language preference defaults to en here.
                                    if( PrefsManager.getInstance().getString( "Language", "en" ).compareTo( "en" ) == 0 )
                                    {
                                        countFormat += "s";
                                    }
                                }
                                else
                                {
                                    countFormat = context.getResources().getString( R.string.ActJunkClean_ItemFilesCountSuffixed );
                                }

                                String  countText   = String.format( countFormat, String.valueOf( fileCount ) );
                                countView.setText( countText );

                                final ImageButton   folderBtn = (ImageButton) layout.findViewById( R.id.expandMark );

                                // The folder toggle appears only for items with more than one
                                // file; a single file's path is shown instead, further down.
                                if( fileCount <= 1 )
                                {
                                    folderBtn.setVisibility( View.GONE );
                                }
                                else
                                {
                                    folderBtn.setVisibility( View.VISIBLE );
                                    folderBtn.setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick( View v )
                                        {
                                            ListView        subFiles  = (ListView) layout.findViewById( R.id.listView );
                                            subFiles.setDivider( null );

                                            // The expanded flag lives in preferences rather than
                                            // in the dialog, which is why it is reset on dialog
                                            // cancel and in onCreate. Expanding copies the item's
                                            // file entries, in the map's iteration order, into a
                                            // list behind a fresh adapter; collapsing only hides
                                            // the list view.
                                            boolean     expanded  = PrefsManager.getInstance().getBoolean( "ScanResultPopExpanded", false );

                                            final ArrayList<Map.Entry<String,GarbageFile>>      list    = new ArrayList<Map.Entry<String,GarbageFile>>();

                                            if( !expanded )
                                            {
                                                subFiles.setVisibility( View.VISIBLE );
                                                PrefsManager.getInstance().setBoolean("ScanResultPopExpanded", true);
                                                folderBtn.setImageDrawable( act.getResources().getDrawable( R.mipmap.ic_arrow_up ) );

                                                for( Map.Entry<String,GarbageFile> entry : appGarbage.items.entrySet() )
                                                {
                                                    list.add( entry );
                                                }

                                                subFiles.setAdapter( new BaseAdapter() {
                                                    @Override
                                                    public int getCount() { return list.size(); }

                                                    @Override
                                                    public Object getItem( int position ) { return list.get( position ); }

                                                    @Override
                                                    public long getItemId( int position ) { return position; }

                                                    @Override
                                                    public View getView( int position, View convertView, ViewGroup parent)
                                                    {
                                                        // Each row is a two-line grey label with the file
                                                        // name; the label itself is stored as the tag, so
                                                        // reused rows skip the view lookup.
                                                        TextView    label   = null;

                                                        if( convertView == null )
                                                        {
                                                            convertView = LayoutInflater.from( act ).inflate( R.layout.simple_list_item1, null );
                                                            label = (TextView) convertView.findViewById(R.id.text1 );

                                                            convertView.setTag( label );
                                                        }
                                                        else
                                                        {
                                                            label   = (TextView) convertView.getTag();
                                                        }

                                                        label.setMaxLines(2);
                                                        label.setTextColor( act.getResources().getColor( R.color.color_base_text_grey ) );
                                                        label.setText( list.get(position).getValue().name );

                                                        return convertView;
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                subFiles.setVisibility( View.GONE );
                                                PrefsManager.getInstance().setBoolean( "ScanResultPopExpanded", false );
                                                folderBtn.setImageDrawable( act.getResources().getDrawable( R.mipmap.ic_arrow_down ) );
                                            }
                                        }
                                    } );
                                }

                                //如果文件只有一个，显示文件路径
                                if (fileCount == 1)
                                {
                                    ((ViewGroup)path.getParent()).setVisibility(View.VISIBLE);
                                    // With exactly one file its name comes from the first map
                                    // entry and the path row's container is shown; for any other
                                    // count the whole container is hidden.
                                    path.setText(appGarbage.items.firstEntry().getValue().name);
                                }
                                else
                                {
                                    ((ViewGroup)path.getParent()).setVisibility(View.GONE);
                                }
                            }
                        }

                        if( child.icon != null )
                        {
                            icon.setVisibility( View.VISIBLE );
                            icon.setImageDrawable( child.icon );
                        }
                        else
                        {
                            icon.setVisibility( View.GONE );
                        }

                        title.setText( child.label );
                        sizeView.setText( CommonUtils.formatSize( child.size, true ) );

                        switch( group.garbageType )
                        {
                            case UNINSTALL_REMAIN:
                            {
                                String  label   = child.label;
                                String  descText    = "";

                                // For leftovers of uninstalled apps the label goes before both
                                // text parts when the language preference is zh and between them
                                // otherwise; the preference defaults to system here, which takes
                                // the second form.
                                if( PrefsManager.getInstance().getString( "Language", "system" ).compareTo( "zh" ) == 0 )
                                {
                                    descText = label + " " + context.getResources().getString( R.string.ActJunkClean_JunkInfoDescPri );
                                    descText += context.getResources().getString( R.string.ActJunkClean_JunkInfoDescSec );
                                }
                                else
                                {
                                    descText = context.getResources().getString( R.string.ActJunkClean_JunkInfoDescPri );
                                    descText += " " + label + context.getResources().getString( R.string.ActJunkClean_JunkInfoDescSec );
                                }

                                SpannableStringBuilder  span    = new SpannableStringBuilder( descText );
                                // Colour and 8 percent larger text both cover the first occurrence
                                // of the label in the built description.
                                span.setSpan( new ForegroundColorSpan( context.getResources().getColor( R.color.colorPrimary ) ), descText.indexOf( label ), descText.indexOf( label ) + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                                span.setSpan( new RelativeSizeSpan( 1.08f ), descText.indexOf( label ), descText.indexOf( label ) + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

                                desc.setText( span );
                            }
                            break;

                            default:
                            {
                                // Any other garbage type describes the item with its group's
                                // label.
                                desc.setText( group.label );
                            }
                        }

                        Button confirm  = (Button) layout.findViewById( R.id.popPositive );
                        Button cancel   = (Button) layout.findViewById( R.id.popNegative );

                        confirm.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v )
                            {
                                dialog.cancel();
                            }
                        } );

                        cancel.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v )
                            {
                                dialog.cancel();
                            }
                        } );

                        // Both buttons cancel the dialog, so this always clears the shared expand
                        // flag and the next info dialog opens collapsed.
                        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                PrefsManager.getInstance().setBoolean( "ScanResultPopExpanded", false );
                            }
                        } );

                        dialog.setContentView( layout, params );
                        dialog.show();
                    }
                    finally
                    {
                        rwl.readLock().unlock();
                    }
                }
            } );

            return convertView;
        }

        /**
         * Returns 0 for a position outside the current group list rather than throwing.
         */
        @Override
        public int getChildrenCount( int groupPosition )
        {
            try
            {
                dataLock.readLock().lock();
                if( groupPosition < 0 || groupPosition >= groups.size() )
                {
                    return 0;
                }

                return groups.get( groupPosition ).children.size();
            }
            finally
            {
                dataLock.readLock().unlock();
            }
        }

        @Override
        public Object getGroup( int groupPosition )
        {
            try
            {
                dataLock.readLock().lock();
                if( groupPosition < 0 || groupPosition >= groups.size() )
                {
                    return null;
                }

                return groups.get( groupPosition );
            }
            finally
            {
                dataLock.readLock().unlock();
            }
        }

        /**
         * Taken under the read lock, so a sort or removal holding the write lock finishes before
         * the count is read.
         */
        @Override
        public int getGroupCount()
        {
            try
            {
                dataLock.readLock().lock();
                return groups.size();
            }
            finally
            {
                dataLock.readLock().unlock();
            }
        }

        @Override
        public long getGroupId( int groupPosition )
        {
            return groupPosition;
        }

        private static class GroupViewHolder
        {
            TextView                title;
            ImageView               expandMark;
            TextView                count;
            UIStorageSizeTextView   sizeText;
            UICheckBox              checkBox;
            TextView                tip;
        }

        /**
         * Binds a group header: title, number of children, size, expand arrow, optional tip and a
         * checkbox showing the three-state model, plus the checkbox click that changes the whole
         * group. Returns null when no group is at the position.
         */
        @Override
        public View getGroupView( final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent )
        {
            final GroupItem grp     = (GroupItem) getGroup( groupPosition );

            if( null == grp )
            {
                return null;
            }

            final GroupViewHolder holder;

            if( convertView == null )
            {
                convertView = inflater.inflate( R.layout.item_junk_clean_group, null );
                holder  = new GroupViewHolder();

                holder.title        = (TextView) convertView.findViewById( R.id.text1 );
                holder.count        = (TextView) convertView.findViewById( R.id.count );
                holder.expandMark   = (ImageView) convertView.findViewById( R.id.expandMark );
                holder.sizeText     = (UIStorageSizeTextView) convertView.findViewById( R.id.text2 );
                holder.checkBox     = (UICheckBox) convertView.findViewById( R.id.checkbox );
                holder.tip          = (TextView)convertView.findViewById( R.id.tip );
                convertView.setTag( holder );
            }
            else
            {
                holder  = (GroupViewHolder) convertView.getTag();
            }

            holder.title.setText( grp.label );
            String  countFormat     = context.getResources().getString( R.string.ActJunkClean_ItemFilesCountBracketed );
            // The bracketed count is the number of child rows currently listed, not a file count,
            // so it drops as the clean job removes children.
            holder.count.setText( String.format( countFormat, String.valueOf( grp.children.size() ) ) );

            // While a task runs the size rolls to the new value; otherwise it is set directly.
            if( ((ActJunkClean)context).isAnimating )
                holder.sizeText.setNumberAnimation( grp.size );
            else
                holder.sizeText.setNumber( grp.size );

            if( isExpanded )
            {
                holder.expandMark.setImageDrawable( context.getResources().getDrawable( R.mipmap.ic_arrow_up ) );
            }
            else
            {
                holder.expandMark.setImageDrawable( context.getResources().getDrawable( R.mipmap.ic_arrow_down ) );
            }

            if( grp.garbageType == CommonUtils.GarbageType.PICTURE_PHOTO || grp.garbageType == CommonUtils.GarbageType.VIDEO )
            {
                holder.tip.setVisibility(View.VISIBLE);
                holder.tip.setBackgroundDrawable( context.getResources().getDrawable( R.drawable.shape_circle_rect_exclusive_tech) );
            }
            else
            {
                holder.tip.setVisibility(View.GONE);
            }

            final ActJunkClean  act = (ActJunkClean)context;

            ViewGroup   scrollView  = (ViewGroup) act.findViewById( R.id.expandableListView );

            holder.checkBox.setParentScrollableView( scrollView );
            // HALF_CHECKED draws as checked plus the half mark; the other two states only set the
            // tick.
            switch( grp.checkState )
            {
                case UNCHECKED:
                {
                    holder.checkBox.setChecked( false );
                }
                break;

                case CHECKED:
                {
                    holder.checkBox.setChecked( true );
                }
                break;

                case HALF_CHECKED:
                {
                    holder.checkBox.setChecked( true );
                    holder.checkBox.setHalfChecked(true);
                }
                break;
            }

            holder.checkBox.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {

                    // Same first-time guard as for children, at group level: only a fully CHECKED
                    // photo or video group whose flag is still true gets the dialog; a
                    // half-checked group toggles straight to UNCHECKED.
                    if( (grp.garbageType == CommonUtils.GarbageType.PICTURE_PHOTO && PrefsManager.getInstance().getBoolean( "FirstUnCheckExclusivePhoto", true ) && grp.checkState == JunkItem.CheckState.CHECKED) ||
                        (grp.garbageType == CommonUtils.GarbageType.VIDEO && PrefsManager.getInstance().getBoolean( "FirstUnCheckExclusiveVideo", true ) && grp.checkState == JunkItem.CheckState.CHECKED )
                    )
                    {
                        final AsyncExecutor.SafeDialog dialog = new AsyncExecutor.SafeDialog( context, R.style.NormalOkCancelDialog );
                        View                            layout  = LayoutInflater.from( context ).inflate( R.layout.widget_pop_normal_ok_cancel, null );
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( context.getResources().getDimensionPixelOffset( R.dimen.pop_normal_width), ViewGroup.LayoutParams.WRAP_CONTENT );

                        TextView popTitle   = (TextView) layout.findViewById( R.id.popTitle );
                        TextView popDesc    = (TextView) layout.findViewById( R.id.popDesc );

                        if( grp.garbageType == CommonUtils.GarbageType.PICTURE_PHOTO && PrefsManager.getInstance().getBoolean( "FirstUnCheckExclusivePhoto", true ) )
                        {
                            popTitle.setText( context.getResources().getString( R.string.ActJunkClean_UnCheckPhotoCompressTipTitle ) );
                            popDesc.setText( context.getResources().getString( R.string.ActJunkClean_UnCheckPhotoCompressTipDesc ) );
                        }
                        else if( grp.garbageType == CommonUtils.GarbageType.VIDEO && PrefsManager.getInstance().getBoolean( "FirstUnCheckExclusiveVideo", true ) )
                        {
                            popTitle.setText( context.getResources().getString( R.string.ActJunkClean_UnCheckVideoCompressTipTitle ) );
                            popDesc.setText( context.getResources().getString( R.string.ActJunkClean_UnCheckVideoCompressTipDesc ) );
                        }

                        Button confirm  = (Button) layout.findViewById( R.id.popPositive );
                        Button cancel   = (Button) layout.findViewById( R.id.popNegative );

                        confirm.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v )
                            {
                                if( grp.garbageType == CommonUtils.GarbageType.PICTURE_PHOTO )
                                {
                                    PrefsManager.getInstance().setBoolean( "FirstUnCheckExclusivePhoto", false );
                                }
                                else if( grp.garbageType == CommonUtils.GarbageType.VIDEO )
                                {
                                    PrefsManager.getInstance().setBoolean( "FirstUnCheckExclusiveVideo", false );
                                }
                                // Forcing CHECKED before the toggle makes the result UNCHECKED;
                                // setGroupChildrenChecked then clears every child, takes their
                                // sizes out of selectedSize and refreshes the list.
                                grp.checkState = JunkItem.CheckState.CHECKED;
                                toggleGroupItem( grp, holder );
                                setGroupChildrenChecked(grp, act, true);

                                dialog.cancel();
                            }
                        } );

                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Cancel leaves the model alone and only redraws the checkbox from
                                // the current group state; the cancel listener below does the same
                                // however else the dialog is cancelled.
                                switch (grp.checkState) {
                                    case UNCHECKED: {
                                        holder.checkBox.setChecked(false);
                                    }
                                    break;

                                    case CHECKED: {
                                        holder.checkBox.setChecked(true);
                                    }
                                    break;

                                    case HALF_CHECKED: {
                                        holder.checkBox.setChecked(true);
                                        holder.checkBox.setHalfChecked(true);
                                    }
                                    break;
                                }
                                dialog.cancel();
                            }
                        });

                        dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                switch( grp.checkState )
                                {
                                    case UNCHECKED:
                                    {
                                        holder.checkBox.setChecked( false );
                                    }
                                    break;

                                    case CHECKED:
                                    {
                                        holder.checkBox.setChecked(true);
                                    }
                                    break;

                                    case HALF_CHECKED:
                                    {
                                        holder.checkBox.setChecked( true );
                                        holder.checkBox.setHalfChecked(true);
                                    }
                                    break;
                                }
                            }
                        } );

                        dialog.setContentView( layout, params );
                        dialog.show();
                    }
                    else
                    {
                        // Without the dialog the group flips and pushes its state to all children;
                        // the list is refreshed only when the group was expanded at bind time,
                        // since a collapsed group has no child rows to redraw.
                        toggleGroupItem( grp, holder );
                        setGroupChildrenChecked(grp, act, isExpanded);
                    }
                }
            } );

            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        /**
         * Children report as selectable; the row's own click listener is what opens the info
         * dialog.
         */
        @Override
        public boolean isChildSelectable( int groupPosition, int childPosition )
        {
            return true;
        }
    }

    /**
     * Turns scan callbacks into UI jobs. Each callback copies what it needs from the scanner's
     * objects, then posts jobs that change the adapter, banner and progress view on the handler
     * thread. The timestamps throttle the work: group sorting at most about once a second, list
     * refresh and path text at most about every 100 ms.
     */
    private class ScanListener extends ScanCallback
    {
        private long        lastRefreshTime     = 0;
        private long        lastTopicTime       = 0;
        private long        lastSortTime        = 0;
        /**
         * Last reported path, kept even when the throttle skipped showing it, so the end-of-scan
         * reset job can display the final path.
         */
        private String      topicText           = "";

        /**
         * Resets the banner to 0 without unit text, sets the progress scale to 10000 at position
         * 0, turns on animated numbers and disables the list while items are still arriving.
         */
        @Override
        public void onScanBegin( FileSystem sender, int taskId, BaseParam param )
        {
            AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                @Override
                public void call()
                {
                    View                    banner  = findViewById( R.id.banner );
                    UIStorageSizeTextView   countView  = (UIStorageSizeTextView)banner.findViewById( R.id.count );
                    countView.setIncludeUnit( false );
                    countView.setNumber( 0 );

                    UIGradientProgressView  progress    = (UIGradientProgressView) findViewById( R.id.progressV );
                    progress.setMax( 10000 );
                    progress.setProgress( 0 );

                    ActJunkClean.this.isAnimating = true;

                    ((ExpandableListView)ActJunkClean.this.findViewById( R.id.expandableListView )).setEnabled( false );
                }
            };

            postUiTask( job );
        }

        /**
         * Handles only ScanResult. Under the result's write lock it posts the banner total, posts
         * the assignment of scanResult, then drains the pending queue, turning each new group,
         * item or file into a job. Jobs keep the queue's order, so a child whose group, or a file
         * whose child, is not in the maps when its job runs is dropped. A refresh job follows at
         * most every 100 ms.
         */
        @Override
        public void onScanItem( FileSystem sender, int taskId, BaseParam param, BaseResult result )
        {
            final long  tick    = System.currentTimeMillis();

            // 每秒钟进行一次排序维护
            if( tick - lastSortTime > 1000 )
            {
                lastSortTime    = tick;
                // Sorts groups only, on the calling thread and under the adapter's write lock, so
                // group order follows size while the scan runs; children are sorted once at the
                // end in onScanDone.
                junkAdapter.sortAndReindex( false );
            }

            if( result instanceof ScanResult )
            {
                final ScanResult    scanResult  = (ScanResult) result;

                try
                {
                    result.lock.writeLock().lock();

                    {
                        // Copied while the lock is held, so the job shows this moment's total even
                        // if the scanner has moved on by the time it runs.
                        final long  sz  = scanResult.expectCleanSize;

                        AsyncExecutor.Job   countJob   = new AsyncExecutor.Job() {
                            @Override
                            public void call()
                            {
                                View                            banner      = findViewById( R.id.banner );
                                UIStorageSizeTextView           count       = (UIStorageSizeTextView)banner.findViewById( R.id.count );
                                count.setIncludeUnit( false );

                                if( ActJunkClean.this.isAnimating )
                                    count.setNumberAnimation( sz );
                                else
                                    count.setNumber( sz );
                            }
                        };

                        postUiTask( countJob );
                    }

                    {
                        AsyncExecutor.Job   resultJob    = new AsyncExecutor.Job() {
                            @Override
                            public void call()
                            {
                                // The field is written inside a job, so it changes only on the
                                // handler thread and always before the group jobs queued below.
                                ActJunkClean.this.scanResult = scanResult;
                            }
                        };

                        postUiTask( resultJob );
                    }

                    BaseResult.Wrapper  wrapper = null;

                    while( !scanResult.pending.isEmpty() )
                    {
                        wrapper = scanResult.pending.poll();

                        if( wrapper.value instanceof GarbageGroup )
                        {
                            GarbageGroup    grp     = (GarbageGroup) wrapper.value;
                            // Group rows are filled here from the scanner's group; the index is
                            // set in the job from the list size at the moment of appending.
                            final JunkListAdapter.GroupItem       grpItem = new JunkListAdapter.GroupItem();

                            grpItem.key    = grp.type.toString();
                            grpItem.label  = CommonUtils.garbageTypeName( ActJunkClean.this, grp.type );
                            grpItem.size   = grp.expectCleanSize;
                            grpItem.garbageType = grp.type;

                            AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                                @Override
                                public void call()
                                {
                                    try
                                    {
                                        junkAdapter.dataLock.writeLock().lock();

                                        // Appended at the end with index equal to its position;
                                        // the periodic sort later reorders and renumbers.
                                        grpItem.index   = junkAdapter.groups.size();
                                        junkAdapter.groups.add( grpItem );
                                        junkAdapter.groupMap.put( grpItem.garbageType, grpItem );

                                        junkAdapter.notifyDataSetChanged();
                                    }
                                    finally
                                    {
                                        junkAdapter.dataLock.writeLock().unlock();
                                    }
                                }
                            };

                            postUiTask( job );
                        }
                        else if( wrapper.value instanceof AppGarbage )
                        {
                            AppGarbage          item    = (AppGarbage)wrapper.value;
                            GarbageGroup        group   = item.group;

                            final CommonUtils.GarbageType   grpType = group.type;
                            final long                      grpExpSize  = group.expectCleanSize;

                            final JunkListAdapter.ChildItem     childItem   = new JunkListAdapter.ChildItem();

                            childItem.key   = item.key;
                            childItem.label = item.showName;

                            // An item without a display name shows its key instead.
                            if( childItem.label == null || childItem.label.isEmpty() )
                                childItem.label = item.key;

                            AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                                @Override
                                public void call()
                                {
                                    try
                                    {
                                        junkAdapter.dataLock.writeLock().lock();

                                        // The group must already be in groupMap; otherwise the
                                        // child is dropped without any message.
                                        JunkListAdapter.GroupItem       grpItem = junkAdapter.groupMap.get( grpType );
                                        if( null == grpItem )
                                        {
                                            return;
                                        }

                                        // The group size takes the group total as it was when this
                                        // item was queued. The new child keeps size 0 until its
                                        // files arrive.
                                        grpItem.size    = grpExpSize;

                                        childItem.index = grpItem.children.size();
                                        grpItem.children.add( childItem );
                                        grpItem.childMap.put( childItem.key, childItem );
                                    }
                                    finally
                                    {
                                        junkAdapter.dataLock.writeLock().unlock();
                                    }
                                }
                            };

                            postUiTask( job );
                        }
                        else if( wrapper.value instanceof GarbageFile )
                        {
                            GarbageFile item    = (GarbageFile)wrapper.value;

                            // Everything the job needs is copied here from the file's owner and
                            // group while the result lock is held; critical on the owner becomes
                            // the child's careful flag.
                            final CommonUtils.GarbageType   grpType     = item.owner.group.type;
                            final String                    itemKey     = item.owner.key;
                            final long                      grpExpSize  = item.owner.group.expectCleanSize;
                            final long                      itemExpSize = item.owner.expectCleanSize;
                            final Drawable                  itemIcon    = item.icon;
                            final boolean                   itemCareful = item.owner.critical;

                            AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                                @Override
                                public void call()
                                {
                                    try
                                    {
                                        junkAdapter.dataLock.writeLock().lock();

                                        // Files whose group or child row is not in the maps are
                                        // ignored.
                                        JunkListAdapter.GroupItem       grpItem     = junkAdapter.groupMap.get( grpType );
                                        JunkListAdapter.ChildItem       childItem   = null;

                                        if( null == grpItem )
                                        {
                                            return;
                                        }

                                        childItem   = grpItem.childMap.get( itemKey );
                                        if( childItem == null )
                                        {
                                            return;
                                        }

                                        // A careful child that arrives still checked is switched
                                        // off here, and the size it was counted with leaves
                                        // selectedSize, so careful items end outside the selection.
                                        // uncheckedCarefulCount goes up once for each child switched
                                        // off this way, and the group state is derived from it.
                                        // With 4 children, a count of 4 makes the group UNCHECKED,
                                        // 1 makes it HALF_CHECKED, and 0 leaves it CHECKED.
                                        if( itemCareful )
                                        {
                                            if( childItem.checkState == JunkListAdapter.JunkItem.CheckState.CHECKED )
                                            {
                                                grpItem.uncheckedCarefulCount ++;

                                                childItem.checkState = JunkListAdapter.JunkItem.CheckState.UNCHECKED;
                                                selectedSize   -= childItem.size;
                                            }

                                            if( grpItem.uncheckedCarefulCount == grpItem.children.size() )
                                            {
                                                grpItem.checkState = JunkListAdapter.JunkItem.CheckState.UNCHECKED;
                                            }else if( grpItem.uncheckedCarefulCount == 0 )
                                            {
                                                grpItem.checkState = JunkListAdapter.JunkItem.CheckState.CHECKED;
                                            }
                                            else
                                            {
                                                grpItem.checkState = JunkListAdapter.JunkItem.CheckState.HALF_CHECKED;
                                            }

                                            childItem.careful = true;
                                        }

                                        // 用最新大小替换已选大小中的旧值
                                        if( childItem.checkState == JunkListAdapter.JunkItem.CheckState.CHECKED )
                                        {
                                            // Example: a checked child counted at 100 bytes whose
                                            // item now expects 250 moves selectedSize by +150. An
                                            // unchecked child's new size stays out of the total.
                                            selectedSize   -= childItem.size;
                                            selectedSize   += itemExpSize;
                                        }

                                        // Size and icon are replaced for every file reported, so
                                        // the row shows the latest expected size and the icon of
                                        // the most recent file, which may be null and then hides
                                        // the icon.
                                        childItem.size  = itemExpSize;
                                        childItem.icon  = itemIcon;
                                        grpItem.size    = grpExpSize;
                                    }
                                    finally
                                    {
                                        junkAdapter.dataLock.writeLock().unlock();
                                    }
                                }
                            };

                            postUiTask( job );
                        }
                    }
                }
                finally
                {
                    result.lock.writeLock().unlock();
                }
            }

            long    updateTick      = System.currentTimeMillis();
            // Item and file jobs do not notify the list themselves, so their rows and sizes appear
            // with the next of these refreshes.
            if( updateTick - lastRefreshTime > 100 )
            {
                lastRefreshTime     = updateTick;
                AsyncExecutor.Job   refreshJob = new AsyncExecutor.Job() {
                    @Override
                    public void call()
                    {
                        junkAdapter.notifyDataSetChanged();
                    }
                };

                postUiTask( refreshJob );
            }
        }

        /**
         * Shows the current path at most every 100 ms. Example: after a path shown at tick 1000,
         * one at 1050 is only stored in topicText and one at 1120 is shown. Each posted job
         * carries its own path, and jobs run in order, so a newer path is never overwritten by an
         * older one.
         */
        @Override
        public void onScanPath( FileSystem sender, int taskId, BaseParam param, final String path )
        {
            final long  tick    = System.currentTimeMillis();

            if( tick - lastTopicTime > 100 )
            {
                lastTopicTime = tick;
                topicText     = path;

                AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                    @Override
                    public void call()
                    {
                        TextView    topic   = (TextView) findViewById( R.id.topic );

                        if( topic != null )
                        {
                            topic.setText( path );
                        }
                    }
                };

                postUiTask( job );
            }
            else
            {
                topicText = path;
            }
        }

        /**
         * Only the TotalItemCount key moves the bar. Value and maximum are checked before the int
         * casts, so a negative value, a value above the maximum or a maximum of zero leaves the
         * bar as it was. Example: 250 of 1000 sets progress 250 with max 1000.
         */
        @Override
        public void onScanProgress( FileSystem sender, int taskId, BaseParam param, String key, final long value, final long maximum )
        {
            if( key.compareTo( "TotalItemCount" ) == 0 )
            {
                AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                    @Override
                    public void call()
                    {
                        if( value <= maximum && maximum > 0 && value >= 0 )
                        {
                            UIGradientProgressView  progress    = (UIGradientProgressView) findViewById( R.id.progressV );
                            progress.setProgress( (int)value );
                            progress.setMax( (int)maximum );
                            progress.init();
                        }
                    }
                };

                postUiTask( job );
            }
        }

        /**
         * Posts the cancel toast, or when not cancelled the end toast plus the choice of final
         * layout: any expected clean size keeps the normal list, otherwise a 600 ms fade switches
         * to the all-clear layout. In both cases the task id is cleared and the reset and
         * clean-button jobs are posted.
         */
        @Override
        public void onScanEnded( FileSystem sender, int taskId, BaseParam param, boolean cancel )
        {
            if( cancel )
            {
                AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                    @Override
                    public void call()
                    {
                        Toast.makeText( ActJunkClean.this, R.string.Tip_ScanCanceled, Toast.LENGTH_SHORT ).show();
                    }
                };

                postUiTask( job );
            }
            else
            {
                AsyncExecutor.Job   endJob = new AsyncExecutor.Job() {
                    @Override
                    public void call()
                    {
                        Toast.makeText( ActJunkClean.this, R.string.Tip_ScanEnd, Toast.LENGTH_SHORT ).show();
                        findViewById( R.id.stopActView ).setVisibility( View.GONE );
                    }
                };

                postUiTask( endJob );

                AsyncExecutor.Job   layoutJob = new AsyncExecutor.Job() {
                    @Override
                    public void call()
                    {
                        if( scanResult.expectCleanSize > 0 )
                        {
                            findViewById( R.id.normalLayout ).setVisibility( View.VISIBLE );
                            findViewById( R.id.clearLayout ).setVisibility( View.GONE );
                        }
                        else
                        {
                            // The animator only supplies a value going from 0 to 1 through its
                            // update listener: the caption action and the normal layout fade out
                            // by 1 minus that value while the clear layout fades in by it.
                            ObjectAnimator  animator    = ObjectAnimator.ofFloat( ActJunkClean.this, "", 0, 1 );

                            animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate( ValueAnimator animation )
                                {
                                    ActJunkClean.this.findViewById( R.id.caption ).findViewById( R.id.action ).setAlpha( 1.0f - (float)animation.getAnimatedValue() );
                                    ActJunkClean.this.findViewById( R.id.normalLayout ).setAlpha( 1.0f - (float)animation.getAnimatedValue() );
                                    ActJunkClean.this.findViewById( R.id.clearLayout ).setAlpha( (float)animation.getAnimatedValue() );
                                }
                            } );

                            animator.addListener( new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart( Animator animator )
                                {
                                    ActJunkClean.this.findViewById( R.id.clearLayout ).setVisibility( View.VISIBLE );

                                    ImageView   phone   = (ImageView) ActJunkClean.this.findViewById( R.id.clearLayout ).findViewById( R.id.phoneV );
                                    Drawable    src     = getResources().getDrawable( R.mipmap.ic_image_phone );
                                    // The phone picture is redrawn with two halo rings. Example: a
                                    // 100 px image with gap 20 makes a 180 px square view; the
                                    // image sits at 40 to 140, the inner ring spans 20 to 160 and
                                    // the outer ring 0 to 180, so the bitmap is exactly the outer
                                    // ring's size.
                                    int         gap     = getResources().getDimensionPixelSize( R.dimen.circle_halo_gap_20dp);
                                    ViewGroup.LayoutParams params    = phone.getLayoutParams();

                                    if( src != null )
                                    {
                                        params.width = src.getIntrinsicWidth() + 4 * gap;
                                        params.height = src.getIntrinsicHeight() + 4 * gap;
                                        phone.setLayoutParams( params );

                                        src.setBounds( 2 * gap, 2 * gap, 2 * gap + src.getIntrinsicWidth(), 2 * gap + src.getIntrinsicHeight() );
                                        Rect draw = src.getBounds();
                                        Rect innerBounds = new Rect( draw.left - gap, draw.top - gap, draw.right + gap, draw.bottom + gap );
                                        Rect outerBounds = new Rect( innerBounds.left - gap, innerBounds.top - gap, innerBounds.right + gap, innerBounds.bottom + gap );

                                        ShapeDrawable innerRing = new ShapeDrawable( new OvalShape() );
                                        ShapeDrawable outerRing = new ShapeDrawable( new OvalShape() );

                                        innerRing.setBounds( innerBounds );
                                        outerRing.setBounds( outerBounds );
                                        innerRing.getPaint().setColor( 0x12576B82 );
                                        outerRing.getPaint().setColor( 0x25576B82 );

                                        try
                                        {
                                            // createBitmap throws IllegalArgumentException when
                                            // the width or height is not positive; the phone view
                                            // then keeps its previous drawable.
                                            Bitmap bitmap = Bitmap.createBitmap( outerBounds.width(), outerBounds.height(), Bitmap.Config.ARGB_8888 );
                                            Canvas canvas = new Canvas( bitmap );
                                            outerRing.draw( canvas );
                                            innerRing.draw( canvas );
                                            src.draw( canvas );
                                            phone.setImageBitmap( bitmap );
                                        }
                                        catch( IllegalArgumentException e )
                                        {
                                            Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString( e ) );
                                        }
                                    }
                                }

                                @Override
                                public void onAnimationEnd( Animator animator )
                                {
                                    // After the fade the normal layout leaves the layout entirely,
                                    // the caption action stays in place but invisible, and the
                                    // clear layout's history link is wired; following it cancels
                                    // tasks, detaches listeners and closes this screen behind the
                                    // history one.
                                    ActJunkClean.this.findViewById( R.id.caption ).findViewById( R.id.action ).setVisibility( View.INVISIBLE );
                                    ActJunkClean.this.findViewById( R.id.normalLayout ).setVisibility( View.GONE );

                                    ActJunkClean.this.findViewById( R.id.clearLayout ).findViewById( R.id.historyAction ).setOnClickListener( new View.OnClickListener() {
                                        @Override
                                        public void onClick( View v )
                                        {
                                            AppMain.getInstance().getAnalytics().logEvent("UI.Click.ActJunkClean.ActHistoricalOccupancy");
                                            Intent  intent  = new Intent( ActJunkClean.this, ActHistoricalOccupancy.class );
                                            startActivity( intent );
                                            unregisterListeners();
                                            finish();
                                        }
                                    } );
                                }

                                @Override
                                public void onAnimationCancel( Animator animator )
                                {

                                }

                                @Override
                                public void onAnimationRepeat( Animator animatorSet )
                                {

                                }
                            } );

                            animator.setDuration( 600 );
                            animator.setInterpolator( new LinearInterpolator() );
                            animator.start();
                        }

                    }
                };

                postUiTask( layoutJob );
            }

            // Cleared on the calling thread right away, so a stop or back press after this point
            // does not try to cancel the finished scan.
            scanTaskId = -1;

            AsyncExecutor.Job   resetJob    = new AsyncExecutor.Job() {
                @Override
                public void call()
                {
                    UIGradientProgressView  progress    = (UIGradientProgressView) findViewById( R.id.progressV );
                    progress.setMax( 10000 );
                    progress.setProgress( 0 );

                    FileSystem  fs  = AppMain.getInstance().getTracker();
                    fs.removeListener( ScanListener.this );

                    ActJunkClean.this.isAnimating = false;
                    ((ExpandableListView)ActJunkClean.this.findViewById( R.id.expandableListView )).setEnabled( true );

                    // Puts the last path from onScanPath in place; an empty string means no path
                    // was ever reported.
                    if( !topicText.isEmpty() )
                    {
                        TextView topic  = (TextView)findViewById( R.id.topic );
                        if( topic != null )
                        {
                            topic.setText( topicText );
                        }
                    }

                    UIStorageSizeTextView.refreshAll();
                }
            };

            postUiTask( resetJob );

            // Writes the clean button label from the total built up by the file jobs, which adjust
            // selectedSize but never touch the label themselves.
            AsyncExecutor.Job   cleanButtonJob    = new AsyncExecutor.Job() {
                @Override
                public void call()
                {
                    TextView    button = (TextView) findViewById( R.id.cleanActView );

                    button.setText( selectedSize == 0 ? getResources().getString( R.string.cmn_no_selection ) : getResources().getString( R.string.ActJunkClean_CleanButtonPrefix ) + " " + CommonUtils.formatSize( selectedSize, true ) );
                }
            };

            postUiTask( cleanButtonJob );
        }

        @Override
        public boolean onScanCheck( FileSystem sender, int taskId, Object item )
        {
            // A clean's items are decided by ScanCleanListener alone, so the scan accepts none.
            return false;
        }

        @Override
        public void onScanPaused( FileSystem sender, int taskId, BaseParam param )
        {
            AsyncExecutor.Job   job     = new AsyncExecutor.Job() {
                @Override
                public void call()
                {
                    // In this listener onScanPaused is answered with the paused tip.
                    Toast.makeText( ActJunkClean.this, R.string.Tip_ScanPaused, Toast.LENGTH_SHORT ).show();
                }
            };

            postUiTask( job );
        }

        /**
         * Drains the final result through onScanItem, then queues a full sort including children;
         * because jobs run in posting order, the sort sees every row added by that drain and gives
         * each child an index matching its sorted position.
         */
        @Override
        public void onScanDone( FileSystem sender, int taskId, BaseParam param, BaseResult result )
        {
            onScanItem( sender, taskId, param, result );

            AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                @Override
                public void call()
                {
                    junkAdapter.sortAndReindex( true );
                    junkAdapter.notifyDataSetChanged();
                }
            };

            postUiTask( job );
        }

        @Override
        public void onScanResumed( FileSystem sender, int taskId, BaseParam param )
        {
            AsyncExecutor.Job   job     = new AsyncExecutor.Job() {
                @Override
                public void call()
                {
                    // In this listener onScanResumed is answered with the resumed tip.
                    Toast.makeText( ActJunkClean.this, R.string.Tip_ScanResumed, Toast.LENGTH_SHORT ).show();
                }
            };

            postUiTask( job );
        }
    }

    /**
     * Mirrors the clean task in the UI: the banner shows the cleaned total, groups and items
     * reported as cleaned leave the list, and onScanCheck answers per group or item from the
     * list's check states. When the task is done it opens the finished screen with the result.
     */
    private class ScanCleanListener extends ScanCallback
    {
        private long    lastUpdateTime      = 0;
        private long    lastTopicTime       = 0;
        private String  topicText           = "";

        @Override
        public void onScanBegin( FileSystem sender, int taskId, BaseParam param )
        {
            AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                @Override
                public void call()
                {
                    View                    banner  = findViewById( R.id.banner );
                    UIStorageSizeTextView   countView  = (UIStorageSizeTextView)banner.findViewById( R.id.count );
                    countView.setIncludeUnit( false );
                    countView.setNumber( 0 );

                    ActJunkClean.this.isAnimating = true;


                    UIGradientProgressView  progress    = (UIGradientProgressView) findViewById( R.id.progressV );
                    progress.setMax( 10000 );
                    progress.setProgress( 0 );

                    ((ExpandableListView)findViewById( R.id.expandableListView )).setEnabled( false );
                }
            };

            postUiTask( job );
        }

        /**
         * Handles only CleanResult. Under the result's write lock it posts the cleaned total and
         * drains the pending queue: a group becomes a ScanCleanAsyncJob that removes the whole
         * group, an item becomes a job removing that child row, and file entries are taken off the
         * queue with no UI change. A refresh job follows at most every 100 ms.
         */
        @Override
        public void onScanItem( FileSystem sender, int taskId, BaseParam param, BaseResult result )
        {
            if( result instanceof CleanResult )
            {
                final CleanResult   cleanResult = (CleanResult)result;

                try
                {
                    result.lock.writeLock().lock();

                    final long  sz      = cleanResult.cleanedSize;

                    AsyncExecutor.Job   countJob   = new AsyncExecutor.Job() {
                        @Override
                        public void call()
                        {
                            View                            banner  = findViewById( R.id.banner );
                            UIStorageSizeTextView           countView  = (UIStorageSizeTextView)banner.findViewById( R.id.count );
                            countView.setIncludeUnit( false );

                            if( ActJunkClean.this.isAnimating )
                                countView.setNumberAnimation( sz );
                            else
                                countView.setNumber( sz );
                        }
                    };

                    postUiTask( countJob );

                    BaseResult.Wrapper  wrapper = null;

                    while( !cleanResult.pending.isEmpty() )
                    {
                        wrapper = cleanResult.pending.poll();

                        if( wrapper.value instanceof GarbageGroup )
                        {
                            GarbageGroup    grp     = (GarbageGroup)wrapper.value;
                            final CommonUtils.GarbageType   grpType     = grp.type;

                            AsyncExecutor.Job   job = new ScanCleanAsyncJob( grpType );
                            postUiTask( job );
                        }
                        else if( wrapper.value instanceof AppGarbage )
                        {
                            AppGarbage          item    = (AppGarbage)wrapper.value;
                            GarbageGroup        group   = item.group;

                            final CommonUtils.GarbageType   grpType = group.type;
                            final long                      grpExpSize  = group.expectCleanSize;
                            final String                    itemKey = item.key;

                            AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                                @Override
                                public void call()
                                {
                                    try
                                    {
                                        junkAdapter.dataLock.writeLock().lock();

                                        JunkListAdapter.GroupItem       grpItem = junkAdapter.groupMap.get( grpType );
                                        JunkListAdapter.ChildItem       childItem = null;
                                        if( null == grpItem )
                                        {
                                            return;
                                        }

                                        childItem = grpItem.childMap.get( itemKey );
                                        if( null != childItem )
                                        {
                                            if( childItem.index >= 0 && childItem.index < grpItem.children.size() )
                                            {
                                                // childItem.index is an int, so the positional
                                                // remove overload runs rather than removal by
                                                // object; the bounds check skips the list removal
                                                // for an index outside the list, but the map entry
                                                // is removed either way.
                                                grpItem.children.remove( childItem.index );
                                            }

                                            grpItem.childMap.remove( itemKey );

                                            // 重新映射索引
                                            for( int j = 0; j < grpItem.children.size(); ++ j )
                                                grpItem.children.get( j ).index = j;
                                        }

                                        // The group size takes the value copied when the item was
                                        // queued, even when no child row was found.
                                        grpItem.size    = grpExpSize;
                                    }
                                    finally
                                    {
                                        junkAdapter.dataLock.writeLock().unlock();
                                    }
                                }
                            };

                            postUiTask( job );
                        }
                        else if( wrapper.value instanceof GarbageFile )
                        {
                            final GarbageFile item    = (GarbageFile)wrapper.value;
                        }
                    }
                }
                finally
                {
                    result.lock.writeLock().unlock();
                }

                long    updateTick      = System.currentTimeMillis();
                if( updateTick - lastUpdateTime > 100 )
                {
                    lastUpdateTime      = updateTick;

                    AsyncExecutor.Job   refreshJob    = new AsyncExecutor.Job() {
                        @Override
                        public void call()
                        {
                            junkAdapter.notifyDataSetChanged();
                        }
                    };

                    postUiTask( refreshJob );
                }
            }
        }

        // 用于清理分组
        private class ScanCleanAsyncJob extends AsyncExecutor.Job
        {
            private CommonUtils.GarbageType grpType;

            public ScanCleanAsyncJob( CommonUtils.GarbageType grpType )
            {
                this.grpType     = grpType;
            }

            /**
             * Removes the group of the captured type from both list and map, then renumbers the
             * remaining groups so each index again equals its position. Example: groups A at 0, B
             * at 1 and C at 2; removing B leaves A at 0 and C at 1. A type no longer in groupMap
             * is ignored.
             */
            @Override
            public void call()
            {
                try
                {
                    junkAdapter.dataLock.writeLock().lock();

                    JunkListAdapter.GroupItem       grpItem = junkAdapter.groupMap.get( grpType );
                    if( null == grpItem )
                    {
                        return;
                    }

                    if( grpItem.index >= 0 && grpItem.index < junkAdapter.groups.size() )
                    {
                        junkAdapter.groups.remove( grpItem.index );
                    }

                    junkAdapter.groupMap.remove( grpType );

                    // 重新映射索引
                    for( int i = 0; i < junkAdapter.groups.size(); ++ i )
                        junkAdapter.groups.get( i ).index = i;

                    junkAdapter.notifyDataSetChanged();
                }
                finally
                {
                    junkAdapter.dataLock.writeLock().unlock();
                }
            }
        }

        /**
         * Same 100 ms throttle as the scan's path line, with this listener's own timestamp and
         * stored path.
         */
        @Override
        public void onScanPath( FileSystem sender, int taskId, BaseParam param, final String path )
        {
            long    updateTick      = System.currentTimeMillis();
            if( updateTick - lastTopicTime > 100 )
            {
                lastTopicTime       = updateTick;
                topicText           = path;

                AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                    @Override
                    public void call()
                    {
                        TextView    topic   = (TextView)findViewById( R.id.topic );

                        if( topic != null )
                        {
                            topic.setText( path );
                        }
                    }
                };

                postUiTask( job );
            }
            else
                topicText = path;
        }

        /**
         * Answered from the list under the read lock. A group passes unless it is missing or
         * UNCHECKED, so a HALF_CHECKED group passes and its items are judged one by one; an item
         * passes only when both its group and its child row exist and the child is not UNCHECKED.
         * Any other object passes.
         */
        @Override
        public boolean onScanCheck( FileSystem sender, int taskId, Object item )
        {
            if( item instanceof GarbageGroup )
            {
                boolean     accepted  = true;
                GarbageGroup    grp = (GarbageGroup)item;

                // 仅清理列表中仍存在且未取消勾选的分组
                try
                {
                    junkAdapter.dataLock.readLock().lock();
                    JunkListAdapter.GroupItem       grpItem = junkAdapter.groupMap.get( grp.type );
                    if( grpItem == null || grpItem.checkState == JunkListAdapter.JunkItem.CheckState.UNCHECKED )
                        accepted = false;
                }
                finally
                {
                    junkAdapter.dataLock.readLock().unlock();
                }
                return accepted;
            }
            else if( item instanceof AppGarbage )
            {
                boolean     accepted  = true;
                AppGarbage      app = (AppGarbage)item;

                // 仅清理列表中仍存在且未取消勾选的项
                try
                {
                    junkAdapter.dataLock.readLock().lock();

                    JunkListAdapter.GroupItem       grpItem = junkAdapter.groupMap.get( app.group.type );
                    if( grpItem != null )
                    {
                        JunkListAdapter.ChildItem       childItem = grpItem.childMap.get( app.key );

                        if( childItem != null )
                        {
                            if( childItem.checkState == JunkListAdapter.JunkItem.CheckState.UNCHECKED )
                                accepted = false;
                        }
                        else
                        {
                            accepted = false;
                        }
                    }
                    else
                    {
                        accepted = false;
                    }
                }
                finally
                {
                    junkAdapter.dataLock.readLock().unlock();
                }
                return accepted;
            }

            return true;
        }

        /**
         * Same bounds rule as the scan's progress handler: only TotalItemCount with 0 <= value <=
         * maximum and a positive maximum moves the bar.
         */
        @Override
        public void onScanProgress( FileSystem sender, int taskId, BaseParam param, String key, final long value, final long maximum )
        {
            if( key.compareTo( "TotalItemCount" ) == 0 )
            {
                AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                    @Override
                    public void call()
                    {
                        if( value <= maximum && maximum > 0 && value >= 0 )
                        {
                            UIGradientProgressView  progress    = (UIGradientProgressView) findViewById( R.id.progressV );
                            progress.setProgress( (int)value );
                            progress.setMax( (int)maximum );
                            progress.init();
                        }
                    }
                };

                postUiTask( job );
            }
        }

        @Override
        public void onScanEnded( FileSystem sender, int taskId, BaseParam param, boolean cancel )
        {
            if( cancel )
            {
                AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                    @Override
                    public void call()
                    {
                        Toast.makeText( ActJunkClean.this, R.string.Tip_CleanCanceled, Toast.LENGTH_SHORT ).show();
                    }
                };

                postUiTask( job );
            }
            else
            {
                AsyncExecutor.Job   endJob = new AsyncExecutor.Job() {
                    @Override
                    public void call()
                    {
                        findViewById( R.id.stopActView ).setVisibility( View.GONE );
                    }
                };

                postUiTask( endJob );
            }

            // A cleared id makes the pause toggle and unregisterListeners leave the ended task
            // alone. No layout switch happens here; the finished screen is opened from onScanDone.
            cleanTaskId = -1;
            AsyncExecutor.Job   resetJob = new AsyncExecutor.Job() {
                @Override
                public void call()
                {
                    UIGradientProgressView  progress    = (UIGradientProgressView) findViewById( R.id.progressV );
                    progress.setMax( 10000 );
                    progress.setProgress( 0 );

                    FileSystem  fs  = AppMain.getInstance().getTracker();
                    fs.removeListener( ScanCleanListener.this );

                    ActJunkClean.this.isAnimating = false;

                    ((ExpandableListView)findViewById( R.id.expandableListView )).setEnabled( true );

                    if( !topicText.isEmpty() )
                    {
                        TextView    topic   = (TextView)findViewById( R.id.topic );
                        if( topic != null )
                        {
                            topic.setText( topicText );
                        }
                    }
                }
            };

            postUiTask( resetJob );
        }

        @Override
        public void onScanPaused( FileSystem sender, int taskId, BaseParam param )
        {
            AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                @Override
                public void call()
                {
                    Toast.makeText( ActJunkClean.this, R.string.Tip_CleanPaused, Toast.LENGTH_SHORT ).show();
                }
            };

            postUiTask( job );
        }

        /**
         * Drains the last update through onScanItem, then posts the finish job after it: the clean
         * result goes into a Bundle under result, that Bundle into the intent under bundle,
         * LastCleanTime is stored as the current time in milliseconds, and this screen closes once
         * the finished screen is started.
         */
        @Override
        public void onScanDone( FileSystem sender, int taskId, BaseParam param, BaseResult result )
        {
            onScanItem( sender, taskId, param, result );

            if( result instanceof CleanResult )
            {
                final CleanResult   cleanResult = (CleanResult)result;

                AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                    @Override
                    public void call()
                    {
                        Toast.makeText( ActJunkClean.this, R.string.Tip_CleanEnd, Toast.LENGTH_SHORT ).show();

                        Intent              intent  = new Intent( ActJunkClean.this, ActCleanFinished.class );
                        Bundle              bundle  = new Bundle();
                        bundle.putSerializable( "result", cleanResult );
                        intent.putExtra( "bundle", bundle );

                        PrefsManager.getInstance().setLong( "LastCleanTime", System.currentTimeMillis() );

                        startActivity( intent );

                        finish();
                    }
                };

                postUiTask( job );
            }
        }

        @Override
        public void onScanResumed( FileSystem sender, int taskId, BaseParam param )
        {
            AsyncExecutor.Job   job = new AsyncExecutor.Job() {
                @Override
                public void call()
                {
                    Toast.makeText( ActJunkClean.this, R.string.Tip_CleanResumed, Toast.LENGTH_SHORT ).show();
                }
            };

            postUiTask( job );
        }
    }
}
