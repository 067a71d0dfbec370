/*
 * Robolectric tests for the settings screen, the help screen and the settings database. The first
 * test builds a meter and keeps its controller, changes each control, and checks Prefs and a
 * freshly opened settings screen. It then pauses and resumes the meter to see the new mode taken
 * up. The defaults read here, kmh, gps only and sensitivity 5, come from an empty store.
 */
package app.wise.caracceleration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorBuilder;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowAndSaveEachValueAndTheMeterTakesTheNewMode() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build());
        // Kept so it can be paused and resumed after the mode changes behind its back.
        ActivityController<MeterActivity> meter = Robolectric.buildActivity(MeterActivity.class).setup();

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RadioGroup mode = settings.findViewById(R.id.metering_mode_group);
        Spinner startDetection = settings.findViewById(R.id.start_detection_mode);
        SeekBar sensitivity = settings.findViewById(R.id.start_sensitivity);
        assertEquals(R.id.kmh, mode.getCheckedRadioButtonId());
        assertEquals("gps only", startDetection.getSelectedItem());
        assertEquals("Start sensitivity: 5", text(settings, R.id.start_sensitivity_value));

        // Each change goes through that control's listener, which saves at once.
        mode.check(R.id.mph);
        // Entry 1 is "accelerometer", as the Prefs check below shows.
        startDetection.setSelection(1);
        // Progress 7 saves 8, because the bar's 0 to 9 maps onto 1 to 10.
        sensitivity.setProgress(7);
        // Idling runs anything the controls posted before the saved values are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mph", Prefs.loadModePref(app));
        assertEquals("accelerometer", Prefs.loadStartDetectionModePref(app));
        assertEquals(8, (int) Prefs.loadSensitivityPref(app));

        // A second screen must read the values back from Prefs, not from the first screen.
        Activity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(R.id.mph, ((RadioGroup) reopened.findViewById(R.id.metering_mode_group)).getCheckedRadioButtonId());
        assertEquals("accelerometer", ((Spinner) reopened.findViewById(R.id.start_detection_mode)).getSelectedItem());
        // Bar 7 and label 8 show the offset of one kept in both directions.
        assertEquals(7, ((SeekBar) reopened.findViewById(R.id.start_sensitivity)).getProgress());
        assertEquals("Start sensitivity: 8", text(reopened, R.id.start_sensitivity_value));

        // The mode is re-read on resume, so the running meter shows mph only after this.
        meter.pause().resume();
        assertEquals("Speed mph", text(meter.get(), R.id.metering_mode));
    }

    @Test
    public void helpTellsHowToTimeARun() {
        Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewGroup content = help.findViewById(android.R.id.content);
        // The first child of the content frame is the help text, and it must mention Ready, the
        // button label a run waits for.
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("Ready"));
    }

    @Test
    public void settingsDatabaseOpensWithItsTableAndKeepsItOnUpgrade() {
        // A version-1 file with a settings table that has no value column is made under the name
        // the helper opens.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("applicationdata"), null);
        old.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY, name TEXT)");
        old.setVersion(1);
        old.close();

        // Opening through the helper must bring the version to 2.
        SQLiteDatabase db = new SettingsDatabaseHelper(app).getWritableDatabase();
        assertEquals(2, db.getVersion());
        ContentValues values = new ContentValues();
        values.put("name", "metering_mode");
        values.put("value", "mph");
        // insert returns the new row id, or -1 on failure, so this passes only if the table now
        // has the value column the old one lacked.
        assertTrue(db.insert("settings", null, values) > 0);
        db.close();
    }
}
