/*
 * Stores downloaded hotspot regions in a local SQLite database, using one locations row per named
 * region and one spots row per hotspot linked by location_id. The constructor opens a single
 * writable handle that every method shares. insertSpots writes a region and its spots atomically,
 * and deleteRegion removes a region's location row and its spots in one transaction. getRegions
 * and getHotspotsForRegion join the two tables and return cursors that the caller reads and must
 * close. existsLocation lets callers check a name before saving it again. A version bump drops
 * both tables and rebuilds them empty.
 */
package com.torsarix.cm.lib.core.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.utils.DLog;

import java.util.List;

public class HotspotsDB extends SQLiteOpenHelper {

    private static String TAG = HotspotsDB.class.getName();

    private static String DBNAME = "hotspotsDB";
    /**
     * Raising VERSION makes onUpgrade run on the next open, which drops both tables, so every
     * saved region is lost.
     */
    private static int VERSION = 3;

    private static final String DATABASE_LOCATIONS_TABLE = "locations";
    private static final String DATABASE_SPOTS_TABLE = "spots";

    private static final String LOCATIONS_FIELD_ID = "id";
    private static final String LOCATIONS_FIELD_NAME = "name";

    private static final String SPOTS_FIELD_ID = "id";

    /**
     * This is the alias of the COUNT column in getRegions, not a column stored in either table.
     */
    private static final String SPOTS_FIELD_COUNT_SPOTS = "spots_count";

    private static final String SPOTS_FIELD_LOCATION_ID = "location_id";
    private static final String SPOTS_FIELD_LNG = "lng";
    private static final String SPOTS_FIELD_LAT = "lat";

    private static final String SPOTS_FIELD_TID = "tid";
    private static final String SPOTS_FIELD_BID = "bid";
    private static final String SPOTS_FIELD_ADDRESS = "address";

    /**
     * This handle is opened once in the constructor and used by every method, and opening it is
     * what triggers onCreate or onUpgrade.
     */
    private SQLiteDatabase db;

    public HotspotsDB(Context context) {
        super(context, DBNAME, null, VERSION);
        db = getWritableDatabase();
        Logger.logDebug(TAG, "Database path: " + db.getPath());
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        String sqlTableLocations = "CREATE TABLE " + DATABASE_LOCATIONS_TABLE + " ( "+LOCATIONS_FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT , " + LOCATIONS_FIELD_NAME + " TEXT   ) ";
        db.execSQL(sqlTableLocations);

