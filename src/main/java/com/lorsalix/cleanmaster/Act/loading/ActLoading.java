/*
 * Shows a splash screen for one second while a background thread gathers device information.
 * Meanwhile a short-lived GL surface stores the GPU renderer and vendor strings in preferences.
 * When the timer ends, the screen opens the guide on first run or the main screen otherwise, then
 * optionally a further screen named by the StartActivity extra, and closes itself. Key-up events
 * are consumed here, and onDestroy cancels the timer and waits for the loading thread.
 */
package com.lorsalix.cleanmaster.Act.loading;

import android.content.Intent;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsalix.cleanmaster.Act.ActAppUninstall;
import com.lorsalix.cleanmaster.Act.ActDeviceInfo;
import com.lorsalix.cleanmaster.Act.ActMain;
import com.lorsalix.cleanmaster.Act.ActMoreFunction;
import com.lorsalix.cleanmaster.Act.junkClean.ActJunkClean;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AsyncExecutor;
import com.lorsalix.cleanmaster.LanguageAwareActivity;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfo;
import com.lorsalix.cleanmaster.common.thread.PriorityThread;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import gc.nu.rw;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ActLoading extends LanguageAwareActivity
{
    private RelativeLayout rootLayout;
    private GLSurfaceView glSurfaceView;

    /**
     * Written on the GL rendering thread in onSurfaceCreated and read on the UI thread in the
     * runnable it posts.
     */
    private String gpuModel;
    private String gpuVendor;


    /**
     * After normal dispatch, any message whose obj is an AsyncExecutor.Job has that job run on
     * this handler's thread; other messages get only the default handling.
     */
    private static class MessageHandler extends Handler
    {
        @Override
        public void dispatchMessage( Message msg )
        {
            super.dispatchMessage( msg );
            if( msg.obj != null && AsyncExecutor.Job.class.isInstance( msg.obj ) )
            {
                AsyncExecutor.Job job = (AsyncExecutor.Job) msg.obj;
                job.call();
            }
        }

    }

    private MessageHandler handler = new MessageHandler();


    /**
     * Started in onCreate and joined in onDestroy; set to null only after a join that completes.
     */
    private PriorityThread loadingThread;

    private CountDownTimer timer;


    /**
     * Turns the website label into vertical text once its size is known.
     */
    private void applyLanguage()
    {
        final TextView website = (TextView) findViewById( R.id.website );
        website.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @SuppressWarnings( "deprecation" )     //   屏蔽getViewTreeObserver().removeGlobalOnLayoutListener()的SDK替换问题
            @Override
            public void onGlobalLayout()
            {
                /*- 去除控件大小变化监听器 -*/
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    website.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    website.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // 将文字旋转为竖排
                final int w = website.getWidth();
                final int h = website.getHeight();
                // Rotation pivots on the view's center, so shifting both axes by (w - h) / 2 lines
                // the rotated box's top up with the original top and its right edge with the
                // original right edge, e.g. a 200x40 label shifts 80 px each way.
                website.setTranslationX( ( w - h ) / 2.0f );
                website.setTranslationY( ( w - h ) / 2.0f );

                website.setRotation( 90 );
            }
        } );
    }

    /**
     * The GLSurfaceView is attached only long enough to create a GL context; after reading the
     * strings the renderer posts back to the UI thread to detach it.
     */
    private void initGlView()
    {
        rootLayout = (RelativeLayout) findViewById( R.id.rootLayout );
        try
        {
            glSurfaceView = new GLSurfaceView( this );
            glSurfaceView.setRenderer( new GLSurfaceView.Renderer()
            {
                @Override
                public void onSurfaceCreated( GL10 gl, EGLConfig config )
                {
                    gpuModel = gl.glGetString( GL10.GL_RENDERER );
                    gpuVendor = gl.glGetString( GL10.GL_VENDOR );

                    // Views may only be removed on the UI thread, so the GL thread hands off the
                    // removal and the preference writes here.
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            rootLayout.removeView( glSurfaceView );
                            PrefsManager.getInstance().setString( "GPUModel", gpuModel );
                            PrefsManager.getInstance().setString( "GPUVendor", gpuVendor );
                        }
                    } );
                }

                @Override
                public void onSurfaceChanged( GL10 gl, int width, int height )
                {

                }

                @Override
                public void onDrawFrame( GL10 gl )
                {

                }
            } );

            rootLayout.addView( glSurfaceView );
        }
        catch( Exception e )
        {
            Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString( e ) );
        }
    }


    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called, so the default back handling does not run.
        rw.reflectC( this, 6 );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        rw.rj( this );

        setContentView(R.layout.act_loading);

        applyLanguage();
        initGlView();

        // Read once and captured by the timer callback; it is null when the extra is absent, and
        // then no further screen is opened.
        final String startActivityName = getIntent().getStringExtra( "StartActivity" );

        loadingThread = new PriorityThread( "ActLoadingThd" )
        {
            @Override
            public void run()
            {
                // Return values are discarded here except the final screen resolution, which is
                // logged below.
                DeviceInfo.getScreenResolution( ActLoading.this ); //获取屏幕分辨率
                DeviceInfo.getScreenSize( ActLoading.this ); //获取屏幕大小
                DeviceInfo.getCameraMegaPixels( Camera.CameraInfo.CAMERA_FACING_BACK ); //获取后置摄像头分辨率
                DeviceInfo.getCameraMegaPixels( Camera.CameraInfo.CAMERA_FACING_FRONT ); //获取前置摄像头分辨率

                DeviceInfo.getStatusBarHeight(ActLoading.this); //获取状态栏高度
                DeviceInfo.getNavigationBarHeight(ActLoading.this); //获取虚拟按键高度
                DeviceInfo.getGpuMaxClock(); //获取GPU频率
                DeviceInfo.getBatteryCapacity(false); //获取电池容量

                DeviceInfo.getMaxCpuFreq(); //获取CPU最大频率
                DeviceInfo.getMinCpuFreq(); //获取CPU最小频率
                DeviceInfo.getCpuCoresNum(); //获取CPU核心数
                DeviceInfo.getCpuManufacturer(); //获取CPU厂商
                DeviceInfo.getTotalRam(false, false); //获取RAM
                DeviceInfo.detectSensors( ActLoading.this );

                int[] res = DeviceInfo.getScreenResolution( ActLoading.this );
                // Elements 0 and 1 are joined as AxB in the event name, e.g. 1080x1920.
                AppMain.getInstance().getAnalytics().logEvent( "Device.Join.Screen.Resolution." + String.valueOf( res[ 0 ] ) + "x" + String.valueOf( res[ 1 ] ) );
            }
        };
        loadingThread.start();

        // A 1000 ms span with a 1000 ms interval, so onTick has nothing to do and onFinish fires
        // after about one second.
        timer = new CountDownTimer( 1000, 1000 )
        {
            @Override
            public void onTick( long millisUntilFinished )
            {
            }

            @Override
            public void onFinish()
            {
                // Defaults to true when FirstRunApp was never stored, so a fresh install goes to
                // the guide, whose enter button stores false.
                if( PrefsManager.getInstance().getBoolean( "FirstRunApp", true ) )
                {
                    Intent guideIntent = new Intent( ActLoading.this, ActGuidePager.class );
                    startActivity( guideIntent );
                }
                else
                {
                    Intent mainIntent = new Intent( ActLoading.this, ActMain.class );
                    startActivity( mainIntent );
                }

                // The requested screen starts after the guide or main screen, so it opens on top
                // of it; compareTo == 0 is an exact, case-sensitive match, and unmatched names
                // start nothing extra.
                if( startActivityName != null )
                {
                    if( startActivityName.compareTo( "ActClean" ) == 0 )
                    {
                        Intent cleanIntent = new Intent( ActLoading.this, ActJunkClean.class );
                        startActivity( cleanIntent );
                    }
                    else if( startActivityName.compareTo( "ActUninstall" ) == 0 )
                    {
                        Intent uninstallIntent = new Intent( ActLoading.this, ActAppUninstall.class );
                        startActivity( uninstallIntent );
                    }
                    else if( startActivityName.compareTo( "ActDeviceInfo" ) == 0 )
                    {
                        Intent deviceInfoIntent = new Intent( ActLoading.this, ActDeviceInfo.class );
                        startActivity( deviceInfoIntent );
                    }
                    else if( startActivityName.compareTo( "ActMoreFunction" ) == 0 )
                    {
                        Intent moreFunctionIntent = new Intent( ActLoading.this, ActMoreFunction.class );
                        startActivity( moreFunctionIntent );
                    }
                }

                // Finishing removes the splash from the back stack, so back from the next screen
                // does not return here.
                finish();
            }
        };

        timer.start();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A screen destroyed within the second routes nothing
        timer.cancel();

        // join blocks the UI thread until the device probing finishes; an interrupt is logged and
        // leaves the field set.
        if( loadingThread != null )
        {
            try
            {
                loadingThread.join();
                loadingThread = null;
            }
            catch( InterruptedException e )
            {
                Log.e( "CleanMaster.Exception", CommonUtils.stackTraceToString( e ) );
            }
        }
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        // Returning true marks every key-up as handled, so the default key-up handling never runs.
        return true;
    }

}
