/*
 * Opens the "applicationdata" database at version 2 and hands table creation and version upgrades
 * to the static methods of SettingsTable.
 */
package app.wise.caracceleration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingsDatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "applicationdata";

    public SettingsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase database) {
        SettingsTable.onCreate(database);
    }

    /**
     * The old and new versions are passed through unchanged, so SettingsTable decides what each
     * upgrade step does.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
        SettingsTable.onUpgrade(database, oldVersion, newVersion);
    }
}
