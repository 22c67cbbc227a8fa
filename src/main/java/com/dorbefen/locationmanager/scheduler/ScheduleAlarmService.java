/*
 * Handles a scheduler alarm on the IntentService worker thread. The alarm's boolean flag becomes
 * the stored enabled setting before the next event is scheduled, so the reschedule call sees the
 * new value. Tracking then starts or stops to match the flag, and a ScheduleEvent is posted last.
 * When the scheduler setting is off, the service warns and stops without changing anything.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles a scheduler alarm: applies the scheduled enabled state, reschedules the next event,
 * starts or stops tracking and posts a {@link ScheduleEvent} on the {@link org.greenrobot.eventbus.EventBus}.
 *
 *@see TSScheduleManager
 **/
public class ScheduleAlarmService extends IntentService {
    /**
     * Built from the same decode call as the name passed to super in the constructor.
     */
    public static String threadName = TSScheduleManager$ScheduleEvent.decode(ScheduleEvent$ScheduleAlarmService.unmask(""));

    /**
     * IntentService requires a worker-thread name, and the system instantiates the service through
     * this no-argument constructor.
     */
    public ScheduleAlarmService(){
        super(TSScheduleManager$ScheduleEvent.decode(ScheduleEvent$ScheduleAlarmService.unmask("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra reads as false, so the stop-tracking branch runs.
        Boolean enabled = intent.getBooleanExtra(TSScheduleManager$ScheduleEvent.decode(ScheduleEvent$ScheduleAlarmService.unmask("")), false);
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(getApplicationContext(), intent);

        // Must run before the getSchedulerEnabled check so that check reads stored values.
        Settings.load(getApplicationContext());

        if (!Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(TSLog.warn(TSScheduleManager$ScheduleEvent.decode(ScheduleEvent$ScheduleAlarmService.unmask(""))));
            // Returning here skips rescheduling, so this alarm chain ends while the scheduler is
            // disabled.
            stopSelf();
            return;
        }
        TSLog.logger.info(TSLog.header(TSScheduleManager$ScheduleEvent.decode(ScheduleEvent$ScheduleAlarmService.unmask("")) + enabled));

        Settings.setEnabled(enabled);
        // Reschedule the next event.
        TSScheduleManager.getInstance().reschedule(getApplicationContext(), Calendar.getInstance(Locale.US), Boolean.valueOf(Settings.getEnabled()));

        if (enabled) {
            bgGeo.startOnSchedule();
        } else {
            bgGeo.stopOnSchedule();
        }
        // Post the schedule event.
        EventBus.getDefault().post(new ScheduleEvent(enabled, Settings.getState()));
    }
}
