/*
 * Stores the profile and the friends in an SQLite database with two tables. The friends table
 * repeats the user columns and adds one checkin per friend. Objects go in through userValues and
 * friendValues, which turn them into ContentValues, and come back out through readUser, which
 * fills the user fields from a cursor row. Friend writes either insert in bulk inside one
 * transaction or update each row and insert it when it is missing.
 */
package dalrotra.com.contactsmap.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dalrotra.com.contactsmap.foursquare.request.data.CheckinData;
import dalrotra.com.contactsmap.foursquare.request.data.FriendsData;
import dalrotra.com.contactsmap.foursquare.request.data.IData;
import dalrotra.com.contactsmap.foursquare.request.data.LocationData;
import dalrotra.com.contactsmap.foursquare.request.data.UserData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps the logged-in user's profile in the user table and the friends with their latest checkin
 * in the friends table.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contactsmap.db";
    /**
     * With version 1, onCreate builds both tables on first open.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_USER = "user";
    private static final String TABLE_FRIENDS = "friends";

    private static final String ID = "id";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String HOME_CITY = "home_city";
    private static final String GENDER = "gender";
    private static final String PHOTO_PREFIX = "photo_prefix";
    private static final String PHOTO_SUFFIX = "photo_suffix";
    private static final String PHOTO_LOCAL_PATH = "photo_local_path";
    private static final String CHECKIN_ID = "checkin_id";
    private static final String CREATED_AT = "created_at";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ADDRESS = "address";

    /**
     * Both tables share these columns, so readUser can read a row from either cursor. Because id
     * is INTEGER PRIMARY KEY, each table holds at most one row per id.
     */
    private static final String USER_COLUMNS = ID + " INTEGER PRIMARY KEY, " + FIRST_NAME + " TEXT, "
            + LAST_NAME + " TEXT, " + HOME_CITY + " TEXT, " + GENDER + " TEXT, " + PHOTO_PREFIX + " TEXT, "
            + PHOTO_SUFFIX + " TEXT, " + PHOTO_LOCAL_PATH + " TEXT";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_USER + " (" + USER_COLUMNS + ")");
        // Each friend row also holds a single checkin: its id, time, coordinates and address.
        db.execSQL("CREATE TABLE " + TABLE_FRIENDS + " (" + USER_COLUMNS + ", " + CHECKIN_ID + " TEXT, "
                + CREATED_AT + " INTEGER, " + LATITUDE + " REAL, " + LONGITUDE + " REAL, " + ADDRESS + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The stored user, or null before the first profile load.
     */
    public UserData getUserData() {
        // Every row is queried, but only the first is read.
        Cursor cursor = getReadableDatabase().query(TABLE_USER, null, null, null, null, null, null);
        try {
            // The id must be read first because the object is built from it. The cast holds
            // because readUser returns the same object it was given.
            return cursor.moveToFirst() ? (UserData) readUser(cursor, new UserData(cursor.getLong(cursor.getColumnIndexOrThrow(ID)))) : null;
        } finally {
            cursor.close();
        }
    }

    public void saveUserData(IData data) {
        // An id that is already stored fails the primary key. SQLiteDatabase.insert then returns
        // -1 without throwing, and the old row stays, so existing profiles go through
        // updateUserData.
        getWritableDatabase().insert(TABLE_USER, null, userValues(data));
    }

    public void updateUserData(IData data) {
        // When no row has this id, no rows change and nothing is inserted, unlike
        // updateFriendsData.
        getWritableDatabase().update(TABLE_USER, userValues(data), ID + " = ?", new String[]{String.valueOf(data.getId())});
    }

    public void removeUserData(IData data) {
        getWritableDatabase().delete(TABLE_USER, ID + " = ?", new String[]{String.valueOf(data.getId())});
    }

    public ArrayList<IData> getFriendData() {
        ArrayList<IData> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_FRIENDS, null, null, null, null, null, null);
        try {
            // The cursor starts before the first row, so moveToNext visits every row, and an empty
            // table gives an empty list.
            while (cursor.moveToNext()) {
                IData data = readUser(cursor, new FriendsData(cursor.getLong(cursor.getColumnIndexOrThrow(ID))));
                LocationData location = new LocationData(cursor.getDouble(cursor.getColumnIndexOrThrow(LATITUDE)),
                        cursor.getDouble(cursor.getColumnIndexOrThrow(LONGITUDE)));
                location.setFormattedAddress(cursor.getString(cursor.getColumnIndexOrThrow(ADDRESS)));
                CheckinData checkin = new CheckinData();
                checkin.setCheckinId(cursor.getString(cursor.getColumnIndexOrThrow(CHECKIN_ID)));
                checkin.setCreatedTime(cursor.getLong(cursor.getColumnIndexOrThrow(CREATED_AT)));
                checkin.setLocationData(location);
                data.setCheckinData(checkin);
                // The checkin and the friend share one LocationData object, so changing the
                // location through one is seen by the other.
                data.setLocationData(location);
                list.add(data);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void saveFriendData(Collection<IData> list) {
        SQLiteDatabase db = getWritableDatabase();
        // The transaction makes all the inserts a single commit. An exception before
        // setTransactionSuccessful rolls every one of them back.
        db.beginTransaction();
        try {
            for (IData data : list) {
                // A friend whose id is already stored gets -1 here instead of an exception, so the
                // loop goes on and the rest still commit.
                db.insert(TABLE_FRIENDS, null, friendValues(data));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the friends over their stored rows; a friend with no row yet is added.
     */
    public void updateFriendsData(Collection<IData> list) {
        // Each friend is a separate write with no shared transaction, so a failure partway through
        // leaves the earlier friends written.
        for (IData data : list) {
            updateFriendsData(data);
        }
    }

    public void updateFriendsData(IData data) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = friendValues(data);
        // update returns the number of rows changed. For example, friend 42 with no row gives 0,
        // so the same values are inserted as a new row.
        if (db.update(TABLE_FRIENDS, values, ID + " = ?", new String[]{String.valueOf(data.getId())}) == 0) {
            db.insert(TABLE_FRIENDS, null, values);
        }
    }

    public void removeAllFriendData() {
        // A null where clause deletes every row in the table.
        getWritableDatabase().delete(TABLE_FRIENDS, null, null);
    }

    /**
     * True while no friend is stored.
     */
    public boolean isEmpty() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_FRIENDS) == 0;
    }

    /**
     * Columns are found by name, so their order in the table does not matter. A missing column
     * throws IllegalArgumentException.
     */
    private static IData readUser(Cursor cursor, IData data) {
        data.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow(FIRST_NAME)));
        data.setLastName(cursor.getString(cursor.getColumnIndexOrThrow(LAST_NAME)));
        data.setHomeCity(cursor.getString(cursor.getColumnIndexOrThrow(HOME_CITY)));
        data.setGender(cursor.getString(cursor.getColumnIndexOrThrow(GENDER)));
        data.setPhotoPathPrefix(cursor.getString(cursor.getColumnIndexOrThrow(PHOTO_PREFIX)));
        data.setPhotoPathSuffix(cursor.getString(cursor.getColumnIndexOrThrow(PHOTO_SUFFIX)));
        data.setPhotoLocalPath(cursor.getString(cursor.getColumnIndexOrThrow(PHOTO_LOCAL_PATH)));
        return data;
    }

    /**
     * A photo path that is not known yet leaves the stored one as it is.
     */
    private static ContentValues userValues(IData data) {
        ContentValues values = new ContentValues();
        values.put(ID, data.getId());
        values.put(FIRST_NAME, data.getFirstName());
        values.put(LAST_NAME, data.getLastName());
        values.put(HOME_CITY, data.getHomeCity());
        values.put(GENDER, data.getGender());
        values.put(PHOTO_PREFIX, data.getPhotoPathPrefix());
        values.put(PHOTO_SUFFIX, data.getPhotoPathSuffix());
        // For example, an update with a null local path keeps the path already stored, while an
        // insert leaves that column NULL.
        if (data.getPhotoLocalPath() != null) {
            values.put(PHOTO_LOCAL_PATH, data.getPhotoLocalPath());
        }
        return values;
    }

    private static ContentValues friendValues(IData data) {
        ContentValues values = userValues(data);
        // Friends must carry both a checkin and a location; otherwise this throws
        // NullPointerException.
        CheckinData checkin = data.getCheckinData();
        values.put(CHECKIN_ID, checkin.getCheckinId());
        values.put(CREATED_AT, checkin.getCreatedTime());
        // The coordinates and address come from the friend's own location, not the checkin's. Rows
        // read by getFriendData have the same object in both places.
        values.put(LATITUDE, data.getLocationData().getLatitude());
        values.put(LONGITUDE, data.getLocationData().getLongitude());
        values.put(ADDRESS, data.getLocationData().getAddress());
        return values;
    }
}
