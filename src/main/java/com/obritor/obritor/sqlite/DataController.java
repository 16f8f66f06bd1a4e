/*
 * Keeps one SQLiteOpenHelper behind a static instance. initController sets the instance,
 * getController returns null until initController has run, and each further call to initController
 * replaces the instance. DataHelper builds its CREATE TABLE statements from shared column
 * fragments. On any version change it drops every table named in TABLES and recreates them, so all
 * stored rows are lost. Callers either get a mapped list through queryDB, get a raw Cursor they
 * must close, or run a DBRunnable against the writable database.
 */
package com.obritor.obritor.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obritor.obritor.util.Constants;

import java.util.List;

/**
 * Owns the app's SQLite database. TuMoDBController reaches it through getHelper().
 */
public class DataController {

    /**
     * Stays null until initController runs.
     */
    private static DataController sController;
    private final DataHelper mHelper;

    private DataController(Context context) {
        mHelper = new DataHelper(context);
    }

    public static void initController(Context context) {
        sController = new DataController(context);
    }

    public static DataController getController() {
        return sController;
    }

    public DataHelper getHelper() {
        return mHelper;
    }

    /**
     * Reads and writes are serialised on the helper: the batch inserts close the database when
     * they end, and the next call opens it again.
     */
    public static class DataHelper extends SQLiteOpenHelper {

        /**
         * One metric column list used by the placement, package and site tables. All three
         * therefore use the column names defined in PLACEMENT_TABLE.
         */
        private static final String METRICS = PLACEMENT_TABLE.TOTAL_FEES + " INTEGER DEFAULT 0, "
                + PLACEMENT_TABLE.IMPRESSIONS + " INTEGER DEFAULT 0, "
                + PLACEMENT_TABLE.VIEWS + " INTEGER DEFAULT 0, "
                + PLACEMENT_TABLE.COMPLETIONS + " INTEGER DEFAULT 0, "
                + PLACEMENT_TABLE.PCT_COMPLETIONS + " REAL DEFAULT 0, "
                + PLACEMENT_TABLE.CLICK + " INTEGER DEFAULT 0, "
                + PLACEMENT_TABLE.CTR + " REAL DEFAULT 0, "
                + PLACEMENT_TABLE.VIEWABLE_IMPRESSIONS + " INTEGER DEFAULT 0, "
                + PLACEMENT_TABLE.VIEWABLE_IMPRESSIONS_RATE + " REAL DEFAULT 0, "
                + PLACEMENT_TABLE.CONVERSIONS + " REAL DEFAULT 0, "
                + PLACEMENT_TABLE.CPM + " REAL DEFAULT 0, "
                + PLACEMENT_TABLE.CPA + " REAL DEFAULT 0, "
                + PLACEMENT_TABLE.CPC + " REAL DEFAULT 0, "
                + PLACEMENT_TABLE.CPCV + " REAL DEFAULT 0, "
                + PLACEMENT_TABLE.CPV + " REAL DEFAULT 0, "
                + PLACEMENT_TABLE.vCPM + " REAL DEFAULT 0, "
                + PLACEMENT_TABLE.STATUS + " TEXT, "
                + PLACEMENT_TABLE.START_DAY + " TEXT, "
                + PLACEMENT_TABLE.END_DAY + " TEXT";

        /**
         * Used by both the campaign and favourite-campaign tables. The favourite table also adds a
         * user name column.
         */
        private static final String CAMPAIGN_COLUMNS = CAMPAIGN_COMMON_TABLE.CAMPAIGN_ID + " TEXT, "
                + CAMPAIGN_COMMON_TABLE.CAMPAIGN_NAME + " TEXT, "
                + CAMPAIGN_COMMON_TABLE.ADVERTISER_ID + " TEXT, "
                + CAMPAIGN_COMMON_TABLE.START_TIME + " TEXT, "
                + CAMPAIGN_COMMON_TABLE.END_TIME + " TEXT, "
                + CAMPAIGN_COMMON_TABLE.URI + " TEXT, "
                + CAMPAIGN_COMMON_TABLE.STATUS + " TEXT";

