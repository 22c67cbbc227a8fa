/*
 * Immutable value for one stored circle. It converts to a Play services Geofence for monitoring,
 * and to JSON with the keys GeofenceDAO reads, so its output can be stored again.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored circular geofence.
 */
public class TSGeofence {
    public final String identifier;
    public final double latitude;
    public final double longitude;
    /**
     * Radius in metres, the unit that both setCircularRegion and GeofenceDAO's distance check use.
     */
    public final float radius;

    public TSGeofence(String identifier, double latitude, double longitude, float radius) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public Geofence build() {
        // The geofence never expires and fires on both entry and exit; the identifier becomes the
        // request id that is reported back in transitions.
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("identifier", identifier);
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("radius", radius);
        return json;
    }
}
