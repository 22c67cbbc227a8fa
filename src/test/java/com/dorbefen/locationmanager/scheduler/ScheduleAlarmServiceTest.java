/*
 * Runs ScheduleAlarmService once per call to run, as an alarm would start it, and checks what it
 * leaves behind. That means the enabled setting, the next scheduled alarm, GPS location requests
 * and the ScheduleEvents posted on the default EventBus. This test object receives those events
 * through onSchedule between setUp and tearDown.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAlarmServiceTest {
    private Application app;
    public final List<ScheduleEvent> events = new ArrayList<>();

    @Subscribe
    public void onSchedule(ScheduleEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // The default bus is process-wide, so unregistering in tearDown keeps this instance from
        // recording events of later tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private void run(boolean enabled) {
        // The boolean extra asks for tracking on or off. create, handleIntent and destroy give the
        // service one full lifecycle, with onHandleIntent run on the test thread before run
        // returns.
        Intent intent = new Intent(app, ScheduleAlarmService.class).putExtra("", enabled);
        Robolectric.buildIntentService(ScheduleAlarmService.class, intent).create().handleIntent().destroy();
    }

    @Test
    public void alarmTurnsTrackingOnThenOff() {
        // The schedule covers every day almost all day, the scheduler is on and tracking starts
        // off.
        TestSupport.store(app, false, false, false, true, "[\"1-7 00:00-23:59\"]");
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // Turning on sets enabled, schedules the next alarm and requests GPS updates. Turning off
        // below removes the requests, and each run posts one event carrying its state.
        run(true);
        assertTrue(Settings.getEnabled());
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        run(false);
        assertFalse(Settings.getEnabled());
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(2, events.size());
        assertTrue(events.get(0).enabled);
        assertFalse(events.get(1).enabled);
    }

    @Test
    public void disabledSchedulerOnlyWarns() {
        // Same schedule but with the scheduler off, so the run changes nothing: no enabled flag,
        // no alarm, no event.
        TestSupport.store(app, false, false, false, false, "[\"1-7 00:00-23:59\"]");

        run(true);

        assertFalse(Settings.getEnabled());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(events.isEmpty());
    }
}
