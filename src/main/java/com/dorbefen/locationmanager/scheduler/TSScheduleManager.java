/*
 * Turns the schedule string from Settings into weekly windows and switches tracking on and off by
 * alarm. start reports the current state to ScheduleAlarmService at once. reschedule finds the
 * next boundary, either the end of the current window or the next window start, and sets a single
 * wake-up alarm carrying the state to switch to. The schedule is parsed again from Settings on
 * every call, so edits take effect at the next start or reschedule.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Runs the schedule: a JSON array of entries "DAYS HH:mm-HH:mm" (DAYS a Calendar day-of-week,
 * 1 Sunday … 7 Saturday, or a range such as "2-6"), each a window in which tracking runs.
 * One alarm starts {@link ScheduleAlarmService} at the next change of state.
 */
public class TSScheduleManager {
    private static TSScheduleManager instance;

    public static synchronized TSScheduleManager getInstance() {
        if (instance == null) {
            instance = new TSScheduleManager();
        }
        return instance;
    }

    /**
     * Starts the ScheduleAlarmService at once with the state the schedule gives for now.
     */
    public void start(Context context) {
        Calendar now = Calendar.getInstance(Locale.US);
        context.startService(serviceIntent(context, windowAt(windows(), now) != null));
    }

    /**
     * Sets the alarm for the next change of state after now, or cancels it when there is no schedule.
     */
    public void reschedule(Context context, Calendar now, Boolean enabled) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<int[]> windows = windows();
        // With no windows the alarm is cancelled; PendingIntent matching ignores extras, so this
        // cancels the alarm whatever state it carried.
        if (windows.isEmpty()) {
            alarmManager.cancel(pendingIntent(context, enabled));
            return;
        }
        // A caller with enabled false is never treated as inside a window, so it always goes to
        // the next start with true.
        int[] current = enabled ? windowAt(windows, now) : null;
        // Example for "2 09:00-17:00": Monday 10:00 with enabled true gives Monday 17:00 and
        // false. Monday 10:00 with enabled false skips today's start, which has passed, and gives
        // next Monday 09:00 and true.
        Calendar next = (current != null) ? at(now, 0, current[2]) : nextStart(windows, now);
        boolean nextEnabled = current == null;
        TSLog.logger.info(TSLog.header("Next schedule event: " + nextEnabled + " at " + next.getTime()));
        alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pendingIntent(context, nextEnabled));
    }

    private Intent serviceIntent(Context context, boolean enabled) {
        Intent intent = new Intent(context, ScheduleAlarmService.class);
        // Boolean extra with the state the service is told to apply; its key comes through the two
        // pass-through helpers unchanged.
        intent.putExtra(TSScheduleManager$ScheduleEvent.decode(ScheduleEvent$ScheduleAlarmService.unmask("")), enabled);
        return intent;
    }

    private PendingIntent pendingIntent(Context context, boolean enabled) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent
        // carrying the newest extra. Setting an alarm with it replaces the earlier one, so at most
        // one alarm is pending.
        return PendingIntent.getService(context, 0, serviceIntent(context, enabled), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Each window as {dayOfWeek, startMinute, endMinute}.
    private List<int[]> windows() {
        List<int[]> windows = new ArrayList<>();
        try {
            JSONArray schedule = new JSONArray(Settings.getSchedule());
            for (int i = 0; i < schedule.length(); i++) {
                String[] parts = schedule.getString(i).trim().split("\\s+");
                // "2-6" gives days 2 to 6. A single day such as "1" has one part, so it is both
                // first and last, and a reversed range such as "6-2" yields nothing.
                String[] days = parts[0].split("-");
                String[] times = parts[1].split("-");
                int firstDay = Integer.parseInt(days[0]);
                int lastDay = Integer.parseInt(days[days.length - 1]);
                for (int day = firstDay; day <= lastDay; day++) {
                    // Example: "2-6 09:00-17:30" adds five windows, {2,540,1050} through
                    // {6,540,1050}.
                    windows.add(new int[] {day, minutes(times[0]), minutes(times[1])});
                }
            }
        } catch (JSONException | RuntimeException e) {
            // A bad entry ends parsing at that point, and windows from earlier entries are kept;
            // missing parts and non-numbers arrive here as runtime exceptions.
            TSLog.logger.error(TSLog.error("Invalid schedule: " + e.getMessage()));
        }
        return windows;
    }

    private static int minutes(String time) {
        String[] hm = time.split(":");
        // "09:30" gives 570; hours and minutes are not range-checked.
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    private static int[] windowAt(List<int[]> windows, Calendar now) {
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        for (int[] window : windows) {
            // The start is inclusive and the end exclusive, so "00:00-23:59" leaves out the minute
            // 23:59. A window whose end comes before its start, such as 22:00-02:00, contains no
            // minute.
            if (window[0] == now.get(Calendar.DAY_OF_WEEK) && window[1] <= minute && minute < window[2]) {
                return window;
            }
        }
        return null;
    }

    // The earliest window start after now, looking up to a week ahead.
    private static Calendar nextStart(List<int[]> windows, Calendar now) {
        // Offset 7 reaches the same weekday one week later, for when today's only start has
        // already passed.
        for (int offset = 0; offset <= 7; offset++) {
            Calendar earliest = null;
            for (int[] window : windows) {
                Calendar start = at(now, offset, window[1]);
                // The weekday is taken from the shifted date, and only starts strictly after now
                // count, so a start equal to now is skipped.
                if (window[0] == start.get(Calendar.DAY_OF_WEEK) && start.after(now) && (earliest == null || start.before(earliest))) {
                    earliest = start;
                }
            }
            if (earliest != null) {
                return earliest;
            }
        }
        return null;
    }

    private static Calendar at(Calendar now, int dayOffset, int minute) {
        // Cloning leaves the caller's now untouched. Adding to DAY_OF_MONTH rolls across month and
        // year ends, and zeroing seconds and milliseconds puts the time exactly on the minute.
        Calendar time = (Calendar) now.clone();
        time.add(Calendar.DAY_OF_MONTH, dayOffset);
        time.set(Calendar.HOUR_OF_DAY, minute / 60);
        time.set(Calendar.MINUTE, minute % 60);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }
}
