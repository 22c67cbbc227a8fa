/*
 * Returns the given string as is, so wrapped literals keep exactly the value they were written
 * with.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Pass-through for the hidden string constants: hands its argument back unchanged.
 * The constants stay hidden (empty literals); no decoder is written.
 */
public class TSScheduleManager$ScheduleEvent {
    public static String decode(String s) {
        return s;
    }
}
