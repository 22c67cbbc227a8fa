/*
 * Logs each received broadcast and, for either of two matching actions, restarts location tracking
 * as the stored settings direct. onReceive first obtains the BackgroundGeolocation instance from
 * the received context and intent, logs the package name and action, and then passes matching
 * actions to handleBoot. handleBoot reads Settings flags to start the schedule, tracking, both or
 * neither.
 */
package com.dorbefen.locationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

public class BootReceiver extends BroadcastReceiver {

    private void handleBoot(Context context, Intent intent) {
        BackgroundGeolocation bgGeo       = BackgroundGeolocation.getInstance(context, intent);

        // A stop-on-terminate setting takes priority: only a warning is logged, and neither the
        // schedule nor tracking starts, whatever the start-on-boot flag says.
        if (Settings.getStopOnTerminate()) {
            TSLog.logger.warn(StringDecryptor.decryptString(Constants.encoded("")));
        } else if (Settings.getStartOnBoot()) {
            Settings.print();

            // The two flags are checked separately, so with both set, startSchedule runs before
            // startOnBoot.
            if (Settings.getSchedulerEnabled()) {
                bgGeo.startSchedule();
            }
            if (Settings.getEnabled()) {
                bgGeo.startOnBoot();
            }
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        BackgroundGeolocation.getInstance(context, intent);
        String action = intent.getAction();

        StringBuffer msg = new StringBuffer();
        msg.append(TSLog.header(StringDecryptor.decryptString(Constants.encoded("")) + context.getPackageName()));
        msg.append(TSLog.boxRow(action));
        TSLog.logger.info(msg.toString());
        // Action names are compared ignoring case; any other action is logged and nothing else
        // happens.
        if (action.equalsIgnoreCase(StringDecryptor.decryptString(Constants.encoded(""))) || action.equalsIgnoreCase(StringDecryptor.decryptString(Constants.encoded("")))) {
            this.handleBoot(context, intent);
        }
    }
}
