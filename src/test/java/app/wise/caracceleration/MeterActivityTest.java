/*
 * Robolectric tests of MeterActivity, fed by simulated GPS fixes on a controlled clock. setUp adds
 * one accelerometer and grants fine location before any launch, and the permission test shows that
 * this state at build time matters. fix advances the clock to its second, posts the location,
 * idles the main looper so the activity receives it, then sends an accelerometer event with
 * gravity along z only. Speeds go in as m/s and read back in the chosen unit, so 10 m/s shows as
 * 36.00 km/h.
 */
package app.wise.caracceleration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MeterActivityTest {

    private Application app;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private LocationManager locationManager;
    private MeterActivity meter;
    /**
     * Elapsed-realtime milliseconds right after setup; fix seconds count from here.
     */
    private long start;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        shadowOf(sensorManager).addSensor(accelerometer);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Tests that need the permission missing revoke it themselves before launching.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private ActivityController<MeterActivity> launch() {
        // setup() runs the lifecycle through resume before the controller is returned.
        ActivityController<MeterActivity> controller = Robolectric.buildActivity(MeterActivity.class).setup();
        meter = controller.get();
        start = SystemClock.elapsedRealtime();
        return controller;
    }

    /** One GPS fix at the given second after launch, then one accelerometer event. */
    private void fix(double seconds, double speedMetresPerSecond, float accuracy) {
        // Second 6, for example, lands at start + 6000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(
                start + Math.round(seconds * 1000) - SystemClock.elapsedRealtime()));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed((float) speedMetresPerSecond);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Both stamps come from the simulated clock, so fixes one second apart in seconds are one
        // second apart for the activity too.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, 9.81f}).build());
    }

    /** Accurate fixes, one a second from the given second on, at the given speeds in m/s. */
    private void fixesEverySecond(int fromSecond, double... speedsMetresPerSecond) {
        for (int i = 0; i < speedsMetresPerSecond.length; i++) {
            // Accuracy 4 m is well under the 30 m that the tests show as not ready.
            fix(fromSecond + i, speedsMetresPerSecond[i], 4);
        }
    }

    private String text(int id) {
        return ((TextView) meter.findViewById(id)).getText().toString();
    }

    private int background() {
        // Gives the drawable resource the button's background was made from, which these tests
        // compare with red and green.
        return shadowOf(meter.startButton.getBackground()).getCreatedFromResId();
    }

    private String[] lastHistoryRow() {
        // Opens its own connection and closes it after one read; the row is the newest by _id, or
        // null when no run has been saved.
        SQLiteDatabase db = new RaceHistoryDbHelper(app).getReadableDatabase();
        Cursor cursor = db.query("race_history_v5", new String[]{"time_to_60", "time_to_100"},
                null, null, null, null, "_id DESC");
        String[] row = cursor.moveToFirst() ? new String[]{cursor.getString(0), cursor.getString(1)} : null;
        cursor.close();
        db.close();
        return row;
    }

    @Test
    public void meterScreenOpensWithZeroesAndTheAd() {
        launch();

        // No permission request is made, since setUp granted it.
        assertNull(shadowOf(meter).getLastRequestedPermission());
        // The stub AdView shows Ad only after loadAd, so this shows that the activity requested an
        // ad.
        assertEquals("Ad", text(R.id.adView));
        assertEquals("Speed km/h", text(R.id.metering_mode));
        for (int id : new int[]{R.id.speed, R.id.time, R.id.time_0_60, R.id.time_0_100}) {
            assertEquals("0.00", text(id));
        }
        // The GPS dialog exists from launch but stays hidden while permission and provider are
        // both available.
        assertFalse(meter.alertDialog.isShowing());
    }

    @Test
    public void withoutPermissionAndProviderTheGpsDialogOpensLocationSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        ActivityController<MeterActivity> controller = launch();

        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(meter).getLastRequestedPermission().requestedPermissions[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("GPS error", shadowOf(dialog).getTitle().toString());
        // Drains any intent the launch itself started, so the next read sees only the one the
        // button starts.
        shadowOf(meter).getNextStartedActivity();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(meter).getNextStartedActivity().getAction());

        // Once granted, the next resume shows the dialog again, then hides it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.pause().resume();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void gpsStatusShowsSpeedAccuracyAndReadiness() {
        launch();

        // 10 m/s is 36 km/h; an accuracy of 30 m is too coarse for the button to become ready.
        fix(0, 10, 30);
        assertEquals("36.00", text(R.id.speed));
        assertEquals("GPS accuracy 30.00m", text(R.id.gpsSignalValue));
        assertEquals(40, ((ProgressBar) meter.findViewById(R.id.gpsSignal)).getProgress());
        assertEquals("GPS not ready", meter.startButton.getText().toString());
        assertEquals(R.drawable.button_red, background());

        // Ready, but no standstill seen yet: red; a standstill makes it green.
        fix(1, 10, 4);
        assertEquals("Ready", meter.startButton.getText().toString());
        assertEquals(R.drawable.button_red, background());
        fix(2, 0, 4);
        assertEquals("Ready", meter.startButton.getText().toString());
        assertEquals(R.drawable.button_green, background());

        // Turning the provider off and on, with the looper idled after each step, shows one toast
        // each way.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS disabled", ShadowToast.getTextOfLatestToast());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timedRunInKmhGivesInterpolatedTimesAndHistory() {
        launch();

        // A standstill at 0 s, then 1.5 m/s at 1 s, starts the run, which the button shows as
        // Race.
        fix(0, 0, 4);
        fix(1, 1.5, 4);
        assertEquals("Race", meter.startButton.getText().toString());
        // These fixes run from 2 s to 8 s. 16.5 m/s × 3.6 = 59.4 km/h at 7 s and 19 m/s gives 68.4
        // at 8 s, which are 6 s and 7 s into the run; (60 − 59.4) / 9 = 0.07. The timer shows 7.00
        // for the last fix.
        fixesEverySecond(2, 4, 6.5, 9, 11.5, 14, 16.5, 19);
        // The run started at 1 s; 59.4 km/h at 6 s and 68.4 km/h at 7 s put 60 km/h at 6.07 s.
        assertEquals("7.00", text(R.id.time));
        assertEquals("6.07", text(R.id.time_0_60));
        assertEquals("0.00", text(R.id.time_0_100));
        // The 0-60 time is saved as soon as it is known, with the 0-100 cell still null.
        assertEquals("6.07", lastHistoryRow()[0]);
        assertNull(lastHistoryRow()[1]);

        // 26.5 m/s at 12 s is 95.4 km/h and 28 m/s at 13 s is 100.8, which are 11 s and 12 s into
        // the run; (100 − 95.4) / 5.4 = 0.85.
        fixesEverySecond(9, 21, 23, 25, 26.5, 28, 29);
        // 95.4 km/h at 11 s and 100.8 km/h at 12 s put 100 km/h at 11.85 s; the timer stops there.
        assertEquals("11.85", text(R.id.time_0_100));
        assertEquals("11.85", text(R.id.time));
        assertEquals("11.85", lastHistoryRow()[1]);
    }

    @Test
    public void runStartsOnlyWhenReadyAfterAStandstill() {
        launch();

        // At 30 m accuracy GPS is not ready, so neither this standstill nor the move at 1 s starts
        // a run.
        fix(0, 0, 30);
        fix(1, 5, 30);
        assertFalse(meter.started);
        // Ready now, but the only standstill was seen while not ready, so still no run.
        fix(2, 5, 4);
        assertFalse(meter.started);
        // A standstill while ready arms the start, and the moving fix at 4 s starts the run.
        fix(3, 0, 4);
        fix(4, 5, 4);
        assertTrue(meter.started);
        // A stop during the run aborts it.
        fix(5, 0, 4);
        assertFalse(meter.started);
        // The aborted run's timer is reset to zero.
        assertEquals("0.00", text(R.id.time));
    }

    @Test
    public void debugReplaysTheFixedSpeedProfile() {
        launch();
        // Set after launch, so only the fixes that follow use it. The checks sample the shown
        // speed at 10, 11 and 13 s, and none of those values follows the fed 30 m/s.
        meter.debug = true;

        double[] shown = new double[14];
        for (int i = 0; i < shown.length; i++) {
            fix(i, 30, 4);
            shown[i] = Double.parseDouble(text(R.id.speed));
        }
        assertEquals(0.0, shown[10], 0.0);
        assertEquals(4.0, shown[11], 0.0);
        assertEquals(12.0, shown[13], 0.0);
    }

    @Test
    public void timedRunInMphStopsAt60AndSavesIt() {
        // Saved before launch, so the meter opens in mph.
        Prefs.saveModePref(app, "mph");
        launch();
        assertEquals("Speed mph", text(R.id.metering_mode));
        // In mph mode both the 0-100 time and its label are hidden.
        assertEquals(View.GONE, meter.findViewById(R.id.time_0_100).getVisibility());
        assertEquals(View.GONE, meter.findViewById(R.id.metering_mode_0_100).getVisibility());

        fix(0, 0, 4);
        fix(1, 2, 4);
        // 26 and 28 m/s arrive at 4 s and 5 s, which are 3 s and 4 s into a run that began at 1 s.
        // They are 58.16 and 62.63 mph, and (60 − 58.16) / 4.47 = 0.41.
        fixesEverySecond(2, 10, 20, 26, 28, 30);
        // 30 m/s, the last fix, × 2.23694 gives 67.11 mph.
        assertEquals("67.11", text(R.id.speed));
        // 58.16 mph at 3 s and 62.63 mph at 4 s put 60 mph at 3.41 s; the timer stops on that time.
        assertEquals("3.41", text(R.id.time_0_60));
        // The timer stays on the 0-60 time even though fixes went on to 6 s.
        assertEquals("3.41", text(R.id.time));
        assertEquals("3.41", lastHistoryRow()[0]);
        assertNull(lastHistoryRow()[1]);
    }
}
