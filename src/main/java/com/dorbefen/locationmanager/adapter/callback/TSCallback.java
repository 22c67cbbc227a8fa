/*
 * Reports how a geofence-store call ended: success, or failure with an error text.
 */
package com.dorbefen.locationmanager.adapter.callback;

/**
 * Answer of a geofence-store call; implemented by the caller.
 */
public interface TSCallback {
    void onSuccess();
    void onFailure(String error);
}
