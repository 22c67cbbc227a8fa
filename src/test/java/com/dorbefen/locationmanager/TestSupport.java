/*
 * Gives each test a fresh start and builds its inputs. reset reaches the private static field
 * named instance of GeofenceManager, BackgroundGeolocation and GeofenceDAO through reflection and
 * sets it to null, so the next test starts without the previous test's objects. store writes the
 * preference keys the settings are read from. geofence and location build the JSON and Location
 * inputs the other tests feed in.
 */
package com.dorbefen.locationmanager;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.settings.Settings;

import java.lang.reflect.Field;

import org.json.JSONObject;

/** Resets the process-wide singletons, as a new process would have them, and builds test data. */
public class TestSupport {
    /**
     * The manager is destroyed before its field is cleared, while the live object can still be
     * reached. The DAO is closed only after the manager and BackgroundGeolocation references are
     * dropped. A null field, as in the first test of a run, skips the destroy or close.
     */
    public static void reset() throws Exception {
        GeofenceManager manager = (GeofenceManager) getStatic(GeofenceManager.class);
        if (manager != null) {
            manager.destroy();
        }
        setStatic(GeofenceManager.class, null);
        setStatic(BackgroundGeolocation.class, null);
        GeofenceDAO dao = (GeofenceDAO) getStatic(GeofenceDAO.class);
        if (dao != null) {
            dao.close();
        }
        setStatic(GeofenceDAO.class, null);
    }

    /**
     * getDeclaredField throws NoSuchFieldException when the class itself declares no field named
     * instance. The test setup then fails loudly rather than skipping the reset.
     */
    private static Object getStatic(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, Object value) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Stores settings as the app would have left them. */
    public static void store(Context context, boolean startOnBoot, boolean stopOnTerminate, boolean enabled, boolean schedulerEnabled, String schedule) {
        // commit writes synchronously, unlike apply, so the values are on disk before the test
        // loads settings or starts a service. schedule is JSON array text such as ["1-7
        // 00:00-23:59"].
        context.getSharedPreferences(Settings.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("startOnBoot", startOnBoot)
                .putBoolean("stopOnTerminate", stopOnTerminate)
                .putBoolean("enabled", enabled)
                .putBoolean("schedulerEnabled", schedulerEnabled)
                .putString("schedule", schedule)
                .commit();
    }

    public static JSONObject geofence(String identifier, double latitude, double longitude, double radius) throws Exception {
        return new JSONObject().put("identifier", identifier).put("latitude", latitude).put("longitude", longitude).put("radius", radius);
    }

    /**
     * The time is in milliseconds, so tests can space fixes apart. For example, 1000 and 31000 are
     * 30 seconds apart.
     */
    public static Location location(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }
}
