package com.torsarix.wifi.blacklist;

import android.content.ContentProvider;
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
 * The networks the user dismissed an error for, with the time they were added, through a single
 * "list" URI. FonBlackListManager reads the columns by position: _id, ssid, bssid, time. Until init
 * runs, nothing matches.
 */
public class FonBlackListProvider extends ContentProvider {

    private static final String TAG = FonBlackListProvider.class.getCanonicalName();
    private static final String DB_NAME = "fon_black_list.db";
    private static final int DB_VERSION = 1;
    private static final int MATCH_LIST_URI = 1;
    private static String AUTHORITY;
    private static Uri BLACK_LIST_URI;
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private DBHelper dbHelper;

    /**
     * Must run before any request, with the package name that the manifest authority
     * (<package>.FonBlackListProvider) is built from.
     */
    public static void init(String packageName) {
        AUTHORITY = packageName + ".FonBlackListProvider";
        uriMatcher.addURI(AUTHORITY, "list", MATCH_LIST_URI);
        BLACK_LIST_URI = Uri.parse("content://" + AUTHORITY + "/list");
    }

    public static Uri getBlackListUri() {
        return BLACK_LIST_URI;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String select, String[] selectArgs) {
        if (uriMatcher.match(uri) != MATCH_LIST_URI) {
            return 0;
        }
        return dbHelper.getWritableDatabase().delete(BlackListTable.TABLE, select, selectArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) == MATCH_LIST_URI) {
            long id = dbHelper.getWritableDatabase().insert(BlackListTable.TABLE, null, values);
            Log.d(TAG, "INSERTED: " + values.get(BlackListTable.COLUMN_SSID));
            return Uri.withAppendedPath(BLACK_LIST_URI, String.valueOf(id));
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String select, String[] selectArgs, String sortOrder) {
        if (uriMatcher.match(uri) != MATCH_LIST_URI) {
            return null;
        }
        return dbHelper.getWritableDatabase().query(BlackListTable.TABLE, columns, select, selectArgs, null, null,
                sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String select, String[] selectArgs) {
        if (uriMatcher.match(uri) != MATCH_LIST_URI) {
            return 0;
        }
        return dbHelper.getWritableDatabase().update(BlackListTable.TABLE, values, select, selectArgs);
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + BlackListTable.TABLE + "(" + BaseColumns._ID + " INTEGER PRIMARY KEY ASC,"
                    + BlackListTable.COLUMN_SSID + " TEXT," + BlackListTable.COLUMN_BSSID + " TEXT,"
                    + BlackListTable.COLUMN_TIME + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE " + BlackListTable.TABLE);
            onCreate(db);
        }
    }

    public static class BlackListTable implements BaseColumns {
        public static final String TABLE = "black_list";
        public static final String COLUMN_SSID = "ssid";
        public static final String COLUMN_BSSID = "bssid";
        public static final String COLUMN_TIME = "time";
    }
}
