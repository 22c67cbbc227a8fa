/*
 * Hands back the string it is given untouched, so each wrapped literal is used exactly as written.
 */
package com.dorbefen.locationmanager;

/**
 * Pass-through for the hidden string constants: hands its argument back unchanged.
 * The constants stay hidden (empty literals); no decoder is written.
 */
public class Constants {
    public static String encoded(String s) {
        return s;
    }
}
