/*
 * Robolectric tests of the device-info screen. setDevice fixes the build names, the memory and the
 * preference values the screen reads, so no hardware is probed. Each test then opens the screen
 * and compares the texts of its cards. Values the host machine decides, such as per-core
 * frequencies, thermal zones and GPU presence, are read back from the same sources rather than
 * fixed. The screen runs a refresh thread while resumed, so after any test that opened it the
 * controller is taken through pause, stop and destroy.
 */
package com.lorsalix.cleanmaster.Act;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorsalix.cleanmaster.Act.loading.ActLoading;
import com.lorsalix.cleanmaster.AppTest;
import com.lorsalix.cleanmaster.PrefsManager;
import com.lorsalix.cleanmaster.UIPresent.DeviceInfo;
import com.lorsalix.cleanmaster.UIPresent.UIWidget.view.other.UICircleProgressBar;
import com.lorsalix.ucc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Device info on a set device: 1080x1920 xxhdpi display, 4 GB RAM (1 GB free), 4 cores, storage of AppTest's size. */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ActDeviceInfoTest extends AppTest
{
    /**
     * Non-null only while a screen is open. The battery test sets it to null after closing the
     * screen itself.
     */
    private ActivityController<ActDeviceInfo> controller;

    @Before
    public void setDevice()
    {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Acme One");
        setRam(1L << 30);
        // The app's own caches of what it reads from /proc, /sys, the camera and PowerProfile.
        PrefsManager p = PrefsManager.getInstance();
        p.setInt("CpuCoresNum", 4);
        // CPU clocks are in kHz: 300000 and 1958400 show as 300MHz-1958MHz, with the fraction
        // dropped.
        p.setInt("MaxCpuFreq", 1958400);
        p.setInt("MinCpuFreq", 300000);
        // The leading space is kept, because the CPU card shows this string unchanged.
        p.setString("CpuManufacturerName", " Qualcomm MSM");
        p.setString("CpuManufacturerVersion", "8974");
        p.setFloat("FrontMegaPixels", 2.0f);
        p.setFloat("RearMegaPixels", 8.0f);
        // Full battery capacity in mAh. The charge shown in mAh is the level's share of it, e.g.
        // 57% of 3000 is 1710.
        p.setInt("BatteryFullCapacityMAh", 3000);
    }

    @After
    public void closeScreen()
    {
        if (controller != null) {
            controller.pause().stop().destroy();    // stops the refresh thread
        }
    }

    private ActDeviceInfo open()
    {
        controller = Robolectric.buildActivity(ActDeviceInfo.class).setup();
        // Idled once more so that work the screen posts during setup has run before any text is
        // read.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int iconOf(View row)
    {
        // Returns the resource id the drawable was created from, so a row's icon can be compared
        // with R.mipmap ids.
        return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsBaseFactsAndStorageAndRamCards()
    {
        ActDeviceInfo act = open();
        View base = act.findViewById(R.id.deviceBaseLayout);
        assertEquals("Acme", text(base, R.id.manufacturer));
        assertEquals("Acme One", text(base, R.id.deviceName));
        assertEquals(" Qualcomm MSM", text(base, R.id.cpuManufacture));
        assertEquals("8974", text(base, R.id.cpuDetail));
        // 1080x1920 at xxhdpi's 480 dpi gives a diagonal of about 2203 px, or 4.59 in, rounded to
        // 4.6.
        assertEquals("4.6 in", text(base, R.id.screenSize));
        assertEquals("4.00GB", text(base, R.id.ram));
        assertEquals("Internal 3.91MB", text(base, R.id.storage));
        // The resolution is written height first.
        assertEquals("1920x1080", text(base, R.id.resolution));
        assertEquals("Front : 2.0 MP", text(base, R.id.frontCamera));
        assertEquals("Rear : 8.0 MP", text(base, R.id.rearCamera));
        assertEquals("15", text(base, R.id.androidVersion));
        assertEquals("Used 2.34MB / Total 3.91MB", text(act.findViewById(R.id.deviceSdcardLayout), R.id.text2));
        assertEquals("Used 3.00GB / Total 4.00GB", text(act.findViewById(R.id.deviceRamLayout), R.id.text2));
    }

    @Test
    public void cpuCardExpandsToOneRowPerCoreAndCollapses()
    {
        ActDeviceInfo act = open();
        View cpu = act.findViewById(R.id.deviceCpuLayout);
        assertEquals("4", text(cpu, R.id.coresNum));
        assertEquals("300MHz-1958MHz", text(cpu, R.id.clockRange));
        TableLayout table = cpu.findViewById(R.id.tableLayout);
        // fixed counts the rows the table has before the first expand. One row per core is
        // appended after them.
        int fixed = table.getChildCount();
        cpu.findViewById(R.id.expandMark).performClick();
        assertEquals(fixed + 4, table.getChildCount());
        for (int i = 0; i < 4; i++) {       // frequencies from the host's cpufreq files, if any
            View row = table.getChildAt(fixed + i);
            assertEquals("CPU" + i, text(row, R.id.text1));
            assertTrue(text(row, R.id.text2).matches("Stopped|\\d+MHz"));
        }
        cpu.findViewById(R.id.expandMark).performClick();
        // Collapsing hides the core rows rather than removing them. The next expand shows them
        // again without adding duplicates, keeping fixed + 4 rows.
        assertEquals(View.GONE, table.getChildAt(fixed).getVisibility());
        cpu.findViewById(R.id.expandMark).performClick();
        assertEquals(fixed + 4, table.getChildCount());
        assertEquals(View.VISIBLE, table.getChildAt(fixed + 3).getVisibility());
    }

    @Test
    public void gpuCardShowsTheStringsTheSplashRecorded()
    {
        PrefsManager.getInstance().setString("GPUVendor", "Qualcomm");
        PrefsManager.getInstance().setString("GPUModel", "Adreno (TM) 330");
        PrefsManager.getInstance().setInt("GpuMaxClockSpeedMHZ", 578);
        View gpu = open().findViewById(R.id.deviceGpuLayout);
        // The card is shown only if the host has the kgsl GPU directory, so the expected
        // visibility follows the machine running the test.
        assertEquals(new File("/sys/class/kgsl/kgsl-3d0").isDirectory() ? View.VISIBLE : View.GONE, gpu.getVisibility());
        assertEquals("Qualcomm", text(gpu, R.id.manufacturer));
        // The recorded model is shown with its spaces removed, followed by a slash and the max
        // clock.
        assertEquals("Adreno(TM)330 / 578MHz", text(gpu, R.id.model));
    }

    @Test
    public void temperatureRingsAndThermalZones()
    {
        View temp = open().findViewById(R.id.deviceTemperatureLayout);
        // The expected values come from DeviceInfo itself, because the temperatures depend on the
        // host.
        assertEquals(DeviceInfo.getTemperature(true, true), text(temp.findViewById(R.id.cpuTempWidget), R.id.progressPrimaryTxt));
        assertEquals("CPU", text(temp.findViewById(R.id.cpuTempWidget), R.id.progressSubTxt));
        assertEquals("Battery", text(temp.findViewById(R.id.batteryTempWidget), R.id.progressSubTxt));
        String[][] zones = DeviceInfo.getThermalZones(true, true);    // the host's thermal zones
        View expand = temp.findViewById(R.id.expandMark);
        // Without zones, the row holding the expand mark is hidden. Otherwise expanding shows one
        // row per zone, its first cell equal to the zone's first field.
        if (zones.length == 0) {
            assertEquals(View.GONE, ((View) expand.getParent()).getVisibility());
        } else {
            expand.performClick();
            ViewGroup rows = temp.findViewById(R.id.tempDetailLayout);
            assertEquals(View.VISIBLE, rows.getVisibility());
            assertEquals(zones.length, rows.getChildCount());
            assertEquals(zones[0][0], ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void batteryBroadcastFillsBatteryCardAndRing()
    {
        ActDeviceInfo act = open();
        // Voltage is in mV and temperature in tenths of a degree: 3812 shows as 3.8V and 357 as
        // 35°C, with the tenth dropped.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3812).putExtra(BatteryManager.EXTRA_TEMPERATURE, 357)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        // The receiver runs on the main looper, so the cards update only after idling.
        ShadowLooper.idleMainLooper();
        View battery = act.findViewById(R.id.deviceBatteryLayout);
        assertEquals("Good", text(battery, R.id.healthStatus));
        assertEquals("1710mAh/57%", text(battery, R.id.currentCapacity));
        assertEquals("3000mAh", text(battery, R.id.totalCapacity));
        assertEquals("3.8V", text(battery, R.id.voltage));
        assertEquals("35°C", text(battery, R.id.temperature));
        assertEquals("Charging", text(battery, R.id.batteryStatus));
        assertEquals("USB", text(battery, R.id.chargingStatus));
        assertEquals("Li-ion", text(battery, R.id.technology));
        assertEquals("35°C", text(act.findViewById(R.id.batteryTempWidget), R.id.progressPrimaryTxt));

        // Unplugged: any plug state but AC/USB reads "not plugged in". Once paused, the receiver is gone.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ShadowLooper.idleMainLooper();
        // This broadcast carries no plug extra, and the missing value counts as not plugged in.
        assertEquals("Not plugged in", text(battery, R.id.chargingStatus));
        assertEquals("Discharging", text(battery, R.id.batteryStatus));
        controller.pause().stop().destroy();
        controller = null;
        // Sent after destroy, this 90% reaches no receiver. The card keeps the last values, 20% of
        // 3000 mAh giving 600mAh.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90));
        ShadowLooper.idleMainLooper();
        assertEquals("600mAh/20%", text(battery, R.id.currentCapacity));
    }

    @Test
    public void sensorsTheSplashRecordsShowSupportedAndExpand() throws Exception
    {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // Running the splash screen makes the app record which sensors exist. The wait ends once
        // the light sensor is known.
        Robolectric.buildActivity(ActLoading.class).setup();
        waitFor(() -> DeviceInfo.hasSensor(Sensor.TYPE_LIGHT), 10000);

        ActDeviceInfo act = open();
        TableLayout table = act.findViewById(R.id.deviceOtherFeaturesLayout).findViewById(R.id.tableLayout);
        assertEquals(R.mipmap.ic_check_white, iconOf(act.findViewById(R.id.sensorAccelerometer)));
        assertEquals(R.mipmap.ic_close_black, iconOf(act.findViewById(R.id.sensorGyroscope)));
        // Collapsed, the card shows some sensors with a check or cross and hides others, such as
        // light, until expanded.
        assertEquals(View.GONE, act.findViewById(R.id.sensorLight).getVisibility());
        act.findViewById(R.id.deviceOtherFeaturesLayout).findViewById(R.id.expandMark).performClick();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            assertEquals(View.VISIBLE, row.getVisibility());
            boolean present = row.getId() == R.id.sensorAccelerometer || row.getId() == R.id.sensorLight;
            assertEquals(present ? R.mipmap.ic_check_white : R.mipmap.ic_close_black, iconOf(row));
        }
        // Eleven sensor rows in all, with only accelerometer and light checked.
        assertEquals(11, table.getChildCount());
    }

    @Test
    public void refreshesLiveValuesWhileShownOnly() throws Exception
    {
        ActDeviceInfo act = open();
        View cpu = act.findViewById(R.id.deviceCpuLayout);
        cpu.findViewById(R.id.expandMark).performClick();
        TableLayout table = cpu.findViewById(R.id.tableLayout);
        // Core 0 is the first of the four core rows appended at the end of the table.
        TextView core0 = table.getChildAt(table.getChildCount() - 4).findViewById(R.id.text2);
        UICircleProgressBar ring = act.findViewById(R.id.cpuTempWidget).findViewById(R.id.progressBar);
        // Blanking both lets the wait tell when the refresh thread has written them again.
        core0.setText("");
        ring.setProgress(0);
        waitFor(() -> core0.length() > 0 && ring.getProgress() > 0, 10000);
        // The ring's progress is the CPU temperature times 100, e.g. 35 degrees gives 3500.
        assertEquals(Integer.parseInt(DeviceInfo.getTemperature(false, false)) * 100, ring.getProgress());

        controller.pause();     // joins the refresh thread
        ShadowLooper.idleMainLooper();
        ring.setProgress(0);
        // After 2.5 seconds and a further idle, a ring still at 0 shows nothing refreshed it while
        // paused.
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, ring.getProgress());
        controller.resume();
        // Resuming starts the refreshing again.
        waitFor(() -> ring.getProgress() > 0, 10000);
    }
}
