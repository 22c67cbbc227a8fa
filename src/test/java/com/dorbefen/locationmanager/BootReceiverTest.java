/*
 * Robolectric tests of boot handling. The first stores settings with tracking on, adds a geofence
 * and a listener, then checks that boot starts ScheduleAlarmService and that a fix near the
 * geofence produces one change event. The second flips one flag and checks that nothing starts.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofencesChangeEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.scheduler.ScheduleAlarmService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bootStartsSchedulerAndTracking() throws Exception {
        // The all-week window "1-7 00:00-23:59" covers nearly every minute, so the schedule is on
        // whenever the test runs.
        TestSupport.store(app, true, false, true, true, "[\"1-7 00:00-23:59\"]");
        GeofenceDAO.getInstance(app).create(TestSupport.geofence("home", 45.0, 7.0, 100));
        final List<GeofencesChangeEvent> events = new ArrayList<>();
        GeofenceManager.getInstance(app).addListener(events::add);

        new BootReceiver().onReceive(app, new Intent(""));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScheduleAlarmService.class.getName(), started.getComponent().getClassName());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // 0.0001 degrees of latitude is about 11 m, well inside the 100 m radius of "home".
        shadowOf(locationManager).simulateLocation(TestSupport.location(45.0001, 7.0, 1000L));
        // Location callbacks are queued on the main looper, so it must be idled before the events
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertEquals("home", events.get(0).toJson().getJSONArray("on").getJSONObject(0).getString("identifier"));
    }

    @Test
    public void stopOnTerminateOnlyWarns() throws Exception {
        // Differs from the first test's store call only in the second flag.
        TestSupport.store(app, true, true, true, true, "[\"1-7 00:00-23:59\"]");

        new BootReceiver().onReceive(app, new Intent(""));

        assertNull(shadowOf(app).getNextStartedService());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // An empty list of GPS requests shows that tracking never started.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
