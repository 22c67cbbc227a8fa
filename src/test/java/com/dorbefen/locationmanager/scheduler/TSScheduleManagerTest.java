/*
 * Each assertNext call stores a schedule, loads it into Settings and asks TSScheduleManager to
 * reschedule from a fixed now and tracking state. It then reads back the one alarm. Its trigger
 * time must be the next window edge, and the boolean extra of its pending intent must be the state
 * to switch to. Entries are a day or day range followed by a time window, with days numbered as
 * Calendar's DAY_OF_WEEK numbers them.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The next-change rule: when the alarm goes off and with which state. */
@RunWith(RobolectricTestRunner.class)
public class TSScheduleManagerTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    // 2026-12-16 is a Wednesday (day 4).
    private static Calendar at(int day, int hour, int minute) {
        // Locale.US gives a week that starts on Sunday. clear() zeroes seconds and milliseconds,
        // so trigger times compare exactly to the minute.
        Calendar calendar = Calendar.getInstance(Locale.US);
        calendar.clear();
        calendar.set(2026, Calendar.DECEMBER, day, hour, minute);
        return calendar;
    }

    private void assertNext(String schedule, Calendar now, boolean enabled, Calendar expected, boolean expectedState) {
        TestSupport.store(app, false, false, false, true, schedule);
        Settings.load(app);
        TSScheduleManager.getInstance().reschedule(app, now, enabled);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(expected.getTimeInMillis(), alarm.triggerAtTime);
        // The default is the opposite of the expected state, so a missing extra fails instead of
        // passing by chance.
        assertEquals(expectedState, shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("", !expectedState));
    }

    @Test
    public void insideWindowAlarmsAtItsEnd() {
        assertNext("[\"4 09:00-17:00\"]", at(16, 10, 0), true, at(16, 17, 0), false);
    }

    @Test
    public void beforeFirstWindowAlarmsAtItsStart() {
        // At 8:00, with two windows that day, the earlier start at 9:00 comes first.
        assertNext("[\"4 09:00-17:00\", \"4 18:00-19:00\"]", at(16, 8, 0), false, at(16, 9, 0), true);
    }

    @Test
    public void afterWeeksLastWindowAlarmsNextWeek() {
        // At 18:00 on Wednesday the 16th, both the Monday and Wednesday windows are past. The next
        // start is Monday the 21st at 9:00, five days later.
        assertNext("[\"2 09:00-17:00\", \"4 09:00-17:00\"]", at(16, 18, 0), false, at(21, 9, 0), true);
    }

    @Test
    public void dayRangeCoversEachDay() {
        // 2-6 is Monday to Friday. After Thursday the 17th's window ends, Friday the 18th at 9:00
        // is next.
        assertNext("[\"2-6 09:00-17:00\"]", at(17, 18, 0), false, at(18, 9, 0), true);
    }

    @Test
    public void noScheduleCancelsTheAlarm() {
        TestSupport.store(app, false, false, false, true, "[\"4 09:00-17:00\"]");
        Settings.load(app);
        // The first reschedule sets an alarm for 9:00, and after the empty schedule is loaded the
        // second must cancel it. peekNextScheduledAlarm reads without removing.
        TSScheduleManager.getInstance().reschedule(app, at(16, 8, 0), false);
        TestSupport.store(app, false, false, false, true, "[]");
        Settings.load(app);
        TSScheduleManager.getInstance().reschedule(app, at(16, 8, 0), false);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
