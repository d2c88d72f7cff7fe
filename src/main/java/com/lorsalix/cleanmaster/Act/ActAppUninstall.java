/*
 * Lists the installed apps in three tabs (all, personal, system), each ordered by size from
 * largest down, and lets the user uninstall one app from a per-row dialog or several at once from
 * a multi-select mode. Each app record from AppInfoManager's listener is wrapped in a job and
 * posted to callbackHandler, which runs it on the thread that built the activity; there the job
 * adds the record to the lists under listLock's write lock and notifies the adapter. Selection
 * lives in `selection`, a map from package name to SelectState plus a checked count, also guarded
 * by listLock. A long press enters select mode and shows confirmLayout, while back, cancel or a
 * confirmed batch uninstall clears it. A package broadcast receiver posts a job that drops a
 * removed app from the lists, and a data set observer re-evaluates the empty-list text after every
 * adapter change.
 */
package com.lorsalix.cleanmaster.Act;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AsyncExecutor;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.layout.UITabStripLayout;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICheckBox;
import com.lorsalix.cleanmaster.appmgr.AppInfoManager;
import com.lorsalix.cleanmaster.appmgr.AppMgr;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Owns the three app lists, the selection state and the lock that guards them, and ties the list
 * adapter, observer and package receiver to its own lifecycle: onCreate creates them and onDestroy
 * detaches the receiver and the observer.
 */
