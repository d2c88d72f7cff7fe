/*
 * Gathers hardware and system facts for device-information screens: camera resolution, battery
 * capacity and live battery state, screen metrics, storage, RAM, CPU and GPU clocks, CPU vendor
 * text and thermal readings. Many getters read a value once, from a system API, a proc or sysfs
 * file, or a hidden framework class through reflection, and then store it in PrefsManager under a
 * fixed key. On a later call, a stored zero, negative or empty value counts as not yet read and
 * triggers a fresh read. BatteryReceiver is the only stateful part. It turns battery-changed
 * broadcasts into display text and sends an AsyncExecutor.Job through a Handler, and when that Job
 * runs it fills the battery views of ActDeviceInfo. Most failures are logged and replaced by a
 * fixed default value instead of being thrown.
 */
package com.lorsalix.cleanmaster.UIPresent;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.cleanmaster.Act.ActDeviceInfo;
import com.lorsalix.cleanmaster.AppMain;
import com.lorsalix.cleanmaster.AsyncExecutor;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICircleProgressBar;
import com.lorsalix.cleanmaster.util.CommonUtils;
import com.lorsalix.ucc.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds only static helpers and one nested receiver, with no instance fields; any state shared
 * between calls lives in PrefsManager keys.
 */
public class DeviceInfo
{
    /**
     * 方法说明：获取系统可拍摄最大像素
     *
     * @param facing        前置或后置摄像头
     *                      1.Camera.CameraInfo.CAMERA_FACING_FRONT
     *                        参数用于打开前置摄像头
     *                      2.Camera.CameraInfo.CAMERA_FACING_BACK
     *                        参数用于打开后置摄像头
     *
     * @return              摄像头最大像素（百万像素）
     */
    public static float getCameraMegaPixels(final int facing)
    {
        // The early exits inside the try return this 0 without caching it; only a finished probe
        // or a caught exception (which sets -1) reaches the cache write at the end.
        float megaPixels = 0;

        // A cached value is reused only when it is positive, so a stored -1 from a failed probe,
        // or the -1 default for a missing key, sends the call back to the camera. A facing value
        // other than the two constants skips both caches, probes that camera id if it passes the
        // checks, and stores nothing.
        if ( facing == Camera.CameraInfo.CAMERA_FACING_BACK && PrefsManager.getInstance().getFloat("RearMegaPixels", -1) > 0 ) {
            megaPixels = PrefsManager.getInstance().getFloat("RearMegaPixels", -1);
        } else if ( facing == Camera.CameraInfo.CAMERA_FACING_FRONT && PrefsManager.getInstance().getFloat("FrontMegaPixels", -1) > 0 ) {
            megaPixels = PrefsManager.getInstance().getFloat("FrontMegaPixels", -1);
        } else {
            Camera camera = null;
            try {
                // Get camera count
                int cameraCount = 0;
                cameraCount = Camera.getNumberOfCameras();

                // No camera available
                if ( cameraCount <= 0 )
                    return megaPixels;

                // No front camera available
                if ( cameraCount == 1 && facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
                    return megaPixels;

                // Camera id out of range
                if ( facing > cameraCount )
                    return megaPixels;

                // The facing constant (BACK is 0, FRONT is 1) is passed directly as the camera id.
                camera=Camera.open(facing);
                if ( camera == null)
                    return megaPixels;

                Camera.Parameters params = camera.getParameters();
                List<Camera.Size> pictureSize = params.getSupportedPictureSizes();
                // Keeps the size with the largest pixel count; a tie keeps the earlier entry
                // because only a strictly larger area replaces it, and an empty list leaves max at
                // -1.
                long maxSize = -1;
                float max=-1;
                for (int j = 0; j < pictureSize.size(); j++)
                {
                    int w = pictureSize.get(j).width;
                    int h = pictureSize.get(j).height;
                    long s = w * h;
                    if(s > maxSize)
                    {
                        // For example, a 4000x3000 size has 12,000,000 pixels and gives 12,000,000
                        // / 1,024,000 = 11.71875.
                        max = s / 1024000f;
                        maxSize = s;
                    }
                }

                // The camera is released here, before the formatting and parsing steps, so it is
                // already freed if those steps throw.
                camera.release();

                // Rounds to one decimal through the formatter and parses the text back, so
                // 11.71875 becomes "11.7" and then 11.7f; Float.parseFloat accepts only '.' as
                // separator, so other formatter output throws into the catch.
                DecimalFormat df = AsyncExecutor.createDecimalFormat(1);
                megaPixels = Float.parseFloat( df.format(max) );
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                // Any failure gives -1, including Camera.open throwing a RuntimeException when
                // another client holds the camera. That -1 is stored, but the positive-only check
                // above makes the next call probe again.
                megaPixels = -1;
                // Releasing a camera the try already released does nothing.
                if ( camera != null )
                    camera.release();
            }

            // Stores the probe result, or -1 after a failure, under the key for that facing.
            if ( facing == Camera.CameraInfo.CAMERA_FACING_BACK ) {
                PrefsManager.getInstance().setFloat("RearMegaPixels", megaPixels);
            } else if ( facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                PrefsManager.getInstance().setFloat("FrontMegaPixels", megaPixels);
            }
        }


        return megaPixels;
    }

    /**
     * 方法说明：获取系统版本号
     *
     * @return              系统版本号
     */
    public static String getAndroidVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    // Get a detailed size info
    public static String formatFileSize(long size)
    {
        // Rounds the number from CommonUtils.formatSize up to a whole number and appends
        // CommonUtils.sizeUnit. For example, "1.2" with unit "GB" gives "2GB". Float.parseFloat
        // needs formatSize(size, false) to return a bare number with a '.' separator, or
        // NumberFormatException reaches the caller.
        return String.format("%1$d%2$s", (int)Math.ceil(Float.parseFloat(CommonUtils.formatSize(size, false))), CommonUtils.sizeUnit(size));
    }

    /**
     * 方法说明：获取系统总电量
     *
     * @return              系统总电量
     */
    public static String getBatteryCapacity(boolean withUnit)
    {
        // This default is returned only when nothing is cached and the reflection below fails; on
        // that path it carries no unit, whatever withUnit says.
        String capacity = "2300";
        // Holds the mAh value from an earlier successful read; 0 means it has not been read yet.
        int cachedCapacity = PrefsManager.getInstance().getInt("BatteryFullCapacityMAh", 0);

        if ( cachedCapacity != 0 )
        {
            capacity = withUnit ? cachedCapacity + AppMain.getInstance().getResources().getString(R.string.unit_mAh) : String.valueOf(cachedCapacity);
        }
        else
        {
            Object powerProfile = null;
            try {
                // PowerProfile is a hidden framework class, reached by reflection and built with
                // the application context from AppMain. If construction fails, powerProfile stays
                // null, and invoking the instance method on null below throws into the second
                // catch.
                powerProfile = Class.forName("com.android.internal.os.PowerProfile")
                        .getConstructor(Context.class).newInstance(AppMain.getInstance());
            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
            try {
                // The Double returned by getAveragePower is unboxed by the cast, so a null result
                // would also throw into the catch.
                double batteryCapacity = (Double) Class
                        .forName("com.android.internal.os.PowerProfile")
                        .getMethod("getAveragePower", java.lang.String.class)
                        .invoke(powerProfile, "battery.capacity");

                DecimalFormat df = AsyncExecutor.createDecimalFormat(0);
                // Formats with no decimals and then removes any '.' in the text, so 3000.0 gives
                // "3000", followed by the unit string when withUnit is true.
                capacity = withUnit ?
                        df.format(batteryCapacity).replace(".", "") + AppMain.getInstance().getResources().getString(R.string.unit_mAh) : df.format(batteryCapacity).replace(".", "");

                // The cached int is parsed from the formatted text without removing the '.', so
                // text containing a '.' throws here. capacity is already set, so the method still
                // returns it, but nothing is cached and the next call reads PowerProfile again.
                PrefsManager.getInstance().setInt("BatteryFullCapacityMAh", Integer.parseInt(df.format(batteryCapacity)));

            } catch (Exception e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        }


        return capacity;
    }

    // Check if a package is installed
    public static boolean isPackageInstalled(Context context, String pkgName)
    {
        boolean installed = false;

        // Compares every installed package name with pkgName, ignoring case, and stops at the
        // first match; a null pkgName never matches, so the result is false.
        final List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
        for (int i=0; i<packageInfoList.size(); i++)
            if (packageInfoList.get(i).packageName.equalsIgnoreCase(pkgName))
            {
                installed = true;
                break;
            }

        return installed;
    }

    // Get information from Build
    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }
    public static String getModel() {
        return android.os.Build.MODEL;
    }

    // Get information from File
    public static boolean fileExists(String path) {
        File file = new File(path);
        return  file.exists();
    }

    // Check if a sensor type was recorded by detectSensors
    public static boolean hasSensor(final int sensorType)
    {
        // Returns false for every type until detectSensors has run, and flags are only ever set to
        // true, so a recorded type stays true.
        return PrefsManager.getInstance().getBoolean("DeviceSensorType" + sensorType, false);
    }

    // Record every sensor type available on the device
    public static void detectSensors(Context context)
    {
        // Each sensor's type becomes its own key; for example, type 1 is stored as
        // "DeviceSensorType1", and several sensors of the same type write the same key.
        List<Sensor> sensorList = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).getSensorList(Sensor.TYPE_ALL);
        // A partial wake lock tagged with the caller's class name is acquired before the
        // preference writes and released after the loop.
        PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getClass().getName());
        wakeLock.acquire();
        for (Sensor sensor : sensorList) {
            PrefsManager.getInstance().setBoolean("DeviceSensorType" + sensor.getType(), true);
        }
        wakeLock.release();
    }

