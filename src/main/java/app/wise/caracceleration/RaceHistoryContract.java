/*
 * Names the race history table and its columns, and holds the SQL statements that create and drop
 * that table.
 */
package app.wise.caracceleration;

import android.provider.BaseColumns;

public final class RaceHistoryContract {
    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private RaceHistoryContract() {}

    /* Inner class that defines the table contents */
    public static class RaceHistoryEntry implements BaseColumns {
        public static final String TABLE_NAME = "race_history_v5";
        public static final String COLUMN_NAME_DATE_TIME = "date_time";
        public static final String COLUMN_NAME_TIME_TO_60 = "time_to_60";
        public static final String COLUMN_NAME_TIME_TO_100 = "time_to_100";
    }

    /**
     * An _ID declared INTEGER PRIMARY KEY is the rowid, which insert returns. SQLite gives the
     * STRING columns numeric affinity, so a time such as "4.25" may be stored as a number.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + RaceHistoryEntry.TABLE_NAME + " (" +
                    RaceHistoryEntry._ID + " INTEGER PRIMARY KEY," +
                    RaceHistoryEntry.COLUMN_NAME_DATE_TIME + " STRING," +
                    RaceHistoryEntry.COLUMN_NAME_TIME_TO_60 + " STRING," +
                    RaceHistoryEntry.COLUMN_NAME_TIME_TO_100 + " STRING" +
                ")";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + RaceHistoryEntry.TABLE_NAME;
}