        /**
         * Begins with a space, so each TABLES entry reads "name (id ..., ...)" and the table name
         * is everything before the first space.
         */
        private static final String ID = " (id INTEGER PRIMARY KEY AUTOINCREMENT, ";

        /**
         * Each entry is the text that follows CREATE TABLE. A table name must contain no space,
         * because onUpgrade finds the name by cutting at the first space.
         */
        private static final String[] TABLES = {
                ACCOUNT_TABLE.TABLE_NAME + ID + ACCOUNT_TABLE.USER_ID + " TEXT, "
                        + ACCOUNT_TABLE.EMAIL + " TEXT, " + ACCOUNT_TABLE.URI + " TEXT)",
                CAMPAIGN_TABLE.TABLE_NAME + ID + CAMPAIGN_COLUMNS + ")",
                FAVCAMPAIGN_TABLE.TABLE_NAME + ID + CAMPAIGN_COLUMNS + ", " + FAVCAMPAIGN_TABLE.USER_NAME + " TEXT)",
                PLACEMENT_TABLE.TABLE_NAME + ID + PLACEMENT_TABLE.PLACEMENT_ID + " TEXT, "
                        + PLACEMENT_TABLE.PLACEMENT_NAME + " TEXT, " + METRICS + ", "
                        + PLACEMENT_TABLE.AD_TEMPLATE + " TEXT)",
                PACKAGE_TABLE.TABLE_NAME + ID + PACKAGE_TABLE.PACKAGE_ID + " TEXT, "
                        + PACKAGE_TABLE.PACKAGE_NAME + " TEXT, " + PACKAGE_TABLE.DESCRIPTION + " TEXT, "
                        + PACKAGE_TABLE.SORT_ORDER + " TEXT, " + METRICS + ")",
                SITE_TABLE.TABLE_NAME + ID + SITE_TABLE.SITE_ID + " TEXT, "
                        + SITE_TABLE.SITE_NAME + " TEXT, " + METRICS + ")"
        };

        DataHelper(Context context) {
            // Raising Constants.DB_VERSION makes the next open run onUpgrade.
            super(context, "obritor.db", null, Constants.DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String table : TABLES) {
                db.execSQL("CREATE TABLE " + table);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (String table : TABLES) {
                // For an entry "X (id INTEGER ...", indexOf finds the space after X, so this drops
                // table X. The DROP runs only if that table exists.
                db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
            }
            onCreate(db);
        }

        /**
         * The cursor is closed in finally as soon as the factory returns, so resultFromCursor must
         * copy out every value it needs. The code argument is passed to the factory unchanged.
         */
        public synchronized <T> List<T> queryDB(IDBResult<T> factory, int code, boolean distinct, String table,
                                                String[] columns, String selection, String[] args, String groupBy,
                                                String having, String orderBy, String limit) {
            Cursor cursor = getReadableDatabase().query(distinct, table, columns, selection, args, groupBy,
                    having, orderBy, limit);
            try {
                return factory.resultFromCursor(code, cursor);
            } finally {
                cursor.close();
            }
        }

        /**
         * The rows are read into the cursor's window here, before the database can be closed.
         */
        public synchronized Cursor queryItems(String sql) {
            Cursor cursor = getReadableDatabase().rawQuery(sql, null);
            cursor.getCount();
            // The caller owns the returned cursor and must close it.
            return cursor;
        }

        public synchronized void runDBRunnable(DBRunnable runnable) {
            // Exceptions from the runnable reach the caller. The variant below logs them instead.
            runnable.onDBRunning(getWritableDatabase());
        }

        public synchronized void runDBRunnableWithOutException(DBRunnable runnable) {
            try {
                runnable.onDBRunning(getWritableDatabase());
            } catch (Exception e) {
                // The failure is logged and swallowed, so the caller cannot tell the task failed.
                Log.e("ObriTor", "database task failed", e);
            }
        }
    }
}
