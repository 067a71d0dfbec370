/*
 * Drives MeterActivity under Robolectric from a script of GPS fixes and prints a trace, so it
 * needs -Dfixes and fails at Paths.get without it. Time is simulated: the clock is advanced to
 * each fix's second before the fix is posted, so the activity sees the intervals the file
 * describes. After each fix the main looper is idled so the queued location delivery runs. One
 * accelerometer event with gravity along z only then follows, and the screen is read.
 */
package app.wise.caracceleration;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.SensorBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * The app's start. Robolectric plays the phone: the user grants fine location, the phone has one
 * accelerometer, MeterActivity is launched, then the GPS fixes of the file named by -Dfixes (each
 * line: seconds, speed in m/s, accuracy in m) arrive, each followed by an accelerometer event.
 * After each fix it prints what the meter screen shows, and at the end the race history.
 * -Dmode=mph saves that metering mode first, as the settings screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterLaunch {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Saved before the activity is built, so the value is already in Prefs when the meter
        // starts.
        if (System.getProperty("mode") != null) {
            Prefs.saveModePref(app, System.getProperty("mode"));
        }
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        shadowOf(sensorManager).addSensor(accelerometer);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        System.out.println(text(meter, R.id.metering_mode));

        // Fix times in the file are offsets from this moment, taken after setup, so second 0 falls
        // right after launch.
        long start = SystemClock.elapsedRealtime();
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("fixes")));
        for (String line : lines) {
            // Splits on commas or whitespace, so "1.5, 10, 4" and "1.5 10 4" both give three
            // fields; a blank line trims to "" and gives one empty field.
            String[] fix = line.trim().split("[\\s,]+");
            // Blank lines and lines starting with # are skipped; any other line needs at least
            // three fields, or indexing fix[2] throws.
            if (fix[0].isEmpty() || fix[0].startsWith("#")) {
                continue;
            }
            // Rounded to whole milliseconds, so 2.5 becomes start + 2500.
            long at = start + Math.round(Double.parseDouble(fix[0]) * 1000);
            // Advancing by the gap from the current time, not by a fixed step, lets the file's
            // times be uneven.
            ShadowSystemClock.advanceBy(Duration.ofMillis(at - SystemClock.elapsedRealtime()));
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setSpeed(Float.parseFloat(fix[1]));
            location.setAccuracy(Float.parseFloat(fix[2]));
            // Both stamps come from the simulated clocks, so each fix carries the moment it is
            // posted, in wall time and in elapsed time.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            // Idling delivers the simulated fix to the activity before the screen is read.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer)
                            .setValues(new float[]{0f, 0f, 9.81f}).build());

            String row = String.format("%6ss  speed %7s  timer %6s  0-60 %6s", fix[0],
                    text(meter, R.id.speed), text(meter, R.id.time), text(meter, R.id.time_0_60));
            // The 0-100 column is printed only while its view is visible; the mph run hides it.
            if (meter.findViewById(R.id.time_0_100).getVisibility() == View.VISIBLE) {
                row += String.format("  0-100 %6s", text(meter, R.id.time_0_100));
            }
            System.out.println(row + "  [" + meter.startButton.getText() + "]");
        }

        System.out.println("Race history (date | 0-60 | 0-100):");
        SQLiteDatabase db = new RaceHistoryDbHelper(app).getReadableDatabase();
        // A null projection reads every column. Columns 1 to 3 are printed, skipping _id at 0, and
        // _id DESC puts the latest row first.
        Cursor cursor = db.query(RaceHistoryContract.RaceHistoryEntry.TABLE_NAME, null, null, null, null, null, "_id DESC");
        while (cursor.moveToNext()) {
            System.out.println(cursor.getString(1) + " | " + cursor.getString(2) + " | " + cursor.getString(3));
        }
        cursor.close();
        db.close();
    }

    private static String text(MeterActivity meter, int id) {
        return ((TextView) meter.findViewById(id)).getText().toString();
    }
}
