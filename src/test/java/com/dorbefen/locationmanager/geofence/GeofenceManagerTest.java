/*
 * Drives GeofenceManager through its callbacks and listeners. callback records each onSuccess or
 * onFailure as text in answers, and listener keeps each GeofencesChangeEvent as JSON in events, so
 * tests check order and content afterwards. The tests cover storing and removing geofences,
 * monitoring driven by simulated GPS fixes after BackgroundGeolocation starts on schedule, removal
 * of listeners, and a refresh racing location updates on two threads. ids reduces an event's on
 * list to identifiers so that expected strings stay short.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofencesChangeCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceManagerTest {
    private Application app;
    private final List<String> answers = new ArrayList<>();
    /**
     * Answers are appended in call order, so index i is the result of the i-th call. The asserts
     * read them right after the calls without idling a looper, so each call must answer before it
     * returns.
     */
    private final TSCallback callback = new TSCallback() {
        @Override public void onSuccess() { answers.add("ok"); }
        @Override public void onFailure(String error) { answers.add("failed: " + error); }
    };
    private final List<JSONObject> events = new ArrayList<>();
    private final TSGeofencesChangeCallback listener = new TSGeofencesChangeCallback() {
        @Override public void onGeofencesChange(GeofencesChangeEvent event) { events.add(event.toJson()); }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void storeCreatesAndDestroysGeofences() throws Exception {
        GeofenceManager manager = GeofenceManager.getInstance(app);
        manager.createGeofence(TestSupport.geofence("a", 45, 7, 100), callback);
        // This entry lacks latitude, and the failure text must name that field.
        manager.createGeofence(new JSONObject().put("identifier", "bad").put("longitude", 7).put("radius", 100), callback);
        // An empty array fails rather than succeeding with nothing.
        manager.createGeofences(new JSONArray(), callback);
        manager.createGeofences(new JSONArray().put(TestSupport.geofence("b", 46, 7, 100)), callback);
        manager.destroyGeofence("a", callback);
        // Destroying an identifier that was never stored fails.
        manager.destroyGeofence("unknown", callback);

        assertEquals("ok", answers.get(0));
        assertTrue(answers.get(1).startsWith("failed: ") && answers.get(1).contains("latitude"));
        assertTrue(answers.get(2).startsWith("failed"));
        assertEquals(Arrays.asList("ok", "ok"), answers.subList(3, 5));
        assertTrue(answers.get(5).startsWith("failed"));
        assertEquals(1, GeofenceDAO.getInstance(app).count());
        // An empty list removes all geofences: b is included, and count goes from 1 to 0.
        manager.destroyGeofences(Collections.<String>emptyList(), callback);
        assertEquals(0, GeofenceDAO.getInstance(app).count());
    }

    @Test
    public void trackingMonitorsNearbyGeofences() throws Exception {
        GeofenceDAO.getInstance(app).create(TestSupport.geofence("A", 45.0, 7.0, 100));
        GeofenceDAO.getInstance(app).create(TestSupport.geofence("B", 46.0, 7.0, 100));
        // startOnBoot, stopOnTerminate and enabled are false, schedulerEnabled is true and the
        // schedule is empty. Tracking is started by startOnSchedule below.
        TestSupport.store(app, false, false, false, true, "[]");
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app, new Intent());
        GeofenceManager.getInstance(app).addListener(listener);
        bgGeo.startOnSchedule();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // The first fix, at A, gives A on. The second, 30 s later and about 111 km north at B,
        // gives B on and A off.
        shadowOf(locationManager).simulateLocation(TestSupport.location(45.0, 7.0, 1000L));
        shadowOf(locationManager).simulateLocation(TestSupport.location(46.0, 7.0, 31000L));
        // Idling runs what the fixes posted to the main looper. Stopping afterwards gives the
        // third event, with empty on and off lists.
        shadowOf(Looper.getMainLooper()).idle();
        bgGeo.stopOnSchedule();

        assertEquals("{\"on\":[\"A\"],\"off\":[]}", ids(events.get(0)));
        assertEquals("{\"on\":[\"B\"],\"off\":[\"A\"]}", ids(events.get(1)));
        assertEquals("{\"on\":[],\"off\":[]}", ids(events.get(2)));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last three broadcasts match the three events, so size minus 3 is the broadcast for
        // the first event. Its action and extra must match the listener's first event.
        Intent first = broadcasts.get(broadcasts.size() - 3);
        assertEquals(BackgroundGeolocation.getBroadcastAction(""), first.getAction());
        assertEquals(events.get(0).toString(), first.getStringExtra(""));
    }

    @Test
    public void removedListenersGetNoEvents() throws Exception {
        GeofenceDAO.getInstance(app).create(TestSupport.geofence("A", 45.0, 7.0, 100));
        GeofenceManager manager = GeofenceManager.getInstance(app);
        manager.start();
        manager.addListener(listener);
        // One listener is removed and the other cleared, so the fix inside A below must reach
        // neither.
        manager.removeListener("", listener);
        final List<GeofencesChangeEvent> other = new ArrayList<>();
        manager.addListener(other::add);
        manager.clearListeners();
        manager.onLocationUpdate(TestSupport.location(45.0, 7.0, 0L), false);
        assertTrue(events.isEmpty());
        assertTrue(other.isEmpty());
    }

    // A refresh on a background thread while locations arrive on the main thread: each evaluation walks the
    // monitored geofences while the other one swaps 100 of them in and out.
    @Test
    public void refreshOnAnotherThreadDuringLocationUpdates() throws Exception {
        // Two clusters of 100 geofences, X at latitude 45 and Y at 46, with longitudes about 1 m
        // apart. Every fix therefore falls near one whole cluster.
        JSONArray geofences = new JSONArray();
        for (int i = 0; i < 100; i++) {
            geofences.put(TestSupport.geofence("X" + i, 45.0, 7.0 + i * 0.00001, 100));
            geofences.put(TestSupport.geofence("Y" + i, 46.0, 7.0 + i * 0.00001, 100));
        }
        GeofenceDAO.getInstance(app).create(geofences);
        final GeofenceManager manager = GeofenceManager.getInstance(app);
        manager.start();
        // One update before the race, so that the X geofences are already monitored when the
        // threads start.
        manager.onLocationUpdate(TestSupport.location(45.0, 7.0, 0L), false);
        final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread refresher = new Thread(() -> {
            try {
                for (int i = 0; i < 200; i++) {
                    manager.refresh();
                }
            } catch (Throwable e) {
                failures.add(e);
            }
        });
        refresher.start();
        // Odd i sends a fix at 46 and even i a fix at 45, so each update swaps the whole monitored
        // set. i is also the fix time, and the loop ends early once the refresher finishes.
        for (int i = 1; i <= 200 && refresher.isAlive(); i++) {
            manager.onLocationUpdate(TestSupport.location(45.0 + i % 2, 7.0, i), i % 2 == 1);
        }
        refresher.join();
        // Exceptions on the main thread fail the test directly. Those on the refresher are
        // collected, and the list must be empty.
        assertEquals(Collections.emptyList(), failures);
    }

    /**
     * Replaces each on entry, a geofence object, by its identifier and keeps off as it is. This
     * gives strings such as {"on":["B"],"off":["A"]}.
     */
    private static String ids(JSONObject event) throws Exception {
        JSONArray on = event.getJSONArray("on");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < on.length(); i++) {
            ids.put(on.getJSONObject(i).getString("identifier"));
        }
        return new JSONObject().put("on", ids).put("off", event.getJSONArray("off")).toString();
    }
}
