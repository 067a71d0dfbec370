/*
 * Shows saved race times from the race_history_v5 SQLite table in a list with a header row, with
 * the highest _id first. Tapping a row opens a confirmation dialog; confirming deletes that row
 * and refreshes the list in place. onCreate opens the database handle and the cursor. The delete
 * listener and onResume use the handle, and onDestroy closes both. The options menu opens the
 * other screens of the app.
 */
package app.wise.caracceleration;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class HistoryActivity extends Activity {

    /**
     * Database handle used by onCreate, the delete listener, onResume and onDestroy.
     */
    private SQLiteDatabase db;
    /**
     * Cursor that backs the list adapter; it is requeried after each delete and closed in
     * onDestroy.
     */
    private Cursor cursor;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item starts its screen with request code 0, including the history item, which opens
        // a new copy of this screen.
        switch (item.getItemId()) {
            case R.id.settings:
                startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), 0);
                return true;
            case android.R.id.home:
                startActivityForResult(new Intent(getApplicationContext(), MeterActivity.class), 0);
                return true;
            case R.id.history:
                startActivityForResult(new Intent(getApplicationContext(), HistoryActivity.class), 0);
                return true;
            case R.id.help:
                startActivityForResult(new Intent(getApplicationContext(), HelpActivity.class), 0);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.history);

        // setup action bar
        final ActionBar actionBar = getActionBar();
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, which opens
        // MeterActivity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.race_history));

        // setup data
        SQLiteOpenHelper dbHelper = new RaceHistoryDbHelper(getApplicationContext());
        db = dbHelper.getWritableDatabase();
        // _id is selected even though it is not displayed, because SimpleCursorAdapter needs an
        // _id column; sorting by _id DESC puts the highest ids at the top.
        cursor = db.query ("race_history_v5",
                new String[]{"_id", "date_time", "time_to_60", "time_to_100"},
                null, null, null, null, "_id DESC");

        // fromColumns and toViews pair by index, so date_time fills R.id.datetime, time_to_60
        // fills R.id.time_to_60, and time_to_100 fills R.id.time_to_100.
        String[] fromColumns = {"date_time", "time_to_60", "time_to_100"};
        int[] toViews = {R.id.datetime, R.id.time_to_60, R.id.time_to_100};
        // Flags 0 register no content observer, so the list changes only through the manual
        // requery and notify after a delete.
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
                R.layout.history_list, cursor, fromColumns, toViews, 0);

        final ListView listView = findViewById(R.id.history_list);
        listView.addHeaderView(getLayoutInflater().inflate(R.layout.history_list_header, listView, false));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, final long idToRemove) {
                // ask to remove item
                AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this);
                builder.setTitle(getString(R.string.history_delete_title));
                builder.setMessage(getString(R.string.history_delete_msg));
                builder.setNegativeButton(getString(R.string.history_delete_cancel), null);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the db field when the button is pressed; it is the handle that
                        // onCreate opened for the cursor, kept open until onDestroy.
                        HistoryActivity.this.db.delete("race_history_v5", "_id = ?", new String[]{ Long.toString(idToRemove) });
                        // requery runs the same query again on the existing cursor, so the adapter
                        // keeps its cursor; notifyDataSetChanged then redraws the list.
                        cursor.requery();
                        adapter.notifyDataSetChanged();
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The open handle backs the cursor; a new one would leave it unclosed.
        if (!db.isOpen()) {
            SQLiteOpenHelper dbHelper = new RaceHistoryDbHelper(getApplicationContext());
            db = dbHelper.getWritableDatabase();
        }
    }

    protected void onDestroy() {
        // The cursor is closed before the database it reads from.
        cursor.close();
        db.close();
        super.onDestroy();
    }
}
