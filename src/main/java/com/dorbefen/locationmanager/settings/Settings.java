/*
 * Holds the plug-in settings as one in-memory JSON object, filled from defaults at class load and
 * replaced by load and setEnabled. Every replacement goes through apply, which compares old and
 * new values by their string form and records the changed keys. When any key differs, apply posts
 * a ConfigChangeEvent on the default EventBus, and subscribers can then ask changed(key) which
 * values moved. load must run first for setEnabled to persist anything, because preferences stays
 * null until then.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plug-in's settings: kept in memory, stored in one SharedPreferences file.
 */
public class Settings {
    public static final String PREFS_NAME = "TSLocationManager";

    /**
     * Each name is both the SharedPreferences key and the key inside the JSON state.
     */
    public static final String ENABLED = "enabled";
    public static final String STOP_ON_TERMINATE = "stopOnTerminate";
    public static final String START_ON_BOOT = "startOnBoot";
    public static final String SCHEDULER_ENABLED = "schedulerEnabled";
    public static final String SCHEDULE = "schedule";
    public static final String GEOFENCE_PROXIMITY_RADIUS = "geofenceProximityRadius";
    public static final String GEOFENCE_INITIAL_TRIGGER_ENTRY = "geofenceInitialTriggerEntry";

    private static SharedPreferences preferences;
    private static JSONObject state = defaults();
    /**
     * Keys changed by the latest apply only; a later load or set replaces the whole set.
     */
    private static Set<String> changedKeys = new HashSet<>();

    /**
     * These values match the fallbacks in load, so loading empty preferences changes nothing and
     * posts no event.
     */
    private static JSONObject defaults() {
        JSONObject json = new JSONObject();
        try {
            json.put(ENABLED, false);
            json.put(STOP_ON_TERMINATE, false);
            json.put(START_ON_BOOT, false);
            json.put(SCHEDULER_ENABLED, false);
            json.put(SCHEDULE, "[]");
            json.put(GEOFENCE_PROXIMITY_RADIUS, 1000);
            json.put(GEOFENCE_INITIAL_TRIGGER_ENTRY, false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static synchronized void load(Context context) {
        // Replaces the whole state with the stored values, falling back key by key to the same
        // values as the defaults.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject loaded = new JSONObject();
        try {
            loaded.put(ENABLED, preferences.getBoolean(ENABLED, false));
            loaded.put(STOP_ON_TERMINATE, preferences.getBoolean(STOP_ON_TERMINATE, false));
            loaded.put(START_ON_BOOT, preferences.getBoolean(START_ON_BOOT, false));
            loaded.put(SCHEDULER_ENABLED, preferences.getBoolean(SCHEDULER_ENABLED, false));
            loaded.put(SCHEDULE, preferences.getString(SCHEDULE, "[]"));
            loaded.put(GEOFENCE_PROXIMITY_RADIUS, preferences.getInt(GEOFENCE_PROXIMITY_RADIUS, 1000));
            loaded.put(GEOFENCE_INITIAL_TRIGGER_ENTRY, preferences.getBoolean(GEOFENCE_INITIAL_TRIGGER_ENTRY, false));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        apply(loaded);
    }

    public static synchronized void setEnabled(boolean enabled) {
        if (preferences != null) {
            // SharedPreferences.apply writes to disk asynchronously; the in-memory state is
            // updated right after, so getters see the new value at once.
            preferences.edit().putBoolean(ENABLED, enabled).apply();
        }
        // getState hands back a copy, so the put below touches nothing shared until apply swaps it
        // in.
        JSONObject next = getState();
        try {
            next.put(ENABLED, enabled);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        apply(next);
    }

    // Takes the new values, notes which keys changed and posts a ConfigChangeEvent when any did.
    private static void apply(JSONObject next) {
        Set<String> changed = new HashSet<>();
        Iterator<String> keys = next.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Comparing string forms treats Integer 1000 and Long 1000 as equal, and a key missing
            // on one side compares as "null". Only keys present in next are checked.
            if (!String.valueOf(state.opt(key)).equals(String.valueOf(next.opt(key)))) {
                changed.add(key);
            }
        }
        state = next;
        changedKeys = changed;
        if (!changed.isEmpty()) {
            // Posted after state and changedKeys are set, so subscribers already see the new
            // values.
            EventBus.getDefault().post(new ConfigChangeEvent());
        }
    }

    public static synchronized boolean changed(String key) {
        return changedKeys.contains(key);
    }

    public static synchronized JSONObject getState() {
        try {
            // Copies through the JSON text, so callers can edit the result freely.
            return new JSONObject(state.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void print() {
        try {
            TSLog.logger.info(TSLog.header("Settings") + getState().toString(2));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }

    /**
     * The opt getters fall back to false, an empty string or 0 when a key is missing.
     */
    public static boolean getEnabled() { return state.optBoolean(ENABLED); }
    public static boolean getStopOnTerminate() { return state.optBoolean(STOP_ON_TERMINATE); }
    public static boolean getStartOnBoot() { return state.optBoolean(START_ON_BOOT); }
    public static boolean getSchedulerEnabled() { return state.optBoolean(SCHEDULER_ENABLED); }
    public static String getSchedule() { return state.optString(SCHEDULE); }
    public static int getGeofenceProximityRadius() { return state.optInt(GEOFENCE_PROXIMITY_RADIUS); }
    public static boolean getGeofenceInitialTriggerEntry() { return state.optBoolean(GEOFENCE_INITIAL_TRIGGER_ENTRY); }
}
