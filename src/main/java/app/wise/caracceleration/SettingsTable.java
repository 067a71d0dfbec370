/*
 * Holds the table's create statement and two hooks on a given database. onCreate builds the table.
 * onUpgrade ignores both version numbers, drops the table with all its rows, and builds it afresh.
 */
package app.wise.caracceleration;

import android.database.sqlite.SQLiteDatabase;

/**
 * The settings table of SettingsDatabaseHelper's database: one row a setting, a name and its value.
 */
public class SettingsTable {
    private static final String TABLE_NAME = "settings";

    /**
     * AUTOINCREMENT keeps the ids of deleted rows from being reused; name is required, and value
     * may be null.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT NOT NULL," +
                    "value TEXT" +
                ")";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * The table holds nothing that outlives an upgrade, so it is dropped and created again.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // IF EXISTS lets this run on a database that lacks the table.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