public class ActAppUninstall extends LanguageAwareActivity
{
    /**
     * setContentView must come first, because applyLanguage and setupTabs look up views in the
     * inflated layout; setupTabs also attaches the adapter and starts loading the apps.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.act_app_uninstall );
        // 设置标题栏
        applyLanguage();
        // 设置Tab
        setupTabs();
        // 被动刷新
        if( packageReceiver == null )
        {
            // The receiver keeps only a weak reference to this activity; the null check means a
            // second onCreate on the same instance will not register a second receiver.
            packageReceiver         = new PackageEventReceiver( this );
            IntentFilter filter     = new IntentFilter();
            filter.addAction( "android.intent.action.PACKAGE_ADDED" );
            filter.addAction( "android.intent.action.PACKAGE_REMOVED" );
            // Package broadcasts carry a package: URI as their data, and an IntentFilter with no
            // data scheme does not match intents that have data, so without this line the receiver
            // would get nothing.
            filter.addDataScheme( "package" );
            registerReceiver( packageReceiver, filter );
        }
    }

    /**
     * Undoes what onCreate and setupTabs attached: the receiver is unregistered and nulled so the
     * pair stays balanced, and the observer is detached from the list adapter.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if( packageReceiver != null )
        {
            unregisterReceiver( packageReceiver );
            packageReceiver = null;
        }

        if( dataObserver != null )
        {
            ListView        listView    = (ListView)    findViewById( R.id.listView );
            AppListAdapter  adapter     = (AppListAdapter)  listView.getAdapter();
            if( adapter != null )
                adapter.unregisterDataSetObserver( dataObserver );
        }
    }


    /**
     * Consumes the back key in two steps: while the confirm bar is visible (select mode) it leaves
     * select mode, otherwise it closes the screen. Every key-up returns true, so no key-up reaches
     * the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
        {
            if( findViewById( R.id.confirmLayout ).getVisibility() == View.VISIBLE )
             clearSelection();
            else
             finish();
        }
        return true;
    }

    /**
     * Wires the caption bar: the back button logs a click event and closes the screen, and the
     * title shows the uninstall-app string.
     */
    private void        applyLanguage()
    {
        findViewById( R.id.caption ).findViewById( R.id.back ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.Back" );
                finish();
            }
        } );

        TextView    title   = (TextView)    findViewById( R.id.caption ).findViewById( R.id.indexTxt );
        title.setText( getResources().getString( R.string.content_list_action_uninstall_app ) );
    }

    /**
     * Starts loading installed apps and turns each delivered record into an AddAppTask that is
     * posted, not run, so the lists and the adapter are changed only where callbackHandler
     * dispatches, whatever thread the listener is called on.
     */
    private void        loadApps( final AppListAdapter adapter )
    {
        AppInfoManager.getInstance().loadAppInfos( new AppInfoManager.AppInfoListener()
        {
            @Override
            public void onAppInfo( final AppInfo info )
            {
                // Local job class so each posted task captures the single AppInfo it must add
                // together with the adapter to notify.
                class AddAppTask extends AsyncExecutor.Job
                {
                    @Override
                    public void call()
                    {
                        // 不能显示自己
                        if( AppMain.getInstance().getPackageName().compareTo( info.packageName ) == 0 )
                            return;

                        try
                        {
                            // The write lock keeps the list insertions and the new selection entry
                            // atomic with respect to getView and the selection handlers, which
                            // read or change the same state under this lock.
                            listLock.writeLock().lock();

                            allApps.add( info );
                            // The whole list is re-sorted on each insert so the order stays by
                            // size; for example adding a 5 MB app to [10 MB, 2 MB] gives [10 MB, 5
                            // MB, 2 MB].
                            sortBySize( allApps );
                            // A new app starts as INVALID, meaning its row shows the uninstall
                            // button and no checkbox; this entry is also what later selection code
                            // looks up by package name.
                            selection.states.put( info.packageName, SelectState.INVALID );
                            // A record whose type is neither personal nor system is kept in
                            // allApps only, so it shows on the All tab and in no other tab.
                            if( info.type == AppInfo.TYPE_PERSONAL )
                            {
                                personalApps.add( info );
                                sortBySize( personalApps );
                            }
                            else if( info.type == AppInfo.TYPE_SYSTEM )
                            {
                                systemApps.add( info );
                                sortBySize( systemApps );
                            }
                            // Notifying while the write lock is held is allowed here because the
                            // data set observer only posts a job and does not touch listLock
                            // itself.
                            adapter.notifyDataSetChanged();
                        }
                        finally
                        {
                            listLock.writeLock().unlock();
                        }
                    }
                }
                postTask( new AddAppTask() );
            }
        } );
    }

    /**
     * Takes a Message from the system pool, puts the job in obj and queues it;
     * CallbackHandler.dispatchMessage later sees the job and runs its call() on the handler's
     * thread, in the order the jobs were posted.
     */
    private void        postTask( AsyncExecutor.Job job )
    {
        Message message = Message.obtain();
        message.obj     = job;
        callbackHandler.sendMessage( message );
    }

    /**
     * Sorts in place, larger size first; equal sizes compare as 0 and Collections.sort is stable,
     * so sizes 3, 7a, 7b, 1 become 7a, 7b, 3, 1 with the two equal apps kept in their earlier
     * order.
     */
    private void        sortBySize( ArrayList<AppInfo> list )
    {
        Collections.sort( list, new Comparator()
        {
            // Returns -1 when left is larger so larger apps come first, 1 when smaller, and 0 on a
            // tie.
            public int compareBySize( AppInfo left, AppInfo right )
            {
                if( left.size > right.size )
                 return -1;
                if( left.size < right.size )
                 return 1;
                return 0;
            }

            @Override
            public int compare( Object left, Object right )
            {
                return compareBySize( (AppInfo) left, (AppInfo) right );
            }
        } );
    }

    /**
     * Builds the whole list screen in this order: tab strip layout and selection listener, initial
     * tab colours, one shared click listener for tabs and confirm-bar buttons, the list adapter
     * with its observer, and finally the start of app loading.
     */
    private void        setupTabs()
    {
        final UITabStripLayout  tabStrip    = (UITabStripLayout) findViewById( R.id.tabStrip );
        // The strip's width is known only after the first layout, so the tabs are sized from a
        // one-shot global layout listener that removes itself before using the width and the
        // number of tab views.
        tabStrip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                // The listener removal method was renamed at JELLY_BEAN; the older name is used
                // below that level so the listener is removed on every API level this runs on.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                 tabStrip.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                else
                 tabStrip.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                ViewGroup   tabLayout   = (ViewGroup) findViewById( R.id.tabLayout );
                tabStrip.setupTabs( tabStrip.getWidth(), tabLayout.getChildCount() );
            }
        } );
        // On a tab change the adapter is pointed at one of the three shared lists (the reference,
        // not a copy, so later inserts show up), the chosen tab text is highlighted, and the list
        // is reset to its top.
        tabStrip.addTabSelectListener( new UITabStripLayout.TabSelectListener() {
            @Override
            public void onTabSelected( int index )
            {
                final ListView  listView    = (ListView) findViewById( R.id.listView );

                AppListAdapter  adapter     = (AppListAdapter) listView.getAdapter();
                // Before setupTabs reaches setAdapter the list has no adapter, so a tab change
                // that early does nothing.
                if( adapter == null )
                    return;

                switch( index )
                {
                    case 0:
                    {
                        adapter.apps    = allApps;
                        ( (TextView) findViewById( R.id.tabAll ) ).setTextColor( getResources().getColor( R.color.color_light ) );
                        ( (TextView) findViewById( R.id.tabPersonal ) ).setTextColor( getResources().getColor( R.color.text_secondary ) );
                        ( (TextView) findViewById( R.id.tabSystem ) ).setTextColor( getResources().getColor( R.color.text_secondary ) );
                        break;
                    }
                    case 1:
                    {
                        adapter.apps    = personalApps;
                        ( (TextView) findViewById( R.id.tabPersonal ) ).setTextColor( getResources().getColor( R.color.color_light ) );
                        ( (TextView) findViewById( R.id.tabAll ) ).setTextColor( getResources().getColor( R.color.text_secondary ) );
                        ( (TextView) findViewById( R.id.tabSystem ) ).setTextColor( getResources().getColor( R.color.text_secondary ) );
                        break;
                    }
                    case 2:
                    {
                        adapter.apps    = systemApps;
                        ( (TextView) findViewById( R.id.tabSystem ) ).setTextColor( getResources().getColor( R.color.color_light ) );
                        ( (TextView) findViewById( R.id.tabPersonal ) ).setTextColor( getResources().getColor( R.color.text_secondary ) );
                        ( (TextView) findViewById( R.id.tabAll ) ).setTextColor( getResources().getColor( R.color.text_secondary ) );
                        break;
                    }
                }
                adapter.notifyDataSetChanged();

                // 停止当前滚动并回到列表顶部
                listView.smoothScrollBy( 0, 0 );
                // The jump to the first row after any header is queued on the list's handler, so
                // it runs in a later message rather than inside this tab callback.
                listView.getHandler().post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listView.setSelectionAfterHeaderView();
                    }
                } );
            }
        } );
        // The strip's divider is drawn at twice the bold divider dimension.
        tabStrip.setDividerHeight( getResources().getDimensionPixelOffset( R.dimen.bold_divider_height ) * 2 );
        // The screen opens on tab 0 (All), and the three labels are coloured to match because this
        // call does not go through the tab text colouring above.
        tabStrip.setCurIndex( 0 );
        ( (TextView) findViewById( R.id.tabAll ) ).setTextColor( getResources().getColor( R.color.color_light ) );
        ( (TextView) findViewById( R.id.tabPersonal ) ).setTextColor( getResources().getColor( R.color.text_secondary ) );
        ( (TextView) findViewById( R.id.tabSystem ) ).setTextColor( getResources().getColor( R.color.text_secondary ) );

        // One listener serves the three tab labels and the confirm bar's cancel and uninstall
        // buttons, told apart by view id.
        View.OnClickListener listener    = new View.OnClickListener() {
            @Override
            public void onClick( View v )
            {
                // The activity is taken from the clicked view's context; a view whose context is
                // not this activity type is ignored.
                if( !( v.getContext() instanceof ActAppUninstall ) )
                    return;
                ActAppUninstall act = (ActAppUninstall) v.getContext();
                UITabStripLayout    tabStrip = (UITabStripLayout) act.findViewById( R.id.tabStrip );
                switch( v.getId() )
                {
                    case R.id.tabAll:
                    {
                        AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.AllApp" );
                        if( tabStrip != null )
                         tabStrip.setCurIndex( 0 );
                        break;
                    }
                    case R.id.tabPersonal:
                    {
                        AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.PersonalApp" );
                        if( tabStrip != null )
                            tabStrip.setCurIndex( 1 );
                        break;
                    }
                    case R.id.tabSystem:
                    {
                        AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.SystemApp" );
                        if( tabStrip != null )
                            tabStrip.setCurIndex( 2 );
                        break;
                    }
                    case R.id.cancel:
                    {
                        AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.Cancel" );
                        clearSelection();
                        break;
                    }
                    case R.id.uninstall:
                    {
                        AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.Uninstall" );
                        // With no checked app the uninstall button does nothing, not even the
                        // no-selection toast below.
                        if( selection.checkedCount == 0 )
                         break;

                        // System apps are uninstalled by APK path and personal apps by package
                        // name, so the two kinds are collected apart; chosen maps each of those
                        // keys back to its AppInfo so sizes can be logged after the uninstall
                        // calls.
                        final List<String>      systemPaths         = new ArrayList<String>();
                        final List<String>      personalPackages    = new ArrayList<String>();
                        final TreeMap<String,AppInfo>   chosen      = new TreeMap<String, AppInfo>();
                        // selectedApps is what the confirmation dialog lists, in allApps order,
                        // that is largest first.
                        final ArrayList<AppInfo>        selectedApps   = new ArrayList<AppInfo>();
                        AppInfo         info         = null;
                        int             sysApp      = 0;
                        int             totalApp    = 0;
                        // Walking allApps rather than the current tab's list picks up each checked
                        // app once, whichever tab is showing; the read lock is held only while one
                        // entry's state is read.
                        Iterator<AppInfo>   it      = allApps.iterator();
                        while( it.hasNext() )
                        {
                            info    = it.next();
                            listLock.readLock().lock();
                            // Only system and personal apps can enter the batch; a record of any
                            // other type is skipped even if marked CHECKED.
                            if( info.type == AppInfo.TYPE_SYSTEM )
                            {
                                if( selection.states.get( info.packageName ) == SelectState.CHECKED )
                                {
                                    systemPaths.add( info.path );
                                    chosen.put( info.path, info );
                                    selectedApps.add( info );
                                    ++sysApp;
                                    ++totalApp;
                                }
                            }
                            else if( info.type == AppInfo.TYPE_PERSONAL )
                            {
                                if( selection.states.get( info.packageName ) == SelectState.CHECKED )
                                {
                                    personalPackages.add( info.packageName );
                                    chosen.put( info.packageName, info );
                                    selectedApps.add( info );
                                    ++totalApp;
                                }
                            }
                            listLock.readLock().unlock();
                        }

                        // 如果没有选择
                        if( totalApp == 0 )
                        {
                            // 提示一下
                            Toast.makeText( ActAppUninstall.this, getResources().getString( R.string.ActAppUninstall_UninstallNoneSelected ), Toast.LENGTH_SHORT )
                                    .show();
                        }
                        else
                        {
                            // The confirmation dialog reuses the garbage-info pop-up layout with
                            // its icon, size, count, path row and expand mark hidden, leaving
                            // title, description, the app list and the two buttons.
                            final Dialog    dialog      = new AsyncExecutor.SafeDialog( ActAppUninstall.this, R.style.NormalOkCancelDialog );
                            View            contentView = LayoutInflater.from( ActAppUninstall.this ).inflate(
                                    R.layout.widget_pop_uninstall_garbage_info,
                                    null
                            );
                            // Fixed pop-up width from dimensions, height wrapping the content.
                            ViewGroup.LayoutParams  lp = new ViewGroup.LayoutParams( getResources().getDimensionPixelOffset( R.dimen.pop_normal_width ), ViewGroup.LayoutParams.WRAP_CONTENT );
                            contentView.findViewById( R.id.icon ).setVisibility( View.GONE );
                            contentView.findViewById( R.id.size ).setVisibility( View.GONE );
                            contentView.findViewById( R.id.count ).setVisibility( View.GONE );
                            ( (ViewGroup) contentView.findViewById( R.id.path ).getParent() ).setVisibility( View.GONE );
                            contentView.findViewById( R.id.expandMark ).setVisibility( View.GONE );
                            TextView    popTitle    = (TextView) contentView.findViewById( R.id.popTitle );
                            TextView    popDesc     = (TextView) contentView.findViewById( R.id.popDesc );
                            popTitle.setText( getResources().getString( R.string.ActAppUninstall_UninstallPopTitle ) );
                            // The description format depends on whether system apps are in the
                            // batch: with 3 apps selected of which 1 is system it is filled as (3,
                            // 1), and with 3 personal apps as (3).
                            if( sysApp > 0 )
                            {
                                String  descFormat  = getResources().getString( R.string.ActAppUninstall_UninstallSysAppTip );
                                popDesc.setText( String.format( descFormat, totalApp, sysApp ) );
                            }
                            else
                            {
                                String  descFormat  = getResources().getString( R.string.ActAppUninstall_UninstallNormalTip );
                                popDesc.setText( String.format( descFormat, totalApp ) );
                            }
                            // The dialog's own list shows the selected apps without dividers; it
                            // is made visible in case the layout starts with it hidden.
                            final ListView                  listView        = (ListView) contentView.findViewById( R.id.listView );
                            listView.setDivider( null );
                            if( listView.getVisibility() != View.VISIBLE )
                                listView.setVisibility( View.VISIBLE );
                            // Adapter over the selectedApps list built at click time, so selection
                            // changes made after the dialog opens do not change what it shows.
                            BaseAdapter     adapter     = new BaseAdapter()
                            {
                                // Held weakly so an open dialog does not keep the activity alive;
                                // getView returns null once it is gone.
                                private WeakReference<ActAppUninstall>     activityRef    = null;

                                {
                                    activityRef     = new WeakReference<ActAppUninstall>( ActAppUninstall.this );
                                }

                                @Override
                                public int getCount()
                                {
                                    return selectedApps.size();
                                }

                                @Override
                                public Object getItem( int position )
                                {
                                    return selectedApps.get( position );
                                }

                                @Override
                                public long getItemId(int position)
                                {
                                    return position;
                                }

                                @Override
                                public View getView( final int position, View convertView, ViewGroup parent )
                                {
                                    final ActAppUninstall activity  = activityRef.get();
                                    if( activity == null )
                                        return null;

                                    class ViewHolder
                                    {
                                        ImageView   icon        = null;
                                        TextView    nameText    = null;
                                        TextView    extraText   = null;
                                    }

                                    // A position past the end gives no row instead of an index
                                    // exception.
                                    if( position >= getCount() )
                                        return null;

                                    // Rows are inflated once and reused; the holder saved as the
                                    // row's tag avoids repeated view lookups on reuse.
                                    if( convertView == null )
                                    {
                                        convertView = LayoutInflater.from( activity ).inflate( R.layout.item_app_uninstall_dialog, null );
                                        ViewHolder  holder  = new ViewHolder();
                                        holder.icon = (ImageView) convertView.findViewById( R.id.icon );
                                        holder.nameText = (TextView) convertView.findViewById( R.id.text1 );
                                        holder.nameText.setTextColor( getResources().getColor( R.color.text_secondary ) );
                                        holder.extraText    = (TextView) convertView.findViewById( R.id.text2 );
                                        convertView.setTag( holder );
                                    }
                                    ViewHolder  holder  = (ViewHolder) convertView.getTag();
                                    // The second text line is shown only for system apps and
                                    // hidden for personal ones.
                                    if( getItem( position ) instanceof AppInfo )
                                    {
                                        AppInfo appInfo = (AppInfo) getItem( position );
                                        if( appInfo.type == AppInfo.TYPE_SYSTEM )
                                            holder.extraText.setVisibility( View.VISIBLE );
                                        else
                                            holder.extraText.setVisibility( View.GONE );
                                        holder.nameText.setText( appInfo.label );
                                        holder.icon.setImageDrawable( appInfo.icon );
                                    }
                                    return convertView;
                                }
                            };
                            listView.setAdapter( adapter );

                            Button  positive    = (Button) contentView.findViewById( R.id.popPositive );
                            Button  negative    = (Button) contentView.findViewById( R.id.popNegative );
                            // Confirm closes the dialog, then asks for system removals and then
                            // personal ones, a single call for one app and a batch call for
                            // several. Sizes are logged when the uninstall is requested; the
                            // success values are logged separately when the removal broadcast
                            // arrives.
                            positive.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick(View v)
                                {
                                    dialog.cancel();
                                    // 卸载了再说
                                    if( systemPaths.size() > 0 )
                                    {
                                        // With exactly one system app the single-app call is used
                                        // with its path, and chosen turns that path back into the
                                        // AppInfo for the logged size.
                                        if( systemPaths.size() == 1 )
                                        {
                                            AppInfo app = chosen.get( systemPaths.get( 0 ) );
                                            AppMgr.uninstallSystemApp( ActAppUninstall.this, systemPaths.get( 0 ) );
                                            AppMain.getInstance().getAnalytics().logValue( "AppUninstall.Uninstall", app.size );
                                            AppMain.getInstance().getAnalytics().logValue( "AppUninstall.UninstallSys", app.size );
                                        }
                                        else
                                        {
                                            // Several system apps go in one batch call, and each
                                            // app's size is then logged under both the overall and
                                            // the system key.
                                            AppMgr.uninstallSystemAppBatch( ActAppUninstall.this, systemPaths );
                                            for( String path : systemPaths )
                                            {
                                                AppInfo app = chosen.get( path );
                                                AppMain.getInstance().getAnalytics().logValue( "AppUninstall.Uninstall", app.size );
                                                AppMain.getInstance().getAnalytics().logValue( "AppUninstall.UninstallSys", app.size );
                                            }
                                        }
                                    }
                                    // Personal apps follow the same single-or-batch split, keyed
                                    // by package name instead of path.
                                    if( personalPackages.size() > 0 )
                                    {
                                        if( personalPackages.size() == 1 )
                                        {
                                            AppInfo app = chosen.get( personalPackages.get( 0 ) );
                                            AppMgr.uninstallUserApp( ActAppUninstall.this, personalPackages.get( 0 ) );
                                            AppMain.getInstance().getAnalytics().logValue( "AppUninstall.Uninstall", app.size );
                                            AppMain.getInstance().getAnalytics().logValue( "AppUninstall.UninstallPersonal", app.size );
                                        }
                                        else
                                        {
                                            AppMgr.uninstallUserAppBatch( ActAppUninstall.this, personalPackages );
                                            for( String pkg : personalPackages )
                                            {
                                                AppInfo app = chosen.get( pkg );
                                                AppMain.getInstance().getAnalytics().logValue( "AppUninstall.Uninstall", app.size );
                                                AppMain.getInstance().getAnalytics().logValue( "AppUninstall.UninstallPersonal", app.size );
                                            }
                                        }
                                    }

                                    // Select mode ends as soon as the uninstalls are requested;
                                    // rows disappear from the lists only when the matching removal
                                    // broadcast reaches PackageEventReceiver.
                                    clearSelection();
                                }
                            } );
                            // Cancel only closes the dialog; the selection and the confirm bar
                            // stay as they were.
                            negative.setOnClickListener( new View.OnClickListener() {
                                @Override
                                public void onClick( View v )
                                {
                                    dialog.cancel();
                                }
                            } );
                            dialog.setContentView( contentView, lp );
                            dialog.show();
                        }
                        break;
                    }
                }
            }
        };
        // The confirm-bar buttons are looked up inside confirmLayout so their ids resolve within
        // that bar.
        findViewById( R.id.tabAll ).setOnClickListener( listener );
        findViewById( R.id.tabPersonal ).setOnClickListener( listener );
        findViewById( R.id.tabSystem ).setOnClickListener( listener );
        findViewById( R.id.confirmLayout ).findViewById( R.id.cancel ).setOnClickListener( listener );
        findViewById( R.id.confirmLayout ).findViewById( R.id.uninstall ).setOnClickListener( listener );

        // Main list adapter; it starts with its own empty list until the switch below points it at
        // one of the activity's lists.
        ListView        listView    = (ListView) findViewById( R.id.listView );
        AppListAdapter  appAdapter  = new AppListAdapter( this );
        // Both callbacks post refreshEmptyState as a job instead of running it now, so the
        // empty-state check runs after the notifying code, which may still hold listLock's write
        // lock, has returned.
        dataObserver    = new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();

                postTask( new AsyncExecutor.Job() {
                    @Override
                    public void call()
                    {
                        refreshEmptyState();
                    }
                } );
            }

            @Override
            public void onInvalidated()
            {
                super.onInvalidated();

                postTask( new AsyncExecutor.Job()
                {
                    @Override
                    public void call()
                    {
                        refreshEmptyState();
                    }
                } );
            }
        };
        // The observer is registered before the adapter is set and is unregistered in onDestroy.
        appAdapter.registerDataSetObserver( dataObserver );
        listView.setAdapter( appAdapter );
        // The adapter starts on the list for the strip's current index; an index outside 0 to 2
        // leaves its empty list in place.
        switch( tabStrip.getCurIndex() )
        {
            case 0:
                appAdapter.apps = allApps;
                break;
            case 1:
                appAdapter.apps = personalApps;
                break;
            case 2:
                appAdapter.apps = systemApps;
                break;
            default:
                break;
        }

        // Loading starts last, once the adapter is attached and observed, so each added app
        // triggers a redraw and an empty-state check.
        loadApps( appAdapter );
    }

    /**
     * With an empty current list the list view is hidden and the no-app text is filled with the
     * tab's name; for example an empty System tab formats the no-app string with the System label.
     * An index outside 0 to 2 formats it with an empty name.
     */
    private void        refreshEmptyState()
    {
        UITabStripLayout    tabStrip    = (UITabStripLayout) findViewById( R.id.tabStrip );
        ListView            listView    = (ListView) findViewById( R.id.listView );
        // The count read here is the size of whichever list the adapter points at, so switching
        // tabs changes the result without any list being modified.
        if( ( (AppListAdapter) listView.getAdapter() ).getCount() == 0 )
        {
            listView.setVisibility( View.GONE );
            TextView    emptyText   = (TextView) findViewById( R.id.noAppTxt );
            String      emptyFmt    = getResources().getString( R.string.ActAppUninstall_NoApp );
            String      curTabName  = "";
            switch( tabStrip.getCurIndex() )
            {
                case 0:
                    curTabName  = getResources().getString( R.string.ActAppUninstall_All );
                    break;
                case 1:
                    curTabName  = getResources().getString( R.string.ActAppUninstall_Personal );
                    break;
                case 2:
                    curTabName  = getResources().getString( R.string.ActAppUninstall_System );
                    break;
            }
            emptyText.setText( String.format( emptyFmt, curTabName ) );
            emptyText.setVisibility( View.VISIBLE );
        }
        else
        {
            listView.setVisibility( View.VISIBLE );
            findViewById( R.id.noAppTxt ).setVisibility( View.GONE );
        }
    }

    /**
     * Puts every known package back to INVALID and the count to 0 under the write lock, then
     * redraws and hides the confirm bar, which is what ends select mode.
     */
    private void        clearSelection()
    {
        // 清空选择状态
        try
        {
            listLock.writeLock().lock();
            // put on a key already in the map only replaces its value and does not change the
            // map's structure, so writing during this entrySet walk does not break the iteration.
            for( Map.Entry<String, SelectState> e : selection.states.entrySet() )
                selection.states.put( e.getKey(), SelectState.INVALID );
            selection.checkedCount  = 0;
        }
        finally
        {
            listLock.writeLock().unlock();
        }

        ListView    listView    = (ListView) findViewById( R.id.listView );
        AppListAdapter  adapter = (AppListAdapter) listView.getAdapter();
        if( adapter != null )
            adapter.notifyDataSetChanged();
        findViewById( R.id.confirmLayout ).setVisibility( View.GONE );
    }

    /**
     * Plain record of one installed app as delivered by AppInfoManager; the lists hold and share
     * these same objects, and removal code finds them by identity.
     */
    public static class  AppInfo
    {
        /**
         * Values for type; the default -1 matches neither, which keeps such a record out of both
         * the personal and system lists.
         */
        public static final int     TYPE_PERSONAL   = 0x00000000;
        public static final int     TYPE_SYSTEM     = 0x00000001;

        /**
         * When false the main list hides the second text line with INVISIBLE, so the row keeps its
         * height.
         */
        public boolean      showExtra       = false;
        public int          type            = -1;

        public String       packageName     = null;     // 包名

        public String       label           = null;     // 应用名

        public Drawable     icon            = null;     // 图标

        public int          versionCode     = 0;        // 版本编号

        public String       versionName     = null;     // 版本名

        public String       path            = null;     // APK路径

        /**
         * Drives the sort order, the size label (hidden when 0) and the sizes logged on uninstall.
         */
        public long         size            = 0;        // APK大小

        public Object       stats           = null;     // the engine's record of the app
    }

    /**
     * Created during activity construction with no Looper given, so it dispatches on the main
     * thread; every posted job runs there, one at a time.
     */
    private final CallbackHandler                       callbackHandler         = new CallbackHandler();

    /**
     * Kept as a field so onDestroy can unregister the same observer it registered.
     */
    private DataSetObserver                             dataObserver            = null;

    /**
     * Every loaded app except this app itself; personalApps and systemApps hold the same AppInfo
     * objects, so list.remove(app) works on each of them.
     */
    private ArrayList<AppInfo>                          allApps                 = new ArrayList<AppInfo>();

    private ArrayList<AppInfo>                          personalApps            = new ArrayList<AppInfo>();

    private ArrayList<AppInfo>                          systemApps              = new ArrayList<AppInfo>();

    /**
     * states is keyed by package name and has an entry for each loaded app; checkedCount is the
     * number of CHECKED entries, kept in step by hand wherever a state changes.
     */
    private class SelectionState
    {
        TreeMap<String,SelectState>             states      = new TreeMap<String, SelectState>();
        int                                     checkedCount= 0;
    }

    private SelectionState                              selection               = new SelectionState();

    /**
     * INVALID means not in select mode and the row shows its uninstall button; UNCHECKED and
     * CHECKED both show the checkbox, cleared or ticked.
     */
    enum SelectState
    {
        INVALID,
        CHECKED,
        UNCHECKED
    }

    // 保护选择状态的读写锁
    private final ReadWriteLock                         listLock                = new ReentrantReadWriteLock();

    /**
     * Non-null only between registration in onCreate and unregistration in onDestroy.
     */
    private PackageEventReceiver                        packageReceiver         = null;

    /**
     * Static so that it holds no reference to the activity; the posted jobs carry the references
     * they need.
     */
    private static class    CallbackHandler extends Handler
    {
        @Override
        public void dispatchMessage( Message msg )
        {
            // Normal dispatch runs first (the default handler does nothing for these messages),
            // then the job carried in obj is run; a message without a job is ignored.
            super.dispatchMessage( msg );

            if( msg.obj == null || !( msg.obj instanceof AsyncExecutor.Job ) )
                return;

            ( (AsyncExecutor.Job) msg.obj ).call();
        }
    }

    /**
     * Inner adapter that reads and changes the activity's selection, lock and views directly; apps
     * points at whichever of the three lists the current tab selected.
     */
    private class           AppListAdapter extends BaseAdapter
    {
        ArrayList<AppInfo>                          apps        = new ArrayList<AppInfo>();
        /**
         * Weak so the adapter does not keep the activity alive; getView returns null once it is
         * gone.
         */
        WeakReference<ActAppUninstall>              activityRef = null;

        AppListAdapter( ActAppUninstall activity )
        {
            activityRef     = new WeakReference<ActAppUninstall>( activity );
        }

        @Override
        public int getCount()
        {
            return apps.size();
        }

        @Override
        public Object getItem( int position )
        {
            return apps.get( position );
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            final ActAppUninstall   activity    = activityRef.get();
            if( activity == null )
                return null;

            class ViewHolder
            {
                ImageView                   icon                = null;

                TextView                    nameText            = null;

                TextView                    extraText           = null;

                TextView                    sizeText            = null;

                TextView                    actionText          = null;

                UICheckBox                  checkBox            = null;
            }

            // A position past the end of the current list gives no row instead of an index
            // exception.
            if( position >= getCount() )
                return null;

            // Rows are inflated once and recycled; the holder saved as the tag keeps the child
            // view lookups out of later calls.
            if( convertView == null )
            {
                convertView = LayoutInflater.from( activity ).inflate( R.layout.item_app_uninstall, null );
                ViewHolder  holder  = new ViewHolder();
                holder.icon         = (ImageView) convertView.findViewById( R.id.icon );
                holder.nameText     = (TextView) convertView.findViewById( R.id.text1 );
                holder.extraText    = (TextView) convertView.findViewById( R.id.text2 );
                holder.sizeText     = (TextView) convertView.findViewById( R.id.size );
                holder.actionText   = (TextView) convertView.findViewById( R.id.action );
                holder.checkBox     = (UICheckBox) convertView.findViewById( R.id.checkbox );
                convertView.setTag( holder );
            }
            ViewHolder  holder      = (ViewHolder) convertView.getTag();
            final AppInfo app       = (AppInfo) getItem( position );
            holder.icon.setImageDrawable( app.icon );
            holder.nameText.setText( app.label );
            holder.checkBox.setParentScrollableView( (ListView) findViewById( R.id.listView ) );
            holder.sizeText.setText( CommonUtils.formatSize( app.size, true ) );
            // An app with size 0 gets no size label.
            if( app.size == 0 )
                holder.sizeText.setVisibility( View.GONE );
            else
                holder.sizeText.setVisibility( View.VISIBLE );
            if( app.showExtra )
             holder.extraText.setVisibility( View.VISIBLE );
            else
             holder.extraText.setVisibility( View.INVISIBLE );

            try
            {
                // The row's controls follow the app's selection state: INVALID shows the uninstall
                // button, UNCHECKED and CHECKED show the checkbox with that tick. A package with
                // no entry matches no branch, and the controls keep whatever the reused row had.
                listLock.readLock().lock();
                if( selection.states.get( app.packageName ) == SelectState.INVALID )
                {
                    holder.actionText.setVisibility( View.VISIBLE );
                    holder.checkBox.setVisibility( View.GONE );
                }
                else if( selection.states.get( app.packageName ) == SelectState.UNCHECKED )
                {
                    holder.actionText.setVisibility( View.GONE );
                    holder.checkBox.setVisibility( View.VISIBLE );
                    holder.checkBox.setChecked( false );
                }
                else if( selection.states.get( app.packageName ) == SelectState.CHECKED )
                {
                    holder.actionText.setVisibility( View.GONE );
                    holder.checkBox.setVisibility( View.VISIBLE );
                    holder.checkBox.setChecked( true );
                }
            }
            finally
            {
                listLock.readLock().unlock();
            }

            // Single-app uninstall from the row's button: a system app without root access only
            // gets a toast, anything else gets a confirmation dialog with the app's label and
            // icon.
            holder.actionText.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.UninstallDialog" );
                    // 没有权限
                    if( !AppMgr.checkRootAccess() && app.type == AppInfo.TYPE_SYSTEM )
                    {
                        Toast.makeText( activity, getResources().getString( R.string.ActAppUninstall_UninstallNoRootAccess ), Toast.LENGTH_SHORT )
                                .show();
                    }
                    // 有权限
                    else
                    {
                        final Dialog    dialog      = new AsyncExecutor.SafeDialog( activity, R.style.NormalOkCancelDialog );
                        View            contentView = LayoutInflater.from( activity ).inflate( R.layout.widget_pop_normal_ok_cancel, null );
                        TextView        popTitle    = (TextView) contentView.findViewById( R.id.popTitle );
                        TextView        popDesc     = (TextView) contentView.findViewById( R.id.popDesc );
                        popTitle.setText( app.label );
                        ImageView       iconView    = (ImageView) contentView.findViewById( R.id.icon );
                        // The icon is shown only when the app has one and the view is not already
                        // visible.
                        if( app.icon != null && iconView.getVisibility() != View.VISIBLE )
                        {
                            iconView.setVisibility( View.VISIBLE );
                            iconView.setImageDrawable( app.icon );
                        }
                        popDesc.setText( activity.getResources().getString( R.string.ActAppUninstall_UninstallPopTitle ) );

                        Button          positive    = (Button) contentView.findViewById( R.id.popPositive );
                        Button          negative    = (Button) contentView.findViewById( R.id.popNegative );

                        positive.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.UninstallDialogOk" );
                                dialog.cancel();
                                // As in the batch path, system apps are removed by APK path and
                                // personal apps by package name; a record of any other type does
                                // nothing on confirm.
                                if( app.type == AppInfo.TYPE_SYSTEM )
                                {
                                    AppMgr.uninstallSystemApp( activity, app.path );
                                    AppMain.getInstance().getAnalytics().logValue( "AppUninstall.Uninstall", app.size );
                                    AppMain.getInstance().getAnalytics().logValue( "AppUninstall.UninstallSys", app.size );
                                }
                                else if( app.type == AppInfo.TYPE_PERSONAL )
                                {
                                    AppMgr.uninstallUserApp( activity, app.packageName );
                                    AppMain.getInstance().getAnalytics().logValue( "AppUninstall.Uninstall", app.size );
                                    AppMain.getInstance().getAnalytics().logValue( "AppUninstall.UninstallPersonal", app.size );
                                }
                            }
                        } );
                        negative.setOnClickListener( new View.OnClickListener()
                        {
                            @Override
                            public void onClick( View v )
                            {
                                AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.UninstallDialogCancel" );
                                dialog.cancel();
                            }
                        } );
                        dialog.setContentView( contentView, new ViewGroup.LayoutParams( activity.getResources().getDimensionPixelOffset( R.dimen.pop_normal_width ), ViewGroup.LayoutParams.WRAP_CONTENT ) );
                        dialog.show();
                    }
                }
            } );
            // Tapping the checkbox toggles the app: UNCHECKED becomes CHECKED (a system app needs
            // root access, otherwise only a toast) and CHECKED becomes UNCHECKED, with
            // checkedCount moved by one. The uninstall button's label is refreshed with the count
            // in every case; for example two checked apps and a tap on one of them gives a label
            // formatted with 1.
            holder.checkBox.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    try
                    {
                        listLock.writeLock().lock();
                        if( selection.states.get( app.packageName ) == SelectState.UNCHECKED )
                        {
                            AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.Select" );
                            // 没有权限
                            if( !AppMgr.checkRootAccess() && app.type == AppInfo.TYPE_SYSTEM )
                            {
                                Toast.makeText( activity, getResources().getString( R.string.ActAppUninstall_UninstallNoRootAccess ), Toast.LENGTH_SHORT )
                                        .show();
                            }
                            else
                            {
                                selection.states.put( app.packageName, SelectState.CHECKED );
                                ++selection.checkedCount;
                            }
                        }
                        else if( selection.states.get( app.packageName ) == SelectState.CHECKED )
                        {
                            AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.UnSelect" );
                            selection.states.put( app.packageName, SelectState.UNCHECKED );
                            --selection.checkedCount;
                        }
                        TextView    uninstall   = (TextView) findViewById( R.id.confirmLayout ).findViewById( R.id.uninstall );
                        uninstall.setText( String.format(
                                activity.getResources().getString( R.string.ActAppUninstall_doUninstall ),
                                selection.checkedCount
                        ) );
                    }
                    finally
                    {
                        listLock.writeLock().unlock();
                    }

                    // The redraw is asked for after the write lock is released, and getView then
                    // takes the read lock again for each row.
                    notifyDataSetChanged();
                }
            } );
            // A long press starts select mode only while nothing is checked. If the pressed app
            // was INVALID it becomes CHECKED (count 1), or UNCHECKED with count 0 for a system app
            // without root access, and every other package becomes UNCHECKED so all rows show
            // checkboxes. The confirm bar is then shown even if the pressed app was not INVALID.
            convertView.setOnLongClickListener( new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v)
                {
                    AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.LongCLickedSelect" );
                    try
                    {
                        listLock.writeLock().lock();
                        if( selection.checkedCount == 0 )
                        {
                            if( selection.states.get( app.packageName ) == SelectState.INVALID )
                            {
                                boolean rootAccess  = AppMgr.checkRootAccess();
                                if( app.type == AppInfo.TYPE_SYSTEM )
                                {
                                    if( rootAccess )
                                    {
                                        selection.states.put( app.packageName, SelectState.CHECKED );
                                        ++selection.checkedCount;
                                    }
                                    else
                                    {
                                        selection.states.put( app.packageName, SelectState.UNCHECKED );
                                    }
                                }
                                else
                                {
                                    selection.states.put( app.packageName, SelectState.CHECKED );
                                    ++selection.checkedCount;
                                }
                                for( Map.Entry<String, SelectState> e : selection.states.entrySet() )
                                {
                                    if( e.getKey().compareTo( app.packageName ) != 0 )
                                        selection.states.put( e.getKey(), SelectState.UNCHECKED );
                                }
                            }
                            findViewById( R.id.confirmLayout ).setVisibility( View.VISIBLE );

                            TextView    uninstall   = (TextView) findViewById( R.id.confirmLayout ).findViewById( R.id.uninstall );
                            uninstall.setText( String.format(
                                    activity.getResources().getString( R.string.ActAppUninstall_doUninstall ),
                                    selection.checkedCount
                            ) );
                        }
                    }
                    finally
                    {
                        listLock.writeLock().unlock();
                    }

                    notifyDataSetChanged();
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire and undo the selection just made.
                    return true;
                }
            } );
            // A row tap toggles selection like the checkbox tap. In INVALID state, outside select
            // mode, the tap changes nothing except rewriting the button label.
            convertView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    try
                    {
                        listLock.writeLock().lock();
                        if( selection.states.get( app.packageName ) == SelectState.UNCHECKED )
                        {
                            AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.Select" );
                            // 没有权限
                            if( !AppMgr.checkRootAccess() && app.type == AppInfo.TYPE_SYSTEM )
                            {
                                Toast.makeText( activity, getResources().getString( R.string.ActAppUninstall_UninstallNoRootAccess ), Toast.LENGTH_SHORT )
                                        .show();
                            }
                            else
                            {
                                selection.states.put( app.packageName, SelectState.CHECKED );
                                ++selection.checkedCount;
                            }
                        }
                        else if( selection.states.get( app.packageName ) == SelectState.CHECKED )
                        {
                            AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActAppUninstall.UnSelect" );
                            selection.states.put( app.packageName, SelectState.UNCHECKED );
                            --selection.checkedCount;
                        }
                        TextView    uninstall   = (TextView) findViewById( R.id.confirmLayout ).findViewById( R.id.uninstall );
                        uninstall.setText( String.format(
                                activity.getResources().getString( R.string.ActAppUninstall_doUninstall ),
                                selection.checkedCount
                        ) );
                    }
                    finally
                    {
                        listLock.writeLock().unlock();
                    }

                    notifyDataSetChanged();
                }
            } );

            return convertView;
        }
    }

    /**
     * Turns removal broadcasts into posted jobs so the lists are changed on the same handler
     * thread as the inserts; PACKAGE_ADDED passes the filter, but onReceive acts only on removals.
     */
    private class       PackageEventReceiver extends BroadcastReceiver
    {
        /**
         * Weak so a registered receiver does not keep the activity alive; once it is gone the
         * broadcast is ignored.
         */
        WeakReference<ActAppUninstall>      activityRef = null;

        PackageEventReceiver( ActAppUninstall activity )
        {
            activityRef     = new WeakReference<ActAppUninstall>( activity );
        }

        @Override
        public void onReceive( final Context context, final Intent intent )
        {
            final ActAppUninstall   activity    = activityRef.get();
            // 应用被删除
            // An update sends it too, with EXTRA_REPLACING, before the app is added again: no removal
            if( intent.getAction().equals( "android.intent.action.PACKAGE_REMOVED" ) && activity != null
                    && !intent.getBooleanExtra( Intent.EXTRA_REPLACING, false ) )
            {
                // Posted so the lookup and removal run on callbackHandler's thread, after any
                // insert jobs already queued.
                activity.postTask( new AsyncExecutor.Job()
                {
                    @Override
                    public void call()
                    {
                        // 找到被删除的应用
                        String  packageName = intent.getDataString();
                        AppInfo removedApp  = null;
                        for( AppInfo app : activity.allApps )
                        {
                            if( packageName.endsWith( app.packageName ) )
                             removedApp = app;
                        }
                        // 显示通知
                        String  format      = activity.getResources().getString( R.string.ActAppUninstall_Uninstalled );
                        // The toast names the removed app by label when one is known, otherwise it
                        // shows the raw data string.
                        if( removedApp == null || TextUtils.isEmpty( removedApp.label ) )
                         Toast.makeText( activity, String.format( format, packageName ), Toast.LENGTH_SHORT ).show();
                        else
                         Toast.makeText( activity, String.format( format, removedApp.label ), Toast.LENGTH_SHORT ).show();
                        // 移除应用，刷新界面
                        if( removedApp != null )
                        {
                            // Removal is by object identity from allApps and from the subset list
                            // for the app's type; success size and count are logged both overall
                            // and per type.
                            activity.allApps.remove( removedApp );
                            AppMain.getInstance().getAnalytics().logValue( "AppUninstall.Uninstall.Success", removedApp.size );
                            AppMain.getInstance().getAnalytics().logEvent( "AppUninstall.Uninstall.SuccessCount" );
                            if( removedApp.type == AppInfo.TYPE_SYSTEM )
                            {
                                activity.systemApps.remove( removedApp );
                                AppMain.getInstance().getAnalytics().logValue( "AppUninstall.UninstallSys.Success", removedApp.size );
                                AppMain.getInstance().getAnalytics().logEvent( "AppUninstall.UninstallSys.SuccessCount" );
                            }
                            else if( removedApp.type == AppInfo.TYPE_PERSONAL )
                            {
                                activity.personalApps.remove( removedApp );
                                AppMain.getInstance().getAnalytics().logValue( "AppUninstall.UninstallPersonal.Success", removedApp.size );
                                AppMain.getInstance().getAnalytics().logEvent( "AppUninstall.UninstallPersonal.SuccessCount" );
                            }
                            // Redraws the current tab and, through the observer, re-checks whether
                            // the no-app text should now show.
                            ListView        listView    = (ListView) activity.findViewById( R.id.listView );
                            AppListAdapter  adapter     = (AppListAdapter) listView.getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    }
                } );
            }
        }
    }
}
