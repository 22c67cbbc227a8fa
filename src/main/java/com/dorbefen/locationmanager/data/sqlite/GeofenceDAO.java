/*
 * Keeps geofences in one SQLite table keyed by identifier and answers proximity queries over them.
 * The create methods validate JSON input, write rows with replace-on-conflict and collect refusal
 * reasons in a list that getErrors exposes until the next create call. allWithinRadius scans every
 * row, measures distance in Java and returns the nearest geofences as TSGeofence objects. All
 * public methods synchronize on the single instance, so concurrent callers take turns.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.TSGeofence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored geofences: one SQLite row each, keyed by identifier.
 */
public class GeofenceDAO extends SQLiteOpenHelper {
    private static final String DATABASE = "geofences.db";
    private static final String TABLE = "geofences";

    private static GeofenceDAO instance;

    /**
     * Holds the reasons the latest create call refused geofences; each create swaps in a fresh
     * list, so earlier reasons are dropped.
     */
    private List<String> errors = new ArrayList<>();

    private GeofenceDAO(Context context) {
        super(context, DATABASE, null, 1);
    }

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key on identifier is what makes CONFLICT_REPLACE in insert overwrite a
        // geofence that is stored again under the same name.
        db.execSQL("CREATE TABLE " + TABLE + " (identifier TEXT PRIMARY KEY, latitude REAL NOT NULL, longitude REAL NOT NULL, radius REAL NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public synchronized int count() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    public synchronized boolean create(JSONObject json) {
        errors = new ArrayList<>();
        return insert(json);
    }

    public synchronized int create(JSONArray json) {
        errors = new ArrayList<>();
        int stored = 0;
        // Example: [valid A, the number 5, B without radius] stores 1 and leaves two errors, one
        // naming index 1 and one from the missing key.
        for (int i = 0; i < json.length(); i++) {
            JSONObject geofence = json.optJSONObject(i);
            if (geofence == null) {
                errors.add("Geofence " + i + " is not an object");
            } else if (insert(geofence)) {
                stored++;
            }
        }
        return stored;
    }

    /**
     * Returns the live list itself, which the next create call replaces rather than clears.
     */
    public synchronized List<String> getErrors() {
        return errors;
    }

    // Stores one geofence, replacing the row of the same identifier; notes why an invalid one is refused.
    private boolean insert(JSONObject json) {
        try {
            String identifier = json.getString("identifier");
            double latitude = json.getDouble("latitude");
            double longitude = json.getDouble("longitude");
            double radius = json.getDouble("radius");
            // The negated radius test also refuses a radius of zero, a negative one and NaN, and a
            // latitude of 91 or a longitude of -181 is refused as well. Missing or non-numeric
            // values never get this far, because the getters throw JSONException.
            if (identifier.isEmpty() || Math.abs(latitude) > 90 || Math.abs(longitude) > 180 || !(radius > 0)) {
                errors.add("Invalid geofence " + json);
                return false;
            }
            ContentValues values = new ContentValues();
            values.put("identifier", identifier);
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            values.put("radius", radius);
            // insertWithOnConflict reports failure as -1, so any other row id counts as stored.
            return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
        } catch (JSONException e) {
            errors.add(e.getMessage());
            return false;
        }
    }

    public synchronized boolean destroy(String identifier) {
        // True only when a row with that identifier existed and was deleted; an unknown identifier
        // gives false.
        return getWritableDatabase().delete(TABLE, "identifier = ?", new String[] {identifier}) > 0;
    }

    public synchronized void destroyAll() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * The geofences whose centre lies within radius metres of the point, nearest first, at most limit.
     */
    public synchronized List<TSGeofence> allWithinRadius(float radius, double latitude, double longitude, int limit) {
        List<TSGeofence> found = new ArrayList<>();
        // Keyed by object identity, because TSGeofence overrides neither equals nor hashCode;
        // every row gets its own object, so entries never collide.
        final Map<TSGeofence, Float> distances = new HashMap<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"identifier", "latitude", "longitude", "radius"}, null, null, null, null, null);
        try {
            float[] result = new float[1];
            while (cursor.moveToNext()) {
                Location.distanceBetween(latitude, longitude, cursor.getDouble(1), cursor.getDouble(2), result);
                // Distance is measured in metres to the geofence centre, not to its edge, and a
                // centre lying exactly at radius is included.
                if (result[0] <= radius) {
                    TSGeofence geofence = new TSGeofence(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3));
                    found.add(geofence);
                    distances.put(geofence, result[0]);
                }
            }
        } finally {
            cursor.close();
        }
        Collections.sort(found, new Comparator<TSGeofence>() {
            @Override
            public int compare(TSGeofence a, TSGeofence b) {
                return Float.compare(distances.get(a), distances.get(b));
            }
        });
        // Example: rows 300 m and 50 m away, with radius 1000 and limit 1, return only the 50 m
        // one. limit must not be negative, or subList throws.
        return new ArrayList<>(found.subList(0, Math.min(limit, found.size())));
    }
}
