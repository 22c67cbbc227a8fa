/*
 * Callback that receives each change in the monitored set as one event of started and stopped
 * geofences.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.event.GeofencesChangeEvent;

/**
 * Listener of changes in the set of monitored geofences; implemented by the caller.
 */
public interface TSGeofencesChangeCallback {
    void onGeofencesChange(GeofencesChangeEvent event);
}
