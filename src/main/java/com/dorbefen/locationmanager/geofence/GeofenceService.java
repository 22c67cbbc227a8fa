/*
 * IntentService that logs each geofence transition it receives. It pulls the geofencing event out
 * of the intent and logs an error by its code; otherwise it logs one boxed entry with the
 * transition code and the triggering geofences. The work runs on the IntentService worker thread.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions that Play services sends to GeofenceManager's PendingIntent.
 */
public class GeofenceService extends IntentService {
    public GeofenceService() {
        super("GeofenceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Intents that carry no geofencing event are ignored.
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            TSLog.logger.error(TSLog.error("Geofencing error: " + event.getErrorCode()));
            return;
        }
        StringBuffer sb = new StringBuffer(TSLog.header("Geofence transition: " + event.getGeofenceTransition()));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Request ids equal TSGeofence identifiers, because build sets them, so the rows name
            // stored geofences.
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        TSLog.logger.info(sb.toString());
    }
}
