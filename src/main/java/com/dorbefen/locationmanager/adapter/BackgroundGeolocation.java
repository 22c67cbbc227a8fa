/*
 * Singleton that turns boot and scheduler triggers into GPS tracking. getInstance builds it once
 * and loads Settings, and startSchedule hands over to TSScheduleManager. The start and stop calls
 * register or remove this object as a GPS listener around starting and stopping GeofenceManager.
 * Each fix is forwarded to GeofenceManager with a moving flag, so all geofence work happens
 * downstream of onLocationChanged.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;

/**
 * The plug-in's entry point: starts and stops tracking and the scheduler.
 */
public class BackgroundGeolocation implements LocationListener {
    public static final String ACTION_PREFIX = "com.dorbefen.locationmanager.event.";

    private static BackgroundGeolocation instance;

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            // Keeps the application context, so the long-lived singleton never holds on to a
            // caller's shorter-lived context.
            instance = new BackgroundGeolocation(context.getApplicationContext());
            // Settings are read from storage only when the instance is first built; later calls
            // reuse the in-memory values.
            Settings.load(instance.context);
        }
        return instance;
    }

    public static String getBroadcastAction(String event) {
        return ACTION_PREFIX + event;
    }

    public void startSchedule() {
        TSScheduleManager.getInstance().start(context);
    }

    public void startOnBoot() {
        startTracking();
    }

    public void startOnSchedule() {
        startTracking();
    }

    public void stopOnSchedule() {
        stopTracking();
    }

    private void startTracking() {
        GeofenceManager.getInstance(context).start();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // A zero interval and zero distance ask for every fix, and the main looper makes
            // onLocationChanged run on the main thread. A missing location permission lands in the
            // catch, which leaves GeofenceManager started without GPS updates.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    private void stopTracking() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Updates are removed before GeofenceManager stops, so no fix reaches a stopped manager.
        locationManager.removeUpdates(this);
        GeofenceManager.getInstance(context).stop();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix without a speed reports 0, so it counts as not moving; only a positive speed sets
        // the flag.
        GeofenceManager.getInstance(context).onLocationUpdate(location, location.getSpeed() > 0);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
