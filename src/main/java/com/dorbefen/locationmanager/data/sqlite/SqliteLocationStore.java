package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.dorbefen.locationmanager.data.LocationDatabase;
import com.dorbefen.locationmanager.data.LocationRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SqliteLocationStore implements LocationDatabase {

    private static final String TAG = Strings.decode("");
    private Context context;

    public SqliteLocationStore(Context context) {
        this.context = context;
    }
    /**
     * Fetches all LocationRecords from db.
     * @return List<LocationRecord>
     */
    @Override
    public List<LocationRecord> getAll() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<LocationRecord> records = new ArrayList<LocationRecord>();

        try {
            DatabaseHelper helper = new DatabaseHelper(this.context);
            db = helper.getReadableDatabase();

            cursor = db.query(
                    false,
                    Strings.decode(""),
                    null, null, null, null, null, null, null
            );

            while(cursor.moveToNext()) {
                LocationRecord record = readRecord(cursor);
                records.add(record);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
        }
        return records;
    }

    /**
     * Fetches all "unsent" records.  The fetch will *then* mark each record as "sent" withOUT
     * deleting them.
     * @return List<LocationRecord>
     */
    @Override
    public List<LocationRecord> takeUnsent() {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        List<LocationRecord> records = new ArrayList<LocationRecord>();

        try {
            DatabaseHelper helper = new DatabaseHelper(this.context);
            db = helper.getWritableDatabase();

            cursor = db.query(false, Strings.decode(""), null,
                    Strings.decode(""), null,
                    null, null, null, null);

            List<Integer> ids = new ArrayList<Integer>();
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
                records.add(readRecord(cursor));
            }

            ContentValues valuesToUpdate = new ContentValues();
            valuesToUpdate.put(Strings.decode(""), 1);

            int updated = db.update(
                    Strings.decode(""),
                    valuesToUpdate,
                    Strings.decode("") + TextUtils.join(Strings.decode(""), ids) + Strings.decode(""),
                    null
            );
            Log.i(TAG, Strings.decode("") + updated + Strings.decode(""));
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
        }
        return records;
    }

    /**
     * Mark a location "unsent".
     *
     * @param record a LocationRecord
     */
    @Override
    public boolean markUnsent(LocationRecord record) {
        DatabaseHelper helper = new DatabaseHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put(Strings.decode(""), 0);

        int rowsAffected = db.update(
                Strings.decode(""),
                values,
                Strings.decode(""),
                new String[] { record.id.toString() }
        );
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return (rowsAffected == 1);
    }

    /**
     * Resets the "SENT" boolean for all locations back to false.
     */
    @Override
    public boolean resetAll() {
        DatabaseHelper helper = new DatabaseHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = new ContentValues();
        values.put(Strings.decode(""), 0);

        int rowsAffected = db.update(
                Strings.decode(""),
                values,
                null,
                null
        );
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return (rowsAffected >= 0);
    }

    /**
     * Persist a location record into db
     * @param params the location as JSON
     */
    @Override
    public boolean insert(JSONObject params) {
        DatabaseHelper helper = new DatabaseHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();

        ContentValues values = toContentValues(params);
        long newRowId = db.insert(Strings.decode(""), null, values);

        try {
            String uuid = params.getString(Strings.decode(""));
            Log.d(TAG, Strings.decode("") + newRowId + Strings.decode("") + uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        return (newRowId > -1);
    }
    /**
     * Destroys a single stored LocationRecord.
     * @param id the record id
     */
    @Override
    public void deleteById(int id) {
        DatabaseHelper helper;
        SQLiteDatabase db;
        helper = new DatabaseHelper(this.context);
        db = helper.getWritableDatabase();
        db.beginTransaction();

        Log.i(TAG, Strings.decode("") + id + Strings.decode(""));

        db.delete(Strings.decode(""),
                Strings.decode("") + id + Strings.decode(""), null);

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Destroys a single stored LocationRecord.
     * @param record a LocationRecord
     */
    @Override
    public boolean delete(LocationRecord record) {
        DatabaseHelper helper = new DatabaseHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();

        Integer rowsAffected = db.delete(Strings.decode(""),
                Strings.decode(""), new String[] { record.id.toString() });

        if (rowsAffected == 1) {
            Log.i(TAG, Strings.decode("") + record.uuid);
        } else {
            Log.i(TAG, Strings.decode("") + record.uuid);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        return (rowsAffected == 1);
    }
    /**
     * Batch-destroy a list of LocationRecords.
     * @param records an array (List<LocationRecord>)
     */
    @Override
    public void deleteBatch(List<LocationRecord> records) {
        List<Long> ids = new ArrayList<Long>();
        for (LocationRecord record : records) {
            ids.add(record.id);
        }

        DatabaseHelper helper = new DatabaseHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();

        Integer rowsAffected = db.delete(Strings.decode(""),
                Strings.decode("") + TextUtils.join(Strings.decode(""), ids) + Strings.decode(""), null);

        if (rowsAffected == records.size()) {
            Log.i(TAG, Strings.decode("") + rowsAffected + Strings.decode(""));
            for (LocationRecord record : records) {
                record.sent = true;
            }
        } else {
            Log.i(TAG, Strings.decode("") + rowsAffected + Strings.decode(""));
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Wipes everything from the database's locations table.
     */
    @Override
    public boolean clear() {
        DatabaseHelper helper = new DatabaseHelper(this.context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        db.delete(Strings.decode(""), null, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        return true;
    }

    /**
     * Returns the number of records in the locations table.
     */
    @Override
    public int count() {
        DatabaseHelper helper = new DatabaseHelper(this.context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(Strings.decode(""), null );
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    // PRIVATE

    private LocationRecord readRecord(Cursor cursor) {
        String params   = cursor.getString(cursor.getColumnIndex(Strings.decode("")));
        String uuid     = cursor.getString(cursor.getColumnIndex(Strings.decode("")));

        LocationRecord record = new LocationRecord(
                this,
                cursor.getInt(cursor.getColumnIndex(Strings.decode(""))),
                params,
                uuid
        );
        return record;
    }

    /**
     * Builds the row values of a location record from its JSON.
     * @param params the location as JSON
     */
    private ContentValues toContentValues(JSONObject params) {
        ContentValues values = new ContentValues();
        try {
            values.put(Strings.decode(""), params.toString());
            values.put(Strings.decode(""), params.getString(Strings.decode("")));
            values.put(Strings.decode(""), 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }
}
