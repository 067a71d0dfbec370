/*
 * Robolectric tests for HistoryActivity and the shared options menu. Each menu item must start its
 * screen, and Home must return to the meter. The history list must show a header row, then runs
 * newest first, and must delete a run only when the dialog is confirmed. The history database must
 * also open at version 5 over an older file. Rows are written straight into race_history_v5 by
 * column name, so the tests depend on that table's layout and on an empty database at the start of
 * each test.
 */
package app.wise.caracceleration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Selects the item through the options panel, as a menu tap does, then takes the started
     * intent off the shadow's queue, so each call checks only what its own item started.
     */
    private void assertMenuOpens(Activity activity, int itemId, Class<?> screen) {
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0));
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menusOpenTheirScreensAndUpGoesToTheMeter() {
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build());
        Activity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
        Activity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // The same three items are checked on both screens, so both must offer the same options
        // menu.
        for (Activity activity : new Activity[]{meter, history}) {
            assertMenuOpens(activity, R.id.settings, SettingsActivity.class);
            assertMenuOpens(activity, R.id.history, HistoryActivity.class);
            assertMenuOpens(activity, R.id.help, HelpActivity.class);
        }
        // android.R.id.home is the Up item; the assertion needs the activity to report that it
        // handled it.
        assertTrue(shadowOf(history).clickMenuItem(android.R.id.home));
        assertEquals(MeterActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fills only the three display columns, leaving _id to the table.
     */
    private void insertRun(SQLiteDatabase db, String date, String timeTo60, String timeTo100) {
        ContentValues values = new ContentValues();
        values.put("date_time", date);
        values.put("time_to_60", timeTo60);
        values.put("time_to_100", timeTo100);
        db.insert("race_history_v5", null, values);
    }

    private String cell(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds the row view for the position and clicks it through the list, then returns the latest
     * dialog shown, which must be the one the click opened.
     */
    private AlertDialog tap(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Positions include the header row, so position 1 is the newest run.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void historyListsRunsNewestFirstAndDeletesOnlyOnOk() {
        SQLiteDatabase db = new RaceHistoryDbHelper(app).getWritableDatabase();
        insertRun(db, "Dec 1, 2026", "6.15", "11.95");
        insertRun(db, "Dec 2, 2026", "5.85", "11.25");

        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.history_list);
        ListAdapter adapter = list.getAdapter();
        // Two runs plus the header row give 3.
        assertEquals(3, adapter.getCount());
        View header = adapter.getView(0, null, list);
        assertEquals("Date", ((TextView) ((android.view.ViewGroup) header).getChildAt(0)).getText().toString());
        View newest = adapter.getView(1, null, list);
        assertEquals("Dec 2, 2026", cell(newest, R.id.datetime));
        assertEquals("5.85", cell(newest, R.id.time_to_60));
        assertEquals("11.25", cell(newest, R.id.time_to_100));
        // The run inserted first comes last.
        assertEquals("Dec 1, 2026", cell(adapter.getView(2, null, list), R.id.datetime));

        // Tapping the older run, at position 2, asks before deleting.
        AlertDialog dialog = tap(list, 2);
        assertEquals("Delete run", shadowOf(dialog).getTitle().toString());
        // The negative button must leave all 3 rows in place.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs anything the click posted before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());

        // Confirming on the newest run removes it, leaving the header and Dec 1.
        tap(list, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Dec 1, 2026", cell(list.getAdapter().getView(1, null, list), R.id.datetime));
        // A separate helper's connection sees 1 row, so the delete reached the database and not
        // just the list.
        assertEquals(1, DatabaseUtils.queryNumEntries(new RaceHistoryDbHelper(app).getReadableDatabase(), "race_history_v5"));

        // The handle behind the list is the one that a later resume uses and that destroy closes.
        SQLiteDatabase listed = ((SQLiteCursor) ((CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCursor()).getDatabase();
        // The handle was reached by unwrapping the header adapter down to the cursor adapter.
        // Pausing and resuming twice and then destroying must leave that handle closed.
        controller.pause().resume().pause().stop().destroy();
        assertFalse(listed.isOpen());
    }

    @Test
    public void olderHistoryDatabaseGetsTheNewTableBesideTheOld() {
        // A file at version 4 holding only race_history_v4 is made under the name the helper
        // opens, before the helper first runs.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("RaceHistory.db"), null);
        old.execSQL("CREATE TABLE race_history_v4 (_id INTEGER PRIMARY KEY, date_time STRING)");
        old.setVersion(4);
        old.close();

        // Opening through the helper runs its upgrade, which must bring the version to 5.
        SQLiteDatabase db = new RaceHistoryDbHelper(app).getReadableDatabase();
        assertEquals(5, db.getVersion());
        // ORDER BY name sorts v4 before v5, so the last row is the new table.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'race_history%' ORDER BY name", null);
        // Two tables: the old one is left in place, not dropped.
        assertEquals(2, tables.getCount());
        tables.moveToLast();
        assertEquals("race_history_v5", tables.getString(0));
        tables.close();
    }
}
