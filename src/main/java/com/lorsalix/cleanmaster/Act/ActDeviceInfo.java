/*
 * Builds a device-information screen that fills cards for base hardware, temperatures, storage,
 * RAM, CPU, GPU and sensors once in onCreate, then keeps the live values current while the
 * activity is resumed. onResume registers a battery receiver and starts DeviceInfoUpdateThread.
 * That thread posts an AsyncExecutor.Job through postTask to the UiHandler about every two
 * seconds, so every view write happens on the main thread. onPause unregisters the receiver and
 * stops and joins the thread. The expand/collapse state of the CPU, sensor and temperature cards
 * lives in PrefsManager booleans that both the click handlers and the refresh job read, and
 * onDestroy resets them to false.
 */
package com.lorsalix.cleanmaster.Act;

import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AsyncExecutor;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfo;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICircleProgressBar;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import java.text.NumberFormat;

public class ActDeviceInfo extends LanguageAwareActivity {
    /********************************************************************************
     * 内部类
     ********************************************************************************/
    public class DeviceInfoUpdateThread extends PriorityThread {
        /**
         * The main thread writes this in onPause and the worker loop reads it. volatile makes that
         * write visible to the worker without locking, so the loop notices it within one 100 ms
         * sleep slice.
         */
        private volatile boolean stopRequested = false;

        public DeviceInfoUpdateThread( String name ) {
            super( name );
        }

        /**
         * This only sets the flag. onPause also calls interrupt() first, so a sleeping worker
         * wakes at once instead of finishing its current slice.
         */
        public void requestStop() { stopRequested = true; }

