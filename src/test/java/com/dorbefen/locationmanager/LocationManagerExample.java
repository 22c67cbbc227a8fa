/*
 * Robolectric walk-through that plays the system, the host app and the JavaScript side, and prints
 * what the plug-in does in reply. boot covers boot with and without stopOnTerminate, plus a real
 * boot broadcast. schedule runs ScheduleAlarmService for both states and shows the alarm each one
 * leaves. geofences drives the create, destroy and listener calls and then tracking, and pager
 * registers JavaScript-side touch handlers for the pager view. The tests print rather than assert,
 * so their value lies in the output.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSGeofencesChangeCallback;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.scheduler.ScheduleAlarmService;
import com.dorbefen.locationmanager.scheduler.ScheduleEvent;
import com.tellalix.tns.pager.TNSViewPager;
import com.tns.Runtime;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Does what Android, the app and NativeScript would do, and prints what the project's code did.
 * Run with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerExample {
    private Application app;
    /**
     * Used by several tests to count GPS requests and to feed simulated fixes.
     */
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Prints each outcome, so the output shows which geofence calls succeed and which fail, and
     * with what text.
     */
    private final TSCallback callback = new TSCallback() {
        @Override public void onSuccess() { System.out.println("  -> onSuccess"); }
        @Override public void onFailure(String error) { System.out.println("  -> onFailure: " + error); }
    };

    private final TSGeofencesChangeCallback listener = new TSGeofencesChangeCallback() {
        @Override public void onGeofencesChange(GeofencesChangeEvent event) { System.out.println("  listener: " + event.toJson()); }
    };

    /**
     * Called only while schedule has this object registered on the EventBus.
     */
    @Subscribe
    public void onSchedule(ScheduleEvent event) {
        System.out.println("  ScheduleEvent: enabled=" + event.enabled + " state=" + event.state);
    }

    private void deliver(double latitude, double longitude, long time) {
        System.out.println("location " + latitude + "," + longitude + " at " + time + " ms");
        shadowOf(locationManager).simulateLocation(TestSupport.location(latitude, longitude, time));
        // Fixes reach BackgroundGeolocation through the main looper it registered with, so idling
        // runs the queued callbacks before the next print.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boot() throws Exception {
        System.out.println("== Boot: startOnBoot, enabled, scheduler on");
        // Same settings as the first case of BootReceiverTest, with "home" at the point delivered
        // below.
        TestSupport.store(app, true, false, true, true, "[\"1-7 00:00-23:59\"]");
        com.dorbefen.locationmanager.data.sqlite.GeofenceDAO.getInstance(app).create(TestSupport.geofence("home", 45.0, 7.0, 100));
        new BootReceiver().onReceive(app, new Intent(""));
        Intent started = shadowOf(app).getNextStartedService();
        // Reads the state extra, falling back to false when it is absent.
        System.out.println("started service: " + started.getComponent().getShortClassName() + " enabled=" + started.getBooleanExtra("", false));
        System.out.println("GPS listeners: " + shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        GeofenceManager.getInstance(app).addListener(listener);
        // Delivered after the listener is added, so the resulting change event is printed.
        deliver(45.0, 7.0, 1000L);

        System.out.println("== Boot: stopOnTerminate");
        TestSupport.reset();
        // Only the second flag differs from the first scenario.
        TestSupport.store(app, true, true, true, true, "[\"1-7 00:00-23:59\"]");
        new BootReceiver().onReceive(app, new Intent(""));
        System.out.println("started service: " + shadowOf(app).getNextStartedService());

        System.out.println("== A real BOOT_COMPLETED broadcast");
        // setPackage limits delivery to this app's receivers, and idling the main looper lets the
        // queued broadcast be handled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void schedule() throws Exception {
        EventBus.getDefault().register(this);
        // The shadow records alarms instead of scheduling them, so each one can be read back.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        TestSupport.store(app, false, false, false, true, "[\"1-7 00:00-23:59\"]");
        // For this all-week schedule, reschedule at 10:00 with true gives 23:59 the same day and
        // false; with false it gives 00:00 the next day and true.
        for (boolean enabled : new boolean[] {true, false}) {
            System.out.println("== ScheduleAlarmService enabled=" + enabled);
            // Creates, runs and destroys the service synchronously on the test thread.
            Robolectric.buildIntentService(ScheduleAlarmService.class, new Intent(app, ScheduleAlarmService.class).putExtra("", enabled))
                    .create().handleIntent().destroy();
            // getNextScheduledAlarm also removes the alarm, so the next pass reads the alarm set
            // in that pass.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            System.out.println("  next alarm: " + new java.util.Date(alarm.triggerAtTime) + " enabled=" + shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("", false));
            System.out.println("  GPS listeners: " + shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        }
        System.out.println("== ScheduleAlarmService with schedulerEnabled false");
        TestSupport.store(app, false, false, false, false, "[\"1-7 00:00-23:59\"]");
        Robolectric.buildIntentService(ScheduleAlarmService.class, new Intent(app, ScheduleAlarmService.class).putExtra("", true))
                .create().handleIntent().destroy();
        // peekNextScheduledAlarm only looks and leaves the queue as it is.
        System.out.println("  alarm set: " + (alarms.peekNextScheduledAlarm() != null));
        // Unregistering keeps later tests from delivering ScheduleEvents to this instance.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void geofences() throws Exception {
        GeofenceManager manager = GeofenceManager.getInstance(app);
        System.out.println("== createGeofence A, B, one without latitude");
        manager.createGeofence(TestSupport.geofence("A", 45.0, 7.0, 100), callback);
        manager.createGeofence(TestSupport.geofence("B", 46.0, 7.0, 100), callback);
        // C lacks a latitude; GeofenceDAO.insert turns such an object into an error text instead
        // of a row.
        manager.createGeofence(new JSONObject().put("identifier", "C").put("longitude", 7).put("radius", 100), callback);
        System.out.println("== createGeofences [], [D, E]");
        // An empty array stores nothing, and GeofenceDAO.create returns 0 for it.
        manager.createGeofences(new JSONArray(), callback);
        manager.createGeofences(new JSONArray().put(TestSupport.geofence("D", 10, 10, 100)).put(TestSupport.geofence("E", 11, 10, 100)), callback);
        System.out.println("== destroyGeofence D, unknown; destroyGeofences [E]");
        manager.destroyGeofence("D", callback);
        // GeofenceDAO.destroy returns false for an identifier that has no row.
        manager.destroyGeofence("unknown", callback);
        manager.destroyGeofences(Collections.singletonList("E"), callback);
        // the manager recounts the store 250 ms later on a background thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A real-time wait, because idling the main looper does not run the background thread.
        Thread.sleep(500);

        System.out.println("== tracking with a listener");
        // Settings are loaded here only if this call creates the instance.
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app, new Intent());
        manager.addListener(listener);
        // Starts GeofenceManager, then asks for GPS updates at every fix.
        bgGeo.startOnSchedule();
        deliver(45.0, 7.0, 1000L);
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        System.out.println("  broadcast " + broadcast.getAction() + ": " + broadcast.getStringExtra(""));
        // B's centre, about 111 km north of A, 30 s after the first fix.
        deliver(46.0, 7.0, 31000L);
        System.out.println("== stop tracking");
        // Removes the GPS listener first, then stops GeofenceManager.
        bgGeo.stopOnSchedule();

        System.out.println("== removeListener, then a refresh");
        manager.removeListener("", listener);
        // Tracking runs again, but with the listener removed, the fix below prints nothing from
        // it.
        bgGeo.startOnSchedule();
        deliver(45.0, 7.0, 61000L);
        System.out.println("  (no listener output above)");
        manager.clearListeners();
        System.out.println("== destroyGeofences []");
        // Destroying an empty list shows what the callback receives when there is nothing to
        // remove.
        manager.destroyGeofences(Collections.<String>emptyList(), callback);
    }

    @Test
    public void pager() {
        System.out.println("== NativeScript pager: the JavaScript side claims move gestures only");
        Map<String, Runtime.JSMethod> methods = new HashMap<>();
        // Acts as the JavaScript override: it returns true only for moves, so the pager takes over
        // a move and lets a down pass through.
        methods.put("onInterceptTouchEvent", (instance, args) -> {
            MotionEvent event = (MotionEvent) args[0];
            System.out.println("  JS onInterceptTouchEvent(" + MotionEvent.actionToString(event.getAction()) + ")");
            return event.getAction() == MotionEvent.ACTION_MOVE;
        });
        // Claims every event it is given.
        methods.put("onTouchEvent", (instance, args) -> {
            System.out.println("  JS onTouchEvent(" + MotionEvent.actionToString(((MotionEvent) args[0]).getAction()) + ")");
            return true;
        });
        Runtime.register(TNSViewPager.class, methods);
        // Both constructors, with and without attributes, are run against the same registered
        // handlers.
        for (TNSViewPager pager : new TNSViewPager[] {new TNSViewPager(app), new TNSViewPager(app, null)}) {
            System.out.println("down handled: " + pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
            // A move 70 px to the right, 10 ms after the down.
            System.out.println("move handled: " + pager.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 10, 0)));
        }
    }
}
