/*
 * Stores a list of SSIDs in a single-table SQLite database and serves it through a
 * ContentProvider. The static authority, URI and UriMatcher are shared by all instances and set
 * once by init. onCreate builds only the helper; each data call opens the writable database,
 * checks the URI, runs the matching SQLite operation on network_list and logs any exception
 * instead of throwing. Every failed or unmatched call returns 0 or null.
 */
package com.torsarix.wifi.connectivity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Exposes one table of SSIDs through a single "list" URI; insert answers with the list URI and the
 * new row's id. Until init runs, nothing matches: delete and update return 0, and insert and query
 * return null.
 */
public class FonNetworkListProvider extends ContentProvider {

    private static final String TAG = FonNetworkListProvider.class.getCanonicalName();
    private static final String DB_NAME = "fon_network_list.db";
    private static final int DB_VERSION = 1;
    private static final int MATCH_LIST_URI = 1;
    /**
     * Built from the package name passed to init, so the same provider works under any application
     * package.
     */
    private static String AUTHORITY;
    private static Uri NEWORK_LIST_URI;
    /**
     * Unregistered URIs match as NO_MATCH, which no switch case handles, so the methods fall
     * through to their 0 or null result.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private DBHelper dbHelper;
    /**
     * Reassigned from getWritableDatabase on every call rather than opened once.
     */
    private SQLiteDatabase db;

    public static void init(String packageName) {

         AUTHORITY = packageName + ".FonNetworkListProvider";
         uriMatcher.addURI(AUTHORITY, "list", MATCH_LIST_URI);
         NEWORK_LIST_URI = Uri.parse("content://" + AUTHORITY + "/list");

    }
    public static Uri getNetworkListUri() {
        return NEWORK_LIST_URI;
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the first getWritableDatabase call creates the file and runs
        // DBHelper.onCreate if the database does not exist.
        dbHelper = new DBHelper(getContext(), DB_NAME, null, DB_VERSION);
        return false;
    }

    @Override
    public int delete(Uri uri, String select, String[] selectArgs) {

        int deleted = 0;

        try {

            db = dbHelper.getWritableDatabase();

            switch (uriMatcher.match(uri)) {
            case MATCH_LIST_URI:
                // Selection and arguments go straight to SQLite; a null selection removes every
                // row.
                deleted = db.delete(NetworkListTable.TABLE, select, selectArgs);
                Log.d(DB_NAME, "DELETED:" + deleted);
                break;
            }

        } catch (Exception e) {
            Log.d(TAG, "EXCEPTION IN SQLite: " + e.getMessage());
        }
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {

            db = dbHelper.getWritableDatabase();

            switch (uriMatcher.match(uri)) {
            case MATCH_LIST_URI:
                long id = db.insert(NetworkListTable.TABLE, null, values);
                Log.d(DB_NAME, "INSERTED:" + values.get(NetworkListTable.COLUMN_SSID));
                return id == -1 ? null : ContentUris.withAppendedId(uri, id);
            }

        } catch (Exception e) {
            Log.d(TAG, "EXCEPTION IN SQLite: " + e.getMessage());
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String select, String[] selectArgs, String sortOrder) {
        try {
            db = dbHelper.getWritableDatabase();

            switch (uriMatcher.match(uri)) {
            case MATCH_LIST_URI:
                // No grouping or having; the caller owns the returned cursor and must close it.
                return db.query(NetworkListTable.TABLE, columns, select, selectArgs, null, null, sortOrder);
            }
        } catch (Exception e) {
            Log.d(TAG, "EXCEPTION IN SQLite: " + e.getMessage());
        }

        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String select, String[] selectArgs) {

        int updated = 0;

        try {

            db = dbHelper.getWritableDatabase();

            switch (uriMatcher.match(uri)) {
            case MATCH_LIST_URI:
                // Returns the number of rows changed, or 0 if the URI does not match or SQLite
                // throws.
                updated = db.update(NetworkListTable.TABLE, values, select, selectArgs);
                break;
            }

        } catch (Exception e) {
            Log.d(TAG, "EXCEPTION IN SQLite: " + e.getMessage());
        }
        return updated;
    }

    private static class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops and recreates the table, so every stored SSID is lost; it runs only
            // once DB_VERSION exceeds the stored version.
            db.execSQL("DROP TABLE " + NetworkListTable.TABLE);
            this.onCreate(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id as INTEGER PRIMARY KEY is the row id that insert returns. COLLATE NOCASE makes
            // comparisons on ssid ignore case, so a selection for "fon" also finds "FON".
            db.execSQL("CREATE TABLE " + NetworkListTable.TABLE + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY ASC,"
                    + NetworkListTable.COLUMN_SSID + " TEXT COLLATE NOCASE)");
        }
    }

    public static class NetworkListTable implements BaseColumns {

        public static final String TABLE = "network_list";
        public static final String COLUMN_SSID = "ssid";
        /**
         * Position of ssid in a cursor only when its columns come in table order, as with a null
         * projection, where _id is 0.
         */
        public static final int INDEX_SSID = 1;
    }
}