        @Override
        public void run() {
            // Each pass posts one refresh job and then waits about two seconds. The job runs later
            // on the main thread, so this thread never touches views itself.
            while( !stopRequested ) {
                // The anonymous job captures the activity, so its findViewById calls resolve
                // against the layout at the moment the main thread runs the job, not when it is
                // posted.
                postTask( new AsyncExecutor.Job() {
                    @Override
                    public void call() {
                        boolean expanded;
                        String[][] info;

                        // Per-core rows exist only after the CPU card has been expanded at least
                        // once, so they are refreshed only while the persisted flag says the card
                        // is expanded.
                        if( PrefsManager.getInstance().getBoolean( "CpuInfoExpanded", false ) ) {
                            View deviceCpuLayout = findViewById( R.id.deviceCpuLayout );
                            TableLayout cpuDetailTable = (TableLayout)deviceCpuLayout.findViewById( R.id.tableLayout );
                            // Rows after lastVisibleItem are the per-core rows added by the CPU
                            // expand click, and row i shows core i - index - 1. For example, if
                            // lastVisibleItem sits at index 3, rows 4 to 7 show cores 0 to 3.
                            int index = cpuDetailTable.indexOfChild( findViewById( R.id.lastVisibleItem ) );
                            if( cpuDetailTable.getChildCount() > index + 1 ) {
                                for( int i = index + 1; i < cpuDetailTable.getChildCount(); i++ ) {
                                    TextView name  = (TextView)cpuDetailTable.getChildAt( i ).findViewById( R.id.text1 );
                                    TextView value = (TextView)cpuDetailTable.getChildAt( i ).findViewById( R.id.text2 );
                                    // The frequency array is read again for every row. A row whose
                                    // core number is not below the array length keeps its previous
                                    // text.
                                    int[] freqs = DeviceInfo.getCurrentCpuFreqs();
                                    if( i - index - 1 < freqs.length ) {
                                        name.setText( String.format( "%1$s%2$d", AppMain.getInstance().getResources().getString( R.string.device_cpu ), i - index - 1 ) );
                                        // A zero frequency is shown as the stopped text rather
                                        // than as 0 with the unit.
                                        if( freqs[ i - index - 1 ] == 0 ) {
                                            value.setText( AppMain.getInstance().getResources().getString( R.string.device_cpu_stopped ) );
                                        }
                                        else {
                                            value.setText( String.format( "%1$d%2$s", freqs[ i - index - 1 ], AppMain.getInstance().getResources().getString( R.string.unit_freq ) ) );
                                        }
                                    }
                                }
                            }
                        }

                        View deviceTemperatureLayout = findViewById( R.id.deviceTemperatureLayout );
                        expanded = PrefsManager.getInstance().getBoolean( "TempDetailExpanded", false );
                        // The zone list is read again on every pass, and its entries are matched
                        // to the detail rows by position only.
                        info = DeviceInfo.getThermalZones( true, true );
                        LinearLayout tempDetailLayout = (LinearLayout)deviceTemperatureLayout.findViewById( R.id.tempDetailLayout );
                        // Values are written only while the temperature card is expanded. Rows
                        // exist only after the first expand click has built them, so before that
                        // childCount is zero and nothing is written.
                        if( expanded ) {
                            int childCount = tempDetailLayout.getChildCount();
                            if( childCount > 0 ) {
                                for( int i = 0; i < childCount; i++ ) {
                                    ViewGroup child = (ViewGroup)tempDetailLayout.getChildAt( i );
                                    // Child 1 is the value TextView because the expand click adds
                                    // the description first and the value second. Precondition:
                                    // info has at least childCount entries, in the same order as
                                    // when the rows were built.
                                    TextView temp = (TextView)child.getChildAt( 1 );
                                    temp.setText( info[ i ][ 1 ] );
                                }
                            }
                        }

                        UICircleProgressBar progressBar = (UICircleProgressBar)deviceTemperatureLayout.findViewById( R.id.cpuTempWidget ).findViewById( R.id.progressBar );
                        // The temperature string must parse as an int, or parseInt throws here on
                        // the main thread. It is scaled by 100 to match initTemperature, whose
                        // progress listener turns progress back into the displayed number.
                        progressBar.setProgress( Integer.parseInt( DeviceInfo.getTemperature( false, false ) )*100 );

                        View gpuLayout = findViewById( R.id.deviceGpuLayout );
                        // initGpuInfo hides this card on non-Adreno devices, so the GPU clock is
                        // polled only when it is shown.
                        if( gpuLayout.getVisibility() == View.VISIBLE ) {
                            TextView clock = (TextView)gpuLayout.findViewById( R.id.clockSpeed );
                            clock.setText( DeviceInfo.getGpuClock() );
                        }
                    }
                } );

                // Twenty 100 ms sleeps give roughly a two-second refresh period while still
                // checking stopRequested every 100 ms.
                for( int i = 0; i < 20; i++ ) {
                    try {
                        PriorityThread.sleep( 100 );
                        if( stopRequested ) {
                            break;
                        }
                    } catch( InterruptedException e ) {
                        // An interrupt from onPause lands here, and break only leaves the sleep
                        // loop. Because onPause interrupts before calling requestStop, the outer
                        // check may still see false and post one more job. The next slice then
                        // sees the flag set and ends the loop.
                        break;
                    } catch( Exception e ) {
                        // Any other exception is logged with its stack trace and also ends the
                        // wait early, so the next refresh is posted at once.
                        Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString( e ) );
                        break;
                    }
                }
            }
        }
    }

    /**
     * The class is static, so it holds no reference to the activity. Each job it runs arrives
     * inside its Message instead.
     */
    private static class UiHandler extends Handler {

        /**
         * Runs on the looper the handler was bound to. super runs first so normal callbacks and
         * handleMessage still work, and then any Job carried in obj is executed.
         */
        @Override
        public void dispatchMessage( Message msg ) {
            super.dispatchMessage( msg );

            if( msg.obj != null && msg.obj instanceof AsyncExecutor.Job ) {
                ((AsyncExecutor.Job) msg.obj).call();
            }
        }
    }

    /********************************************************************************
     * 成员变量
     ********************************************************************************/
    private IntentFilter                intentFilter;
    /**
     * A new receiver is created in every onResume and set to null in onPause, so each resume
     * registers a fresh one.
     */
    private DeviceInfo.BatteryReceiver  batteryReceiver;
    /**
     * Non-null only between onResume and onPause. A Thread can be started only once, so onPause
     * sets this to null and the next onResume builds a new thread.
     */
    private DeviceInfoUpdateThread      updateThread;

    private final int                   coreCount = 2;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread. That is why jobs posted from the worker can safely update views.
     */
    private final Handler               handler = new UiHandler();


    /********************************************************************************
     * 私有函数
     ********************************************************************************/
    private void applyLanguage(){
        View caption = findViewById( R.id.caption );
        // The back arrow logs an analytics event before finishing the activity.
        caption.findViewById(R.id.back).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActDeviceInfo.Back" );
                finish();
            }
        } );
        TextView title = (TextView)caption.findViewById(R.id.indexTxt);
        title.setText(getResources().getString(R.string.content_list_action_deviceinfo));
    }

    private void postTask( AsyncExecutor.Job job )
    {
        // Message.obtain reuses a pooled message. sendMessage queues it, so jobs run on the
        // handler's thread in the order they were posted.
        Message msg = Message.obtain();
        msg.obj = job;
        handler.sendMessage(msg);
    }

    /**
     * Each card is filled once here. Later changes come only from click handlers, the battery
     * receiver and the update job.
     */
    private void initViews() {
        initBaseInfo();
        initTemperature();
        initSdcardInfo();
        initRamInfo();
        initCpuInfo();
        initGpuInfo();
        initOtherFeatures();
    }

    private void initOtherFeatures() {
        final View deviceOtherFeatures = findViewById( R.id.deviceOtherFeaturesLayout );
        // Each child of this table is one sensor row. Its id selects the sensor type to check, and
        // its icon child shows the result.
        final TableLayout sensorTable = (TableLayout)deviceOtherFeatures.findViewById( R.id.tableLayout );
        for( int i = 0; i < sensorTable.getChildCount(); i++ ) {
            boolean supported = true;
            View child = sensorTable.getChildAt( i );
            // Rows whose id matches no case keep supported set to true and get the check icon.
            switch ( child.getId() ) {
            case R.id.sensorAccelerometer:
                supported = DeviceInfo.hasSensor( Sensor.TYPE_ACCELEROMETER );
                break;

            case R.id.sensorGyroscope:
                supported = DeviceInfo.hasSensor( Sensor.TYPE_GYROSCOPE );
                break;

            case R.id.sensorMagneticField:
                supported = DeviceInfo.hasSensor( Sensor.TYPE_MAGNETIC_FIELD );
                break;

            case R.id.sensorLight:
                supported = DeviceInfo.hasSensor( Sensor.TYPE_LIGHT );
                break;

            case R.id.sensorPressure:
                supported = DeviceInfo.hasSensor( Sensor.TYPE_PRESSURE );
                break;

            case R.id.sensorTemperature:
                // Before Ice Cream Sandwich the ambient-temperature type does not exist, so the
                // older TYPE_TEMPERATURE constant is checked instead.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                    supported = DeviceInfo.hasSensor( Sensor.TYPE_AMBIENT_TEMPERATURE );
                } else {
                    supported = DeviceInfo.hasSensor( Sensor.TYPE_TEMPERATURE );
                }
                break;

            case R.id.sensorProximity:
                supported = DeviceInfo.hasSensor( Sensor.TYPE_PROXIMITY );
                break;

            case R.id.sensorGravity:
                supported = DeviceInfo.hasSensor( Sensor.TYPE_GRAVITY );
                break;

            case R.id.sensorHumidity:
                supported = DeviceInfo.hasSensor( Sensor.TYPE_RELATIVE_HUMIDITY );
                break;

            case R.id.sensorLinearAcceleration:
                supported = DeviceInfo.hasSensor( Sensor.TYPE_LINEAR_ACCELERATION );
                break;

            case R.id.sensorRotation:
                // The rotation row checks a different vector sensor per API level: the geomagnetic
                // rotation vector from KitKat, the game rotation vector on Jelly Bean MR2, and the
                // plain rotation vector below that.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                        supported = DeviceInfo.hasSensor( Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR );
                    }
                    else {
                        supported = DeviceInfo.hasSensor( Sensor.TYPE_GAME_ROTATION_VECTOR );
                    }
                }
                else {
                    supported = DeviceInfo.hasSensor( Sensor.TYPE_ROTATION_VECTOR );
                }
                break;

            default:
                supported = true;
            }

            // A supported sensor gets the check icon and an unsupported one gets the close icon.
            // No row is hidden because of its result.
            if( supported ) {
                ImageView icon = (ImageView)child.findViewById( R.id.icon );
                icon.setImageDrawable( getResources().getDrawable( R.mipmap.ic_check_white ) );
            }
            else {
                ImageView icon = (ImageView)child.findViewById( R.id.icon );
                icon.setImageDrawable( getResources().getDrawable( R.mipmap.ic_close_black ) );
            }
        }

        final ImageButton expandMark = (ImageButton)deviceOtherFeatures.findViewById( R.id.expandMark );
        // Restores the persisted state at creation. Since onDestroy resets it to false, a new
        // screen normally starts with only rows 0 and 1 visible.
        boolean expanded = PrefsManager.getInstance().getBoolean( "OtherFeaturesExpanded", false );
        if( expanded ) {
            for( int i = 0; i < sensorTable.getChildCount(); i++ ) {
                if( sensorTable.getChildAt( i ).getVisibility() != View.VISIBLE ) {
                    sensorTable.getChildAt( i ).setVisibility( View.VISIBLE );
                }
            }
        }
        else {
            for( int i = 0; i < sensorTable.getChildCount(); i++ ) {
                if( i > 1 ) { // 默认只显示前两项
                    sensorTable.getChildAt( i ).setVisibility( View.GONE );
                }
            }
        }

        expandMark.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The flag is read again at click time and its negation is written at the end, so
                // the stored value matches what the table shows after each click.
                boolean expanded = PrefsManager.getInstance().getBoolean( "OtherFeaturesExpanded", false );
                if( expanded ) {
                    for( int i = 0; i < sensorTable.getChildCount(); i++ ) {
                        if( i > 1 ) { // 默认只显示前两项
                            sensorTable.getChildAt( i ).setVisibility( View.GONE );
                        }
                    }
                    expandMark.setImageDrawable( getResources().getDrawable( R.mipmap.ic_arrow_down ) );
                }
                else {
                    for( int i = 0; i < sensorTable.getChildCount(); i++ ) {
                        if( sensorTable.getChildAt( i ).getVisibility() != View.VISIBLE ) {
                            sensorTable.getChildAt( i ).setVisibility( View.VISIBLE );
                        }
                    }
                    expandMark.setImageDrawable( getResources().getDrawable( R.mipmap.ic_arrow_up ) );
                }
                // expanded ? false : true is the same as !expanded.
                PrefsManager.getInstance().setBoolean( "OtherFeaturesExpanded", expanded ? false : true );
            }
        } );
    }

    private void initBaseInfo() {
        View deviceBaseLayout = findViewById( R.id.deviceBaseLayout );
        TextView manufacturer = (TextView)deviceBaseLayout.findViewById( R.id.manufacturer );
        manufacturer.setText( DeviceInfo.getManufacturer() );
        TextView model = (TextView)deviceBaseLayout.findViewById( R.id.deviceName );
        model.setText( DeviceInfo.getModel() );

        TextView cpuModel = (TextView)deviceBaseLayout.findViewById( R.id.cpuManufacture );
        // getCpuManufacturer must return at least two entries. Element 0 is the CPU name, and an
        // empty element 1 hides the detail line.
        cpuModel.setText( DeviceInfo.getCpuManufacturer()[0] );
        if( TextUtils.isEmpty( DeviceInfo.getCpuManufacturer()[1] ) ) {
            deviceBaseLayout.findViewById( R.id.cpuDetail ).setVisibility( View.GONE );
        }
        else {
            TextView cpuDetail = (TextView) deviceBaseLayout.findViewById( R.id.cpuDetail );
            cpuDetail.setText( DeviceInfo.getCpuManufacturer()[1] );
        }

        TextView screenSize = (TextView)deviceBaseLayout.findViewById( R.id.screenSize );
        screenSize.setText( String.format( "%1$s%2$s", DeviceInfo.getScreenSize( this ), AppMain.getInstance().getResources().getString( R.string.unit_inch ) ) );

        TextView ramSize = (TextView)deviceBaseLayout.findViewById( R.id.ram );
        ramSize.setText( DeviceInfo.getTotalRam( true, true ) );

        TextView storage = (TextView)deviceBaseLayout.findViewById( R.id.storage );
        storage.setText( String.format( "%1$s %2$s", getResources().getString( R.string.device_internal_mark ), DeviceInfo.getTotalStorage( true, true) ) );

        int[] resolution = DeviceInfo.getScreenResolution( this );
        TextView screenRes = (TextView)deviceBaseLayout.findViewById( R.id.resolution );
        // Element 1 is printed before element 0. For example, an array {1920, 1080} is shown as
        // "1080x1920".
        screenRes.setText( String.format( "%1$sx%2$s", resolution[ 1 ], resolution[ 0 ] ) ); // 分别是: 宽*高

        // A megapixel value that is not positive counts as unreadable. The front row then shows
        // the no-permission text, while the rear row below is hidden instead.
        float frontCamera = DeviceInfo.getCameraMegaPixels( Camera.CameraInfo.CAMERA_FACING_FRONT );
        if( frontCamera > 0.0f ) {
            TextView frontCameraText = (TextView)deviceBaseLayout.findViewById( R.id.frontCamera );
            // %2$s formats the float through its toString, so 8.0f is shown as "8.0" followed by
            // the unit.
            frontCameraText.setText( String.format( "%1$s : %2$s %3$s",
                    getResources().getString( R.string.device_camera_front ),
                    frontCamera,
                    getResources().getString( R.string.unit_mega_pixel ) ) );
        }
        else {
            TextView frontCameraText = (TextView)deviceBaseLayout.findViewById( R.id.frontCamera );
            frontCameraText.setText( getResources().getString( R.string.device_no_permission ) );
        }

        float rearCamera = DeviceInfo.getCameraMegaPixels( Camera.CameraInfo.CAMERA_FACING_BACK );
        if( rearCamera > 0.0f ) {
            deviceBaseLayout.findViewById( R.id.rearCamera ).setVisibility( View.VISIBLE );
            TextView rearCameraText = (TextView)deviceBaseLayout.findViewById( R.id.rearCamera );
            rearCameraText.setText( String.format( "%1$s : %2$s %3$s",
                    getResources().getString( R.string.device_camera_rear ),
                    rearCamera,
                    getResources().getString( R.string.unit_mega_pixel ) ) );
        }
        else {
            // The rear row is set GONE, so the no-permission text written next is never visible
            // unless the row is shown again.
            deviceBaseLayout.findViewById( R.id.rearCamera ).setVisibility( View.GONE );
            TextView rearCameraText = (TextView)deviceBaseLayout.findViewById( R.id.rearCamera );
            rearCameraText.setText( getResources().getString( R.string.device_no_permission ) );
        }

        TextView androidVersion = (TextView)deviceBaseLayout.findViewById( R.id.androidVersion );
        androidVersion.setText( DeviceInfo.getAndroidVersion() );
    }

    private void initSdcardInfo() {
        View deviceSdcardLayout = findViewById( R.id.deviceSdcardLayout );
        TextView sdcardInfo = (TextView)deviceSdcardLayout.findViewById( R.id.text2 );
        // The format joins the total label and its value with no space, while the used label is
        // followed by a space.
        sdcardInfo.setText( String.format( "%1$s %2$s / %3$s%4$s",
                getString( R.string.device_used ),
                DeviceInfo.getUsedStorage( true, true ),
                getString( R.string.device_total ),
                DeviceInfo.getTotalStorage( true, true ) ) );
        View action = deviceSdcardLayout.findViewById( R.id.action );
        action.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActDeviceInfo.SDCardInfo" );
            }
        } );
        // The click listener stays installed, but the button is set GONE immediately, so it
        // receives no clicks on this screen.
        action.setVisibility( View.GONE );
    }

    private void initRamInfo() {
        View deviceRamLayout = findViewById( R.id.deviceRamLayout );
        TextView ramInfo = (TextView)deviceRamLayout.findViewById( R.id.text2 );
        // Same layout and format as the storage card, filled from the RAM getters.
        ramInfo.setText( String.format( "%1$s %2$s / %3$s%4$s",
                getString( R.string.device_used ),
                DeviceInfo.getUsedRam( true, true ),
                getString( R.string.device_total ),
                DeviceInfo.getTotalRam( true, true ) ) );
        View action = deviceRamLayout.findViewById( R.id.action );
        action.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActDeviceInfo.RamInfo" );
            }
        } );
        // Hidden like the storage action, so its analytics click never fires while GONE.
        action.setVisibility( View.GONE );
    }

    private void initCpuInfo() {
        // The core count is read once and captured by the expand click, which builds exactly this
        // many per-core rows.
        final int cores = DeviceInfo.getCpuCoresNum();
        final View deviceCpuLayout = findViewById( R.id.deviceCpuLayout );
        TextView cpuManufacturer = (TextView)deviceCpuLayout.findViewById( R.id.modelName );
        cpuManufacturer.setText( DeviceInfo.getCpuManufacturer()[0] );
        if( TextUtils.isEmpty( DeviceInfo.getCpuManufacturer()[1] ) ) {
            deviceCpuLayout.findViewById( R.id.modelNum ).setVisibility( View.GONE );
        }
        else {
            TextView cpuModelNum = (TextView) deviceCpuLayout.findViewById( R.id.modelNum );
            cpuModelNum.setText( DeviceInfo.getCpuManufacturer()[1] );
        }

        TextView coreNumView = (TextView)deviceCpuLayout.findViewById( R.id.coresNum );
        coreNumView.setText( String.valueOf( cores ) );

        TextView clockRange = (TextView)deviceCpuLayout.findViewById( R.id.clockRange );
        // Both frequencies are divided by 1000 with integer division before the unit is added, so
        // a raw 1804800 is shown as 1804.
        clockRange.setText( String.format( "%1$s%2$s-%3$s%4$s",
                                           String.valueOf( DeviceInfo.getMinCpuFreq() / 1000 ),
                                           AppMain.getInstance().getResources().getString( R.string.unit_freq ),
                                           String.valueOf( DeviceInfo.getMaxCpuFreq() / 1000 ),
                                           AppMain.getInstance().getResources().getString( R.string.unit_freq ) ) );

        final TableLayout tableLayout = (TableLayout)deviceCpuLayout.findViewById( R.id.tableLayout );
        final ImageButton expandMark = (ImageButton)deviceCpuLayout.findViewById( R.id.expandMark );
        // Captured once at setup. Rows after this index are the optional detail rows, and the
        // update job recomputes the same index to find them.
        final int lastVisibleIndex = tableLayout.indexOfChild( findViewById( R.id.lastVisibleItem ) );
        expandMark.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                boolean expanded = PrefsManager.getInstance().getBoolean( "CpuInfoExpanded", false );
                if( expanded ) {
                    // Collapsing hides every row after lastVisibleIndex, including the per-core
                    // rows, but leaves them in the table.
                    for( int i = 0; i < tableLayout.getChildCount(); i++ ) {
                        if( i > lastVisibleIndex ) { // 默认只显示到 lastVisibleIndex 为止
                            tableLayout.getChildAt( i ).setVisibility( View.GONE );
                        }
                    }
                    expandMark.setImageDrawable( getResources().getDrawable( R.mipmap.ic_arrow_down ) );
                }
                else {
                    // Per-core rows are built only on the first expand, when the table still ends
                    // at lastVisibleIndex. Later expands only reveal the hidden rows.
                    if( tableLayout.getChildCount() == lastVisibleIndex + 1 ) { // 添加信息
                        for( int i = 0; i < cores; i++ ) {
                            final TableLayout.LayoutParams rowParam = new TableLayout.LayoutParams();
                            // Rows and their TextViews are created with the application object as
                            // their context, not the activity.
                            final TableRow row = new TableRow( AppMain.getInstance() );

                            final TextView coreText = new TextView( AppMain.getInstance() );
                            // The ids text1 and text2 are what DeviceInfoUpdateThread looks up
                            // inside each row to refresh the core label and frequency.
                            coreText.setId( R.id.text1 );

                            final TableRow.LayoutParams coreParams = new TableRow.LayoutParams();
                            coreParams.height = AppMain.getInstance().getResources().getDimensionPixelSize( R.dimen.card_default_row_height );
                            row.addView( coreText, coreParams );

                            final TextView freqText = new TextView( AppMain.getInstance() );
                            freqText.setId( R.id.text2 );
                            freqText.setGravity( Gravity.END );
                            final TableRow.LayoutParams freqParams = new TableRow.LayoutParams();
                            freqParams.height = AppMain.getInstance().getResources().getDimensionPixelSize( R.dimen.card_default_row_height );
                            row.addView( freqText, freqParams );

                            tableLayout.addView( row, rowParam );

                            coreText.setText( String.format( "%1$s%2$d", AppMain.getInstance().getResources().getString( R.string.device_cpu ), i ) );
                            coreText.setTextColor( AppMain.getInstance().getResources().getColor( R.color.text_primary ) );
                            // getCurrentCpuFreqs must return at least cores entries here, because
                            // index i runs up to cores - 1 with no length check. Zero is shown as
                            // the stopped text.
                            if( DeviceInfo.getCurrentCpuFreqs()[i] == 0 ) {
                                freqText.setText( AppMain.getInstance().getResources().getString( R.string.device_cpu_stopped ) );
                            }
                            else {
                                freqText.setText( String.format( "%1$d%2$s", DeviceInfo.getCurrentCpuFreqs()[i], AppMain.getInstance().getResources().getString( R.string.unit_freq ) ) );
                            }
                            freqText.setTextColor( AppMain.getInstance().getResources().getColor( R.color.text_secondary ) );
                        }
                    }
                    else { // 显示隐藏的项目
                        for( int i = 0; i < tableLayout.getChildCount(); i++ ) {
                            if( tableLayout.getChildAt( i ).getVisibility() != View.VISIBLE ) {
                                tableLayout.getChildAt( i ).setVisibility( View.VISIBLE );
                            }
                        }
                    }
                    // 调整箭头方向
                    expandMark.setImageDrawable( getResources().getDrawable( R.mipmap.ic_arrow_up ) );
                }
                // The flag is flipped after the views change. The update job reads it to decide
                // whether per-core rows need refreshing.
                PrefsManager.getInstance().setBoolean( "CpuInfoExpanded", expanded ? false : true );
            }
        } );
    }

    private void initGpuInfo() {
        final View deviceGpuLayout = findViewById( R.id.deviceGpuLayout );
        // A non-Adreno device gets the card hidden, but its fields are still filled below.
        if( !DeviceInfo.isAdrenoGpu() ) {
            deviceGpuLayout.setVisibility( View.GONE );
        }
        TextView manufacturer = (TextView)deviceGpuLayout.findViewById( R.id.manufacturer );
        // Vendor and model come from stored preferences with empty defaults, so a missing key
        // leaves the field blank.
        manufacturer.setText( PrefsManager.getInstance().getString( "GPUVendor", "" ) );
        TextView model = (TextView)deviceGpuLayout.findViewById( R.id.model );
        // Spaces are stripped from the model before " / " and the max clock are appended, so "ab
        // c" becomes "abc / " followed by the clock text.
        model.setText( String.format( "%1$s / %2$s", PrefsManager.getInstance().getString( "GPUModel", "" ).replace( " ", "" ), DeviceInfo.getGpuMaxClock() ) );
        TextView clockSpeed = (TextView)deviceGpuLayout.findViewById( R.id.clockSpeed );
        clockSpeed.setText( DeviceInfo.getGpuClock() );
    }

    private void initTemperature() {
        final View deviceTemperatureLayout = findViewById( R.id.deviceTemperatureLayout );
        final View cpuTempWidget = deviceTemperatureLayout.findViewById( R.id.cpuTempWidget );
        // A final array lets the anonymous layout listener store the computed sizes, since Java
        // lambdas and inner classes cannot assign captured locals.
        final float cpuTextSize[] = new float[2];
        final UICircleProgressBar progressBar = (UICircleProgressBar)cpuTempWidget.findViewById( R.id.progressBar );
        progressBar.setSecondaryBorderColor( getResources().getColor( R.color.color_base_text_orange ) );
        // The width is zero until layout, so sizing waits for the first global layout pass. The
        // listener removes itself at once, so it runs only once. The removal method was renamed in
        // Jelly Bean, hence the version branch.
        progressBar.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                    progressBar.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                }
                else {
                    progressBar.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                }

                // Sizes scale with the widget's width. A 400 px wide bar gets a 16 px border, 32.8
                // px primary text and a 34 px label.
                progressBar.setBorderWidth( (int)( progressBar.getWidth() * 0.04 ) );
                cpuTextSize[0] = progressBar.getWidth() * 0.082f;
                cpuTextSize[1] = progressBar.getWidth() * 0.085f;
                // Sets the initial CPU progress with the same times-100 scale the update job uses.
                // The string must parse as an int.
                int temp = Integer.parseInt( DeviceInfo.getTemperature( false, false ) );
                progressBar.setProgress( temp * 100 );
                TextView cpuText = (TextView)cpuTempWidget.findViewById( R.id.progressPrimaryTxt );
                TextView cpuTextSub = (TextView)cpuTempWidget.findViewById( R.id.progressSubTxt );
                cpuTextSub.setText( getResources().getString( R.string.device_cpu ) );

                android.text.TextPaint textPaint  = cpuText.getPaint();
                android.text.TextPaint subTextPaint = cpuTextSub.getPaint();
                // Sizes are set on the TextPaint directly, so they are raw pixels rather than the
                // sp units TextView.setTextSize(float) would use.
                textPaint.setTextSize( cpuTextSize[0] );
                subTextPaint.setTextSize( cpuTextSize[1] );

                cpuText.setTextColor( getResources().getColor( R.color.text_secondary ) );
                cpuTextSub.setTextColor(getResources().getColor(R.color.main_blue));
            }
        } );
        cpuTempWidget.findViewById( R.id.descLayout ).setVisibility( View.GONE );
        progressBar.setProgressChangeListener( new UICircleProgressBar.ProgressChangeListener() {
            @Override
            public void onProgressChanged( int progress ) {
                // The shown number is progress * 100 / max, rounded to no decimals. With progress
                // 4500 (45 × 100) it reads 45 only when max is 10000.
                float percent = (float)progress * 100 / progressBar.getMax();
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits( 0 );
                String progressTxt = numberFormat.format( percent ) + getResources().getString( R.string.unit_temperature_full );
                TextView primaryTxt = (TextView)cpuTempWidget.findViewById( R.id.progressPrimaryTxt );
                primaryTxt.setText( progressTxt );
            }
        } );
        cpuTempWidget.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActDeviceInfo.CPUTempProgress" );
            }
        } );

        final View batteryTempWidget = deviceTemperatureLayout.findViewById( R.id.batteryTempWidget );
        final float batteryTextSize[] = new float[2];
        // The battery widget repeats the CPU widget's setup, but this method never sets its
        // progress.
        final UICircleProgressBar progressBattery = (UICircleProgressBar)batteryTempWidget.findViewById( R.id.progressBar );
        progressBattery.setSecondaryBorderColor( getResources().getColor( R.color.color_base_text_orange ) );
        progressBattery.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                    progressBattery.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                }
                else {
                    progressBattery.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                }

                // Same proportions as the CPU widget: 4 % border, 8.2 % primary text and 8.5 %
                // label, all relative to width.
                progressBattery.setBorderWidth((int) (progressBattery.getWidth() * 0.04));
                batteryTextSize[0] = progressBattery.getWidth() * 0.082f;
                batteryTextSize[1] = progressBattery.getWidth() * 0.085f;
                TextView batteryText = (TextView)batteryTempWidget.findViewById( R.id.progressPrimaryTxt );
                TextView batteryTextSub = (TextView)batteryTempWidget.findViewById( R.id.progressSubTxt );
                batteryTextSub.setText( getResources().getString( R.string.device_battery ) );

                android.text.TextPaint textPaint  = batteryText.getPaint();
                android.text.TextPaint subTextPaint = batteryTextSub.getPaint();
                textPaint.setTextSize( batteryTextSize[0] );
                subTextPaint.setTextSize( batteryTextSize[1] );

                batteryText.setTextColor( getResources().getColor( R.color.text_secondary ) );
                batteryTextSub.setTextColor( getResources().getColor( R.color.main_blue ) );
            }
        } );
        batteryTempWidget.findViewById( R.id.descLayout ).setVisibility( View.GONE );
        progressBattery.setProgressChangeListener( new UICircleProgressBar.ProgressChangeListener() {
            @Override
            public void onProgressChanged( int progress ) {
                // Same formula as the CPU widget, so battery progress must use the same scale to
                // show the right number.
                float percent = (float)progress * 100 / progressBattery.getMax();
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits( 0 );
                String progressTxt = numberFormat.format( percent ) + getResources().getString( R.string.unit_temperature_full );
                TextView primaryTxt = (TextView)batteryTempWidget.findViewById( R.id.progressPrimaryTxt );
                primaryTxt.setText( progressTxt );
            }
        } );
        batteryTempWidget.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                AppMain.getInstance().getAnalytics().logEvent( "UI.Click.ActDeviceInfo.BatteryTempProgress" );
            }
        } );

        final ImageButton button = (ImageButton)deviceTemperatureLayout.findViewById( R.id.expandMark );
        // The zones are read once. This snapshot builds the rows, and the update job refreshes
        // their values later.
        final String[][] thermalZones = DeviceInfo.getThermalZones( true, true );
        // Hides the button's parent container rather than only the button.
        if( thermalZones.length < 1 ) { // 传感器数量小于1个时, 直接隐藏详情按钮
            ((ViewGroup)button.getParent()).setVisibility( View.GONE );
        }
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                boolean expanded = PrefsManager.getInstance().getBoolean( "TempDetailExpanded", false );
                LinearLayout table = (LinearLayout)deviceTemperatureLayout.findViewById( R.id.tempDetailLayout );
                // Collapsing only hides the table and keeps its rows, so a later expand skips
                // rebuilding.
                if( expanded ) {
                    table.setVisibility( View.GONE );
                    button.setImageDrawable( getResources().getDrawable( R.mipmap.ic_arrow_down ) );
                }
                else {
                    table.setVisibility( View.VISIBLE );
                    button.setImageDrawable( getResources().getDrawable( R.mipmap.ic_arrow_up ) );

                    // 填充温度详细信息
                    if( table.getChildCount() == 0 ) {
                        for( String[] info : thermalZones ) {
                            // Each row adds the description first and the value second. The update
                            // job depends on this order when it reads child 1 as the temperature.
                            LinearLayout zoneRow = new LinearLayout( ActDeviceInfo.this );
                            LinearLayout.LayoutParams zoneRowParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );

                            TextView temperatureTxt  = new TextView( ActDeviceInfo.this );
                            TextView descTxt         = new TextView( ActDeviceInfo.this );

                            LinearLayout.LayoutParams descTxtParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                            descTxt.setText( info[ 0 ] );
                            descTxt.setTextColor( getResources().getColor( R.color.text_primary ) );
                            LinearLayout.LayoutParams temperatureParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
                            temperatureTxt.setGravity( Gravity.END );
                            temperatureTxt.setText( info[ 1 ] );
                            temperatureTxt.setTextColor( getResources().getColor( R.color.text_secondary ) );

                            zoneRow.addView( descTxt, descTxtParams );
                            zoneRow.addView( temperatureTxt, temperatureParams );

                            table.addView( zoneRow, zoneRowParams );
                        }
                    }
                }
                // The flag is flipped after the views change. The update job uses it to decide
                // whether to write the zone values.
                PrefsManager.getInstance().setBoolean( "TempDetailExpanded", expanded ? false : true );
            }
        } );
    }

    /********************************************************************************
     * 重载函数
     ********************************************************************************/
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The layout must be set before applyLanguage and initViews look up views.
        setContentView( R.layout.act_device_info );

        intentFilter = new IntentFilter();
        // The filter is built once and reused in each onResume to register a new battery receiver.
        intentFilter.addAction( Intent.ACTION_BATTERY_CHANGED );

        applyLanguage();

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Resets the shared flags so the next instance starts collapsed. Otherwise a new CPU card,
        // which has no per-core rows yet, would read as expanded, and its first click would
        // collapse instead of building the rows.
        PrefsManager.getInstance().setBoolean( "CpuInfoExpanded", false );
        PrefsManager.getInstance().setBoolean( "OtherFeaturesExpanded", false );
        PrefsManager.getInstance().setBoolean( "TempDetailExpanded", false );

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Balances the registration made in onResume, then drops the reference.
        unregisterReceiver( batteryReceiver );
        batteryReceiver = null;

        if( updateThread != null ) { // 数据更新线程
            // interrupt wakes the worker from its sleep, and requestStop ends its loop. join then
            // blocks until the thread exits, so once join returns normally the thread posts no
            // more jobs.
            updateThread.interrupt();
            updateThread.requestStop();
            try {
                updateThread.join();
            } catch( InterruptedException e ) {
                e.printStackTrace();
            }
            updateThread = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state immediately and then every later change.
        batteryReceiver = DeviceInfo.createBatteryReceiver( handler, this );
        registerReceiver( batteryReceiver, intentFilter );

        // onPause always sets this to null, so a fresh thread is normally built here before
        // start().
        if( updateThread == null ) { // 数据更新线程
            updateThread = new DeviceInfoUpdateThread( "ActDeviceInfo_DeviceInfoUpdateThd" );
        }
        updateThread.start();
    }
}