        // Spots point at their region through location_id. deleteRegion removes a region's spots
        // rows itself rather than relying on this declaration.
        String sqlTableHotspots = "CREATE TABLE " + DATABASE_SPOTS_TABLE + " ( "+SPOTS_FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT , "+SPOTS_FIELD_LNG+" DOUBLE , "+SPOTS_FIELD_LAT+" DOUBLE , "+SPOTS_FIELD_TID+" INTEGER , "+SPOTS_FIELD_BID+" INTEGER , "+SPOTS_FIELD_ADDRESS+" STRING , "+SPOTS_FIELD_LOCATION_ID+" INTEGER,  FOREIGN KEY ("+SPOTS_FIELD_LOCATION_ID+") REFERENCES "+DATABASE_LOCATIONS_TABLE+" ("+LOCATIONS_FIELD_ID+")" +
                ");";
        db.execSQL(sqlTableHotspots);


    }

    /**
     * Writes the location row and all its spots in one transaction; a failure on any spot commits
     * nothing.
     */
    public boolean insertSpots(String name, List<Hotspot> hotspots) {
        long location_id;
        ContentValues cv = new ContentValues();
        cv.put(LOCATIONS_FIELD_NAME, name);

        boolean success = false;
        try{
            db.beginTransaction();
            // insertOrThrow throws on failure, so the -1 test is only a second guard. Returning
            // from inside the try still runs endTransaction without setTransactionSuccessful,
            // which rolls the insert back.
            location_id = db.insertOrThrow(DATABASE_LOCATIONS_TABLE, null, cv);
            if (location_id == -1) {
                return false;
            }

            // Each spot row gets the new autoincrement id as its location_id. For example, the
            // first region saved into an empty table gets 1.
            success = insertSpots(location_id, hotspots);
            if (success){
                db.setTransactionSuccessful();
            }
        }
        catch (SQLException exception) {
            Log.e(TAG,exception.getMessage());
            return false;
        }
        finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Runs inside the caller's open transaction and does not start its own. A null list counts as
     * success and leaves a location row with no spots. An exception on any spot returns false, so
     * the caller skips setTransactionSuccessful.
     */
    private boolean insertSpots(long location_id, List<Hotspot> hotspots) {
        if (hotspots == null) {
            return true;
        }
        try {
            for (Hotspot hotspot : hotspots) {
                double lat = hotspot.getLatitude();
                double lng = hotspot.getLongitude();
                String address = hotspot.getAddress();
                int tid = hotspot.getTid();
                int bid = hotspot.getBid();

                ContentValues cv = new ContentValues();
                cv.put(SPOTS_FIELD_LOCATION_ID, location_id);
                cv.put(SPOTS_FIELD_LAT, lat);
                cv.put(SPOTS_FIELD_LNG, lng);
                cv.put(SPOTS_FIELD_TID, tid);
                cv.put(SPOTS_FIELD_BID, bid);
                cv.put(SPOTS_FIELD_ADDRESS, address);
                db.insertOrThrow(DATABASE_SPOTS_TABLE, null, cv);
            }
            return true;
        } catch (Exception e) {
            DLog.e("Exception", "Exception", e);
            Log.e(TAG,e.getMessage());
            return false;
        }
    }

    public boolean deleteRegion(String name) {
        Cursor locationIdCursor;
        boolean success = false;
        String locationId = null;

        // If several locations share the name, only the id of the first returned row is used
        // below.
        locationIdCursor = db.query(
                DATABASE_LOCATIONS_TABLE,
                new String[]{LOCATIONS_FIELD_ID},
                LOCATIONS_FIELD_NAME + "=?",
                new String[]{name + ""},
                null, null, null
        );

        if (locationIdCursor == null) {
            return false;
        }

        locationIdCursor.moveToFirst();
        // The id is read before the transaction because the spots delete needs it after the
        // location row is gone.
        locationId = locationIdCursor.getString(0);
        locationIdCursor.close();

        try {
            db.beginTransaction();
            // Locations are deleted by name, and spots are deleted by the id read above. Both
            // deletes commit together or not at all.
            db.delete(
                    DATABASE_LOCATIONS_TABLE,
                    LOCATIONS_FIELD_NAME + "=?",
                    new String[]{name + ""}
            );

            db.delete(
                    DATABASE_SPOTS_TABLE,
                    SPOTS_FIELD_LOCATION_ID + "=?",
                    new String[]{locationId + ""}
            );
            db.setTransactionSuccessful();
            success = true;
        }
        catch (SQLException exception) {
            Log.e(TAG, exception.getMessage());
            success = false;
        }
        finally {
            db.endTransaction();
        }
        return success;
    }
    public Cursor getHotspotsForRegion(String location){
        // spots.id is qualified because both tables have an id column, and an unqualified id would
        // be ambiguous to SQLite. The result columns come in order id, lng, lat, tid, bid,
        // address, and the caller must close the cursor.
        String query = "SELECT " + DATABASE_SPOTS_TABLE + "." + SPOTS_FIELD_ID + ", " +
                SPOTS_FIELD_LNG + ", " +
                SPOTS_FIELD_LAT + ", " +
                SPOTS_FIELD_TID + ", " +
                SPOTS_FIELD_BID + ", " +
                SPOTS_FIELD_ADDRESS +
                " FROM " + DATABASE_LOCATIONS_TABLE +
                " INNER JOIN " + DATABASE_SPOTS_TABLE +
                " ON " + DATABASE_LOCATIONS_TABLE + "." + LOCATIONS_FIELD_ID +
                " = " + DATABASE_SPOTS_TABLE + "." + SPOTS_FIELD_LOCATION_ID +
                " WHERE " + DATABASE_LOCATIONS_TABLE + "." + LOCATIONS_FIELD_NAME +
                " =?";

        return db.rawQuery(query, new String[] {location});
    }

    public Cursor getRegions(){

        // Because of the INNER JOIN, a location with no spots is left out. For example, a region
        // with 12 spots yields the row (id, name, 12), and rows are sorted by name.
        String query = "SELECT " + DATABASE_LOCATIONS_TABLE + "." + LOCATIONS_FIELD_ID + ", " +
                LOCATIONS_FIELD_NAME + ", " + "COUNT(" + DATABASE_SPOTS_TABLE + "." + SPOTS_FIELD_ID + ") AS " + SPOTS_FIELD_COUNT_SPOTS +
                " FROM " + DATABASE_LOCATIONS_TABLE +
                " INNER JOIN " + DATABASE_SPOTS_TABLE +
                " ON " + DATABASE_LOCATIONS_TABLE + "." + LOCATIONS_FIELD_ID +
                "=" + DATABASE_SPOTS_TABLE + "." + SPOTS_FIELD_LOCATION_ID +
                " GROUP BY " + DATABASE_LOCATIONS_TABLE + "." + LOCATIONS_FIELD_ID + ", " + LOCATIONS_FIELD_NAME + " ORDER BY " + LOCATIONS_FIELD_NAME;

        return db.rawQuery(query, null);
    }


    public boolean existsLocation(String name){
        boolean success = false;
        String sLocations = "SELECT COUNT(*) FROM " + DATABASE_LOCATIONS_TABLE + " WHERE " + LOCATIONS_FIELD_NAME + " = ?";
        // COUNT(*) always returns exactly one row, so an unknown name gives 0 and the method
        // returns false. The statement is closed in finally.
        SQLiteStatement statement = db.compileStatement(sLocations);
        statement.bindString(1, String.valueOf(name));
        try {
            long count = statement.simpleQueryForLong();
            if (count > 0){
                success = true;
            }
        } catch (SQLiteDoneException e){
            return false;
        } finally {
            statement.close();
        }

        return success;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops both tables and recreates them through onCreate, so an upgrade keeps no data.
        db.execSQL("DROP TABLE " + DATABASE_LOCATIONS_TABLE);
        db.execSQL("DROP TABLE " + DATABASE_SPOTS_TABLE);
        onCreate(db);
    }

}
