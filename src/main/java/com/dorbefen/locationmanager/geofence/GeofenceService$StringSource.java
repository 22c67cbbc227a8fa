/*
 * Hands back the string it is given untouched, so each wrapped literal is used as written.
 */
package com.dorbefen.locationmanager.geofence;

/**
 * Pass-through for the hidden string constants: hands its argument back unchanged.
 * The constants stay hidden (empty literals); no decoder is written.
 */
public class GeofenceService$StringSource {
    public static String get(String s) {
        return s;
    }
}