    /**
     * Looks up the framework dimen "status_bar_height" by name and caches its pixel size. Because
     * 0 means unread, a missing resource stores 0 and every later call looks it up again.
     */
    public static int getStatusBarHeight(Context context)
    {
        int statusHeight = PrefsManager.getInstance().getInt("StatusBarHeight", 0);

        if ( statusHeight == 0 ) {
            int resourceId = context.getResources().getIdentifier("status_bar_height","dimen", "android");
            if (resourceId > 0) {
                statusHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
            PrefsManager.getInstance().setInt("StatusBarHeight", statusHeight);
        }

        return statusHeight;
    }

    public static int getNavigationBarHeight(Context context)
    {
        // The navigation bar height is cached the same way. It follows the same
        // 0-means-unread rule as the status bar height.
        int navigationBarHeight = PrefsManager.getInstance().getInt("NavigationBarHeight", 0);

        if ( navigationBarHeight == 0 ) {
            // getIdentifier returns 0 when the framework has no such dimen, so the height stays 0
            // and is stored as 0.
            int resourceId = context.getResources().getIdentifier("navigation_bar_height","dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
            PrefsManager.getInstance().setInt("NavigationBarHeight", navigationBarHeight);
        }

        return navigationBarHeight;
    }

    // Try to get the resolution of screen
    public static int[] getScreenResolution(final Activity activity)
    {
        // The cache is used only when both the width and the height are non-zero.
        int screenWidth = 0;
        int screenHeight = 0;
        // Width and height are stored together from one measurement, so both cached values always
        // come from the same branch below.
        int cachedWidth = PrefsManager.getInstance().getInt("ScreenWidth", 0);
        int cachedHeight = PrefsManager.getInstance().getInt("ScreenHeight", 0);

        if ( cachedWidth != 0 && cachedHeight != 0 )
        {
            screenWidth = cachedWidth;
            screenHeight = cachedHeight;
        }
        else
        {
            Display display = activity.getWindowManager().getDefaultDisplay();

            // From API 17, getRealMetrics reports the full display size, including the areas taken
            // by system bars.
            if (Build.VERSION.SDK_INT >= 17)
            {
                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                display.getRealMetrics(realDisplayMetrics);

                screenWidth = realDisplayMetrics.widthPixels;
                screenHeight = realDisplayMetrics.heightPixels;
            }
            else
            {
                // On API 14 to 16, the getRawWidth and getRawHeight methods are looked up by
                // reflection. If either lookup or call fails, the catch falls back to getWidth and
                // getHeight without adding any bar heights.
                if (Build.VERSION.SDK_INT >= 14)
                {
                    try
                    {
                        Method mActualHeight;
                        mActualHeight = Display.class.getMethod("getRawHeight");
                        Method mActualWidth;
                        mActualWidth = Display.class.getMethod("getRawWidth");
                        // display size in pixels
                        screenWidth = (Integer) mActualWidth.invoke(display);
                        screenHeight = (Integer) mActualHeight.invoke(display);
                    }
                    catch (Exception e)
                    {
                        screenWidth = display.getWidth();
                        screenHeight = display.getHeight();
                        Log.e("CleanMaster.Workflow", "Couldn't use reflection to get the real display metrics.");
                    }
                }
                else
                {
                    screenWidth = display.getWidth();
                    // Below API 14, the bar heights from the two helpers above are added to the
                    // display height. For example, a height of 762 plus a 38-pixel status bar and
                    // a 0-pixel navigation bar gives 800. Both helpers also cache their own
                    // values.
                    screenHeight = display.getHeight() + getStatusBarHeight(activity) + getNavigationBarHeight(activity);
                }
            }

            // Stored even when a branch produced 0; in that case the cache check above fails and
            // the next call measures again.
            PrefsManager.getInstance().setInt("ScreenWidth", screenWidth);
            PrefsManager.getInstance().setInt("ScreenHeight", screenHeight);
        }

        // Index 0 is the width and index 1 the height, in pixels as first measured; later calls
        // return the same cached pair, even after a rotation.
        int[] result = new int[2];
        result[0] = screenWidth;
        result[1] = screenHeight;

        return result;
    }


    // Try to get the diagonal screen size
    public static float getScreenSize(final Activity activity)
    {
        // 0 means not yet computed; the diagonal in inches, rounded to one decimal, is cached.
        float screenSize = PrefsManager.getInstance().getFloat("ScreenSize", 0);

        if ( screenSize == 0 )
        {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // getScreenResolution is called twice. When the first call stores nonzero values, the
            // second call reads them from the cache.
            float screenWidth = getScreenResolution(activity)[0];
            float screenHeight = getScreenResolution(activity)[1];
            // Each axis is converted from pixels to inches with its own dpi. For example,
            // 1080x1920 at 401 dpi on both axes gives 2.69 and 4.79 inches, a diagonal of
            // sqrt(2.69² + 4.79²) ≈ 5.49, which is rounded to 5.5 below.
            float widthInches = screenWidth / dm.xdpi;
            float heightInches = screenHeight / dm.ydpi;
            screenSize = (float)Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
            DecimalFormat df = AsyncExecutor.createDecimalFormat(1);

            // Parsing the one-decimal text back to float rounds the cached value; this needs a '.'
            // separator, or Float.parseFloat throws to the caller.
            screenSize = Float.parseFloat(df.format(screenSize));
            PrefsManager.getInstance().setFloat("ScreenSize", screenSize);
        }

        return screenSize;
    }

    public static BatteryReceiver createBatteryReceiver(Handler handler, Context context) {
        return new BatteryReceiver(handler, context);
    }
    /**
     * Keeps the Handler and Context passed in at construction. onReceive uses the broadcast's own
     * context to load strings, but the Job uses the stored context to find the activity views.
     */
    public static class BatteryReceiver extends BroadcastReceiver
    {
        private Handler handler = null;
        private Context context = null;

        public BatteryReceiver(Handler h, Context context ) {
            handler = h;
            this.context = context;
        }
        /**
         * Wraps the job as the obj of a pooled Message with the default what of 0. The Handler's
         * message handling decides whether the Job's call runs and on which thread.
         */
        private void postUpdate(final AsyncExecutor.Job job) {
            Message message = Message.obtain();
            message.obj = job;
            handler.sendMessage(message);
        }
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only ACTION_BATTERY_CHANGED is handled; any other action makes the call do nothing.
            if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
            {
                // A missing extra defaults to 0 or false. Status 0 and health 0 match none of the
                // cases below, so they leave the text empty, while plugged 0 falls into the
                // uncharged default.
                final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                final int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                final boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                final int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                final int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                final int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0); // 单位: 0.1摄氏度
                final String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);


                // Each text is copied into a final local after its switch, so the anonymous Job
                // can capture it.
                String statusText = "";
                switch(status)
                {
                    case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        statusText = context.getString(R.string.device_battery_battery_status_unknown);
                        break;
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                        statusText = context.getString(R.string.device_battery_battery_status_charging);
                        break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        statusText = context.getString(R.string.device_battery_battery_status_discharging);
                        break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                        statusText = context.getString(R.string.device_battery_battery_status_no_charging);
                        break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                        statusText = context.getString(R.string.device_battery_battery_status_full);
                        break;
                }

                final String batteryStatus = statusText;
                String healthText = "";
                // Health values not listed here, such as BATTERY_HEALTH_COLD, leave healthText
                // empty.
                switch(health)
                {
                    case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                        healthText = context.getString(R.string.device_battery_health_status_unknown);
                        break;
                    case BatteryManager.BATTERY_HEALTH_GOOD:
                        healthText = context.getString(R.string.device_battery_health_status_good);
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                        healthText = context.getString(R.string.device_battery_health_status_overheat);
                        break;
                    case BatteryManager.BATTERY_HEALTH_DEAD:
                        healthText = context.getString(R.string.device_battery_health_status_dead);
                        break;
                    case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                        healthText = context.getString(R.string.device_battery_health_status_over_voltage);
                        break;
                    case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                        healthText = context.getString(R.string.device_battery_health_status_unspecified);
                        break;
                }
                final String healthStatus = healthText;

                String pluggedText = "";
                // Only AC and USB get their own text; any other plugged value, including 0 for
                // unplugged and wireless charging, shows the uncharged text.
                switch (plugged) {
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        pluggedText = context.getString(R.string.device_battery_charging_status_ac);
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        pluggedText = context.getString(R.string.device_battery_charging_status_usb);
                        break;
                    default:
                        pluggedText = context.getString(R.string.device_battery_charging_status_uncharge);
                        break;
                }
                final String chargingStatus = pluggedText;

                // The Job only captures values here; the views are read and changed only when the
                // Job's call runs.
                postUpdate(new AsyncExecutor.Job() {
                    @Override
                    public void call() {
                        // Checks the context stored at construction, not the broadcast context.
                        // The update happens only when the receiver was created with an
                        // ActDeviceInfo; for any other context, the Job does nothing.
                        if(BatteryReceiver.this.context instanceof ActDeviceInfo) {
                            ActDeviceInfo activity = ((ActDeviceInfo)BatteryReceiver.this.context);
                            DecimalFormat df = AsyncExecutor.createDecimalFormat(1);
                            View deviceBatteryLayout = activity.findViewById(R.id.deviceBatteryLayout);
                            ((TextView)deviceBatteryLayout.findViewById(R.id.healthStatus)).setText(healthStatus);
                            // Current charge is the total capacity times level read as a
                            // percentage. For example, 3000 mAh at level 57 gives 1710.0, shown as
                            // "1710mAh/57%". getBatteryCapacity(false) may return the cached
                            // value, a fresh PowerProfile reading or the "2300" default.
                            float result = Integer.parseInt( DeviceInfo.getBatteryCapacity(false) )* level / 100f;
                            // The value is formatted with no decimals and any '.' is removed
                            // before Integer.parseInt, so the text parses as a whole number.
                            int currentCapacity = Integer.parseInt(AsyncExecutor.createDecimalFormat(0).format(result).replace(".", ""));
                            ((TextView)deviceBatteryLayout.findViewById(R.id.currentCapacity)).setText(currentCapacity + "mAh/" + level + "%");
                            ((TextView)deviceBatteryLayout.findViewById(R.id.totalCapacity)).setText(DeviceInfo.getBatteryCapacity(true));
                            ((TextView)deviceBatteryLayout.findViewById(R.id.voltage)).setText(df.format(voltage/ 1000f) + "V");
                            ((TextView)deviceBatteryLayout.findViewById(R.id.temperature)).setText(temperature/10 + "°C");
                            ((TextView)deviceBatteryLayout.findViewById(R.id.batteryStatus)).setText(batteryStatus);
                            ((TextView)deviceBatteryLayout.findViewById(R.id.chargingStatus)).setText(chargingStatus);
                            ((TextView)deviceBatteryLayout.findViewById(R.id.technology)).setText(technology);

                            // The progress bar sits two levels down: the temperature layout holds
                            // batteryTempWidget, which holds progressBar.
                            View deviceBatteryTempLayout = activity.findViewById(R.id.deviceTemperatureLayout);
                            UICircleProgressBar circleProgressbar = (UICircleProgressBar)deviceBatteryTempLayout.findViewById(R.id.batteryTempWidget).findViewById(R.id.progressBar);
                            // Temperature arrives in tenths of a degree. Integer division cuts it
                            // to whole degrees before scaling, so 315 becomes 31 and the progress
                            // is set to 3100.
                            circleProgressbar.setProgress(temperature/10*100);
                        }

                    }
                });
            }
        }

    }


    // Get Storage related information
    public static long[] getStorageSizes()
    {
        // Stays {0, 0} when external storage is not mounted, so callers see zero total and zero
        // available bytes.
        long[] sizes = new long[2];

        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            File sdcardDir = Environment.getExternalStorageDirectory();//得到sdcard目录
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize, blockCount, availCount;
            // The long getters exist from API 18. On older releases, the int results are stored in
            // long variables, so the products below are computed in long; for example, 4096 ×
            // 3,000,000 = 12,288,000,000 bytes is beyond the int range.
            if (Build.VERSION.SDK_INT >= 18)
            {
                blockSize = sf.getBlockSizeLong();
                blockCount = sf.getBlockCountLong();
                availCount = sf.getAvailableBlocksLong();
            }
            else
            {
                blockSize = sf.getBlockSize();
                blockCount = sf.getBlockCount();
                availCount = sf.getAvailableBlocks();
            }

            sizes[0] = blockSize * blockCount; // Total size
            sizes[1] = blockSize * availCount; // Available size
        }

        return sizes;
    }
    public static String getTotalStorage(boolean readable, boolean unit)
    {
        // Each call reads StatFs again through getStorageSizes. readable formats the byte count
        // with CommonUtils.formatSize, while the other path returns the raw byte count as decimal
        // text.
        return readable ? CommonUtils.formatSize(getStorageSizes()[0], unit) : String.valueOf(getStorageSizes()[0]);
    }
    public static String getAvailableStorage(boolean readable, boolean unit)
    {
        return readable ? CommonUtils.formatSize(getStorageSizes()[1], unit) : String.valueOf(getStorageSizes()[1]);
    }
    public static String getUsedStorage(boolean readable, boolean unit)
    {
        // Total and available come from two separate StatFs reads, so they may belong to slightly
        // different moments.
        long used = getStorageSizes()[0] - getStorageSizes()[1];
        return readable ? CommonUtils.formatSize(used, unit) : String.valueOf(used);
    }
    public static String getStorageUsagePercent(boolean isUsed, int decimal, boolean hasPercent)
    {
        // The default-locale number format allows at most decimal fraction digits; for example,
        // decimal 1 turns 74.56 into "74.6".
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(decimal);
        float percentage;
        if( isUsed ) {
            // Free percent is available × 100 / total, and used percent is 100 minus that. For
            // example, a 32,000,000,000-byte total with 8,000,000,000 bytes available gives 25
            // free and 75 used. When storage is unmounted, both values are 0, and 0 × 100 / 0 in
            // float is NaN, which NumberFormat prints as its NaN symbol.
            percentage = (100f - Float.parseFloat(getAvailableStorage(false, false)) * 100f / Float.parseFloat(getTotalStorage(false, false)));
        } else {
            percentage = ( Float.parseFloat(getAvailableStorage(false, false)) * 100f / Float.parseFloat(getTotalStorage(false, false)));
        }
        return hasPercent ? numberFormat.format(percentage) + "%" : numberFormat.format(percentage);
    }


    // Get Ram related information
    public static String getTotalRam(boolean readable, boolean unit)
    {
        // Cached in kB exactly as /proc/meminfo reports it; 0 means unread, and the byte
        // conversion happens only at return.
        long totalRam = PrefsManager.getInstance().getLong("TotalRam", 0);

        if ( totalRam == 0 )
        {
            // /proc/meminfo entries follow this format:
            // MemTotal:         362096 kB
            String firstLine = null;

            BufferedReader reader = null;
            try
            {
                // Only the first line is read, and it is expected to be the MemTotal entry; the
                // buffer size of 8 only limits how many characters each underlying read fetches.
                reader = new BufferedReader(new FileReader("/proc/meminfo"), 8);
                firstLine = reader.readLine();
            }
            catch (IOException e)
            {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
            finally
            {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                    }
                }
            }


            String result = null;
            int startIndex = 0;
            int endIndex = 0;

            if (firstLine != null) {
                startIndex = firstLine.indexOf(':');
            }

            if (firstLine != null) {
                endIndex = firstLine.indexOf('k');
            }

            if (firstLine != null) {
                // Takes the text between the first ':' and the first 'k' and trims it, so
                // "MemTotal:         362096 kB" gives "362096". This substring runs outside any
                // try, so a line with no 'k' throws StringIndexOutOfBoundsException to the caller.
                result = firstLine.substring(startIndex+1, endIndex).trim();
            }

            try {
                // If the read failed, result is null, and Integer.parseInt(null) throws
                // NumberFormatException. totalRam then stays 0, nothing is cached, and the next
                // call reads the file again.
                totalRam = Integer.parseInt(result);
                PrefsManager.getInstance().setLong("TotalRam", totalRam);
            } catch (NumberFormatException e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        }


        // Multiplying kB by 1024 gives bytes; for example, 362096 kB becomes 370,786,304 bytes.
        return readable ? CommonUtils.formatSize(totalRam * 1024, unit) : String.valueOf(totalRam * 1024);
    }
    public static String getAvailableRam(boolean readable, boolean unit)
    {
        // Not cached, because free memory changes between calls; availMem is in bytes, the same
        // unit as getTotalRam's output.
        ActivityManager activityManager = (ActivityManager) AppMain.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        return readable ? CommonUtils.formatSize(memoryInfo.availMem, unit) : String.valueOf(memoryInfo.availMem);
    }
    public static String getUsedRam(boolean readable, boolean unit)
    {
        // Used memory is total minus available, both parsed from the raw byte strings; for
        // example, 3,000,000,000 − 1,200,000,000 = 1,800,000,000.
        long result = Long.parseLong(getTotalRam(false, false)) - Long.parseLong(getAvailableRam(false, false));
        return readable ? CommonUtils.formatSize(result, unit) : String.valueOf(result);
    }
    public static String getRamAvailablePercent(boolean isUsed, int decimal, boolean hasPercent)
    {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(decimal);
        float percentage;
        if( isUsed ) {
            // Uses the same percentage scheme as the storage helper. If the total could not be
            // read, it is 0: the free percent then becomes Infinity and the used percent
            // -Infinity.
            percentage = (100f - Float.parseFloat(getAvailableRam(false, false)) * 100f / Float.parseFloat(getTotalRam(false, false)));
        } else {
            percentage = ( Float.parseFloat(getAvailableRam(false, false)) * 100f / Float.parseFloat(getTotalRam(false, false)));
        }
        return hasPercent ? numberFormat.format(percentage) + "%" : numberFormat.format(percentage);
    }


    // Get CPU cores number
    public static int getCpuCoresNum()
    {
        // 0 means unread; a successful directory scan stores its count, even when that count is 0.
        int cores = PrefsManager.getInstance().getInt("CpuCoresNum", 0);

        if ( cores == 0 )
        {
            class CpuCoreFilter implements FileFilter
            {
                @Override
                public boolean accept(File file) {
                    // Matches "cpu" followed by exactly one digit, such as cpu0 to cpu9; entries
                    // like cpufreq, cpuidle or cpu10 do not match.
                    if( Pattern.matches("cpu[0-9]", file.getName()) ) {
                        return true;
                    }
                    return false;
                }
        }

            try {
                File dir = new File("/sys/devices/system/cpu/");
                if( dir.exists() && dir.isDirectory() ) {
                    // If listFiles returns null, reading files.length throws NullPointerException,
                    // and the catch turns that into 1.
                    File[] files = dir.listFiles(new CpuCoreFilter());
                    PrefsManager.getInstance().setInt("CpuCoresNum", files.length);
                    return files.length;
                } else {
                    // The fallback of 1 is not cached, so the directory is checked again on the
                    // next call.
                    return 1;
                }
            } catch ( Exception e ) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                return 1;
            }
        }

        return cores;
    }
    public static boolean isAdrenoGpu()
    {
        boolean isAdreno = false;

        // Returns true only when this kgsl-3d0 directory exists; the answer is not cached.
        File file = new File("/sys/class/kgsl/kgsl-3d0");
        if ( file.exists() && file.isDirectory() )
        {
            isAdreno = true;
        }

        return isAdreno;
    }
    public static int getMaxCpuFreq() {
        // Holds cpu0's maximum frequency in kHz as read from sysfs; 0 means unread, and only cpu0
        // is consulted.
        int freq = PrefsManager.getInstance().getInt("MaxCpuFreq", 0);

        if ( freq ==  0 )
        {
            ProcessBuilder cmd;
            String result = "";
            try {
                // Runs cat as a child process and reads its output until end of stream; the
                // process exit status is never checked.
                String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
                cmd = new ProcessBuilder(args);
                Process process = cmd.start();
                InputStream in = process.getInputStream();
                byte[] buffer = new byte[24];
                while(in.read(buffer) != -1){
                    // new String(buffer) converts the whole 24-byte buffer, not just the bytes read,
                    // so unused slots come through as NUL characters. trim() strips them, because
                    // it removes every char up to ' '. For example "1958400\n" plus 16 NULs
                    // becomes "1958400".
                    result = result + new String(buffer);
                }
                in.close();

                freq = Integer.parseInt(result.trim());
                PrefsManager.getInstance().setInt("MaxCpuFreq", freq);
            } catch (IOException | NumberFormatException ex) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(ex));
            }
            // A failed read or parse leaves freq at 0, so 2048000 is returned without being cached
            // and the next call tries again.
            if ( freq == 0 ) {
                freq = 2048000;
            }
        }

        return freq;
    }
    public static  int getMinCpuFreq() {
        int freq = PrefsManager.getInstance().getInt("MinCpuFreq", 0);

        if ( freq ==  0 )
        {
            ProcessBuilder cmd;
            String result = "";
            try {
                String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"};
                cmd = new ProcessBuilder(args);
                Process process = cmd.start();
                InputStream in = process.getInputStream();
                byte[] buffer = new byte[24];
                while(in.read(buffer) != -1){
                    // Uses the same child-process read as getMaxCpuFreq; trim() removes the NUL
                    // padding that comes from converting the whole buffer.
                    result = result + new String(buffer);
                }
                in.close();
                freq = Integer.valueOf(result.trim());
                PrefsManager.getInstance().setInt("MinCpuFreq", freq);
            } catch (IOException | NumberFormatException ex) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(ex));
            }

            // The 300000 fallback is returned without being cached, so a later call retries the
            // read.
            if ( freq == 0 ) {
                freq = 300000;
            }
        }

        return freq;
    }
    public static int[] getCurrentCpuFreqs()
    {
        // The array has one slot per core, sized by getCpuCoresNum, which may come from the cache
        // or be the fallback of 1.
        int[] freqs = new int[getCpuCoresNum()];

        for(int i =0; i < freqs.length; i++) {
            try
            {
                // A core whose scaling_cur_freq file does not exist keeps 0 in its slot.
                File file = new File("/sys/devices/system/cpu/cpu" + String.valueOf(i) + "/cpufreq/scaling_cur_freq");
                if( file.exists() )
                {
                    FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr);
                    // kHz divided by 1000 gives MHz with truncation, so 1401600 becomes 1401; only
                    // IOException is caught here.
                    freqs[i] = Integer.parseInt(br.readLine().trim()) / 1000;
                }
            }
            catch (IOException e)
            {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        }

        return freqs;
    }

    public static String getGpuClock()
    {
        // Returned when the file is absent or reading fails; the current clock is read fresh on
        // every call and is never cached.
        String retStr = "N/A";

        try
        {
            File file = new File("/sys/class/kgsl/kgsl-3d0/gpuclk");
            if( file.exists() )
            {
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                // Dividing Hz by 1000 twice gives MHz with truncation, so 450000000 becomes 450,
                // followed by the frequency unit string.
                retStr = Integer.parseInt(br.readLine().trim()) / 1000 / 1000 + AppMain.getInstance().getResources().getString(R.string.unit_freq);
            }
        }
        catch (IOException e)
        {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
        }

        return retStr;
    }
    public static String getGpuMaxClock()
    {
        String resultStr = "";

        // maxClock holds MHz. The 120 fallback below is shown but never cached.
        int maxClock = PrefsManager.getInstance().getInt("GpuMaxClockSpeedMHZ", 0);
        if( maxClock != 0 )
        {
            resultStr = maxClock + AppMain.getInstance().getResources().getString(R.string.unit_freq);
        }
        else
        {
            try
            {
                // There is no existence check here. A missing file throws FileNotFoundException,
                // which is an IOException, so the catch logs it and maxClock stays 0.
                File file = new File("/sys/class/kgsl/kgsl-3d0/max_gpuclk");
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                // For example, 600000000 Hz becomes 600 MHz, and that is cached.
                maxClock = Integer.parseInt(br.readLine().trim()) / 1000 / 1000;
                PrefsManager.getInstance().setInt("GpuMaxClockSpeedMHZ", maxClock);
            }
            catch (IOException e)
            {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }

            if (maxClock == 0) {
                maxClock = 120;
            }
            resultStr = maxClock + AppMain.getInstance().getResources().getString(R.string.unit_freq);
        }

        return resultStr;
    }


        // Get CPU Manufacturers
        public static String[] getCpuManufacturer()
        {
            // Both slots stay null when no Hardware line is found or reading fails, and nothing is
            // cached in those cases.
            String manufacturer[] = new String[2];
            String cachedName = PrefsManager.getInstance().getString("CpuManufacturerName", "");
            String cachedVersion = PrefsManager.getInstance().getString("CpuManufacturerVersion", "");

            // The cache counts as filled only when the name is non-empty; the cached version may
            // be empty.
            if( !TextUtils.isEmpty(cachedName) )
            {
            manufacturer[0] = cachedName;
            manufacturer[1] = cachedVersion;
        }
        else
        {
            try {
                FileReader fr = new FileReader("/proc/cpuinfo");
                BufferedReader br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null) {
                    // Only the first line starting with "Hardware" is used; the loop breaks right
                    // after caching it.
                    if (line.startsWith("Hardware")) {
                        int valueIndex = line.indexOf(":");
                        int msmIndex = line.indexOf("MSM");
                        int parenthesisIndex = line.indexOf("(");

                        // Without "MSM", the value is split at the first '(' if there is one. For
                        // example, "Hardware : ABC123 (rev 2)" gives " ABC123 " and "(rev 2)".
                        // Neither part is trimmed.
                        if (msmIndex < 0) {
                            if (parenthesisIndex > 0) {
                                manufacturer[0] = line.substring(valueIndex + 1, parenthesisIndex);
                                manufacturer[1] = line.substring(parenthesisIndex);
                            } else {
                                manufacturer[0] = line.substring(valueIndex + 1);
                                manufacturer[1] = "";
                            }
                        } else {
                            // With "MSM", the name runs up to and including it. For example,
                            // "Hardware : ABC MSM8960" gives " ABC MSM".
                            manufacturer[0] = line.substring(valueIndex + 1, msmIndex + 3);
                            // When '(' comes after MSM, the version is the text between them.
                            // Otherwise, including when there is no '(' (index -1), the version is
                            // everything after MSM; for example, "8960".
                            if (msmIndex < parenthesisIndex) {
                                manufacturer[1] = line.substring(msmIndex + 3, parenthesisIndex);
                            } else {
                                manufacturer[1] = line.substring(msmIndex + 3);
                            }
                        }

                        PrefsManager.getInstance().setString("CpuManufacturerName", manufacturer[0]);
                        PrefsManager.getInstance().setString("CpuManufacturerVersion", manufacturer[1]);
                        break;
                    }
                }
            } catch (IOException e) {
                Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
            }
        }

        return manufacturer;
    }

    // Get temperatures
    public static String getTemperature(boolean withUnit, boolean unitOfFullName)
    {

        try {

            File baseDir = new File("/sys/devices/virtual/thermal");

            // Every missing-data path returns a fixed 42, with the same unit handling as the
            // normal result.
            if ( !baseDir.exists() || !baseDir.isDirectory() ) {
                return !withUnit ? "42" : (unitOfFullName ? "42" + AppMain.getInstance().getResources().getString(R.string.unit_temperature_full) : "42"  + AppMain.getInstance().getResources().getString(R.string.unit_temperature_short));
            }

            int usefulCount = 0;
            int averageTemp = 0;
            File[] files = baseDir.listFiles();
            if (files == null || files.length == 0) {
                return !withUnit ? String.valueOf(42) : (unitOfFullName ? "42" + AppMain.getInstance().getResources().getString(R.string.unit_temperature_full) : "42" + AppMain.getInstance().getResources().getString(R.string.unit_temperature_short));
            }
            // Reads thermal_zone0, thermal_zone1 and so on by index, not by the listed names, up
            // to the number of directory entries. It stops once three in-range readings are
            // collected.
            for(int i=0; i<files.length && usefulCount < 3; i++)
            {

                File tempFile = new File("/sys/devices/virtual/thermal/thermal_zone" + String.valueOf(i) + "/temp");
                if ( tempFile.exists() )
                {
                    FileReader fr = new FileReader(tempFile);
                    BufferedReader br = new BufferedReader(fr);
                    String line;
                    boolean parsed = false;
                    while ((line = br.readLine()) != null) {
                        try
                        {
                            int currentTemp = Integer.parseInt(line);
                            parsed = true;

                            // A reading is kept only when it is strictly between 0 and 100; for
                            // example, 45 is kept, while 0 or 45000 is skipped.
                            if( currentTemp > 0 && currentTemp < 100 ) {
                                averageTemp += currentTemp ;
                                usefulCount++;
                            }
                        } catch (NumberFormatException e) {
                            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));
                        }
                    }
                    // A zone file with no numeric line at all resets the running sum to 42 over a
                    // count of 1. This discards readings from earlier zones, though later zones
                    // still add to the new sum.
                    if (!parsed ) {
                        averageTemp = 42;
                        usefulCount = 1;
                    }
                }

            }

            if ( usefulCount == 0 ) {
                averageTemp = 42;
                usefulCount = 1;
            }

            // The integer average truncates; for example, readings of 40, 45 and 47 sum to 132,
            // and 132 / 3 gives 44.
            return !withUnit ? String.valueOf(averageTemp / usefulCount) : (unitOfFullName ? averageTemp/usefulCount + AppMain.getInstance().getResources().getString(R.string.unit_temperature_full) : averageTemp/usefulCount+ AppMain.getInstance().getResources().getString(R.string.unit_temperature_short));
        } catch (IOException e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));

            return !withUnit ? String.valueOf(42) : (unitOfFullName ? "42"  + AppMain.getInstance().getResources().getString(R.string.unit_temperature_full) : "42"  + AppMain.getInstance().getResources().getString(R.string.unit_temperature_short));
        }
    }

    /**
     * This builds one [zone name, temperature] row for each in-range line of every zone's temp
     * file, in listFiles order. It returns an empty array when the directory is absent, empty or
     * unreadable.
     * A temp file with a line that is not a number reads as unreadable too.
     */
    public static String[][] getThermalZones(boolean withUnit, boolean unitOfFullName)
    {

        try {

            File baseDir = new File("/sys/devices/virtual/thermal");

            if ( !baseDir.exists() || !baseDir.isDirectory() ) {
                return new String[0][0];
            }

            File[] files = baseDir.listFiles();

            if (files == null || files.length == 0) {
                return new String[0][0];
            }

            ArrayList<String[]> zones = new ArrayList<String[]>();
            for(int i=0; i< files.length; i++)
            {
                File currentZone = files[i];
                // Builds the temp path from each listed entry's own path, unlike getTemperature's
                // numbered names, so entries with no temp file are skipped.
                File tempFile = new File(currentZone.getAbsolutePath() + "/temp");

                if ( tempFile.exists() )
                {
                    FileReader fr = new FileReader(tempFile);
                    BufferedReader br = new BufferedReader(fr);
                    String line;
                    while ((line = br.readLine()) != null) {
                        int currentTemp = Integer.parseInt(line);
                        if( currentTemp > 0 && currentTemp < 100 ) {
                            // The zone name in each row is the directory entry's name, and the
                            // value is the raw reading, with a full or short unit string appended
                            // when withUnit is true.
                            String zoneTemp = withUnit ?
                                    (unitOfFullName ? String.valueOf(currentTemp) + AppMain.getInstance().getResources().getString(R.string.unit_temperature_full) : String.valueOf(currentTemp) + AppMain.getInstance().getResources().getString(R.string.unit_temperature_short)) :
                                    String.valueOf(currentTemp);
                            zones.add(new String[]{currentZone.getName(), zoneTemp});
                        }
                    }
                }
            }


            // Copies the rows into a fixed array of size n by 2. Each inner array allocated here
            // is then replaced by the matching row array from the list.
            String[][] thermalZones = new String[zones.size()][2];

            for(int i=0;i<zones.size();i++) {
                thermalZones[i] = zones.get(i);
            }

            return thermalZones;
        } catch (IOException | NumberFormatException e) {
            Log.e("CleanMaster.Exception", CommonUtils.stackTraceToString(e));

            return new String[0][0];
        }
    }

}
