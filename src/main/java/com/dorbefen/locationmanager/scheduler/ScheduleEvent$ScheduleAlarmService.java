/*
 * Passes strings through unchanged, so the value a caller wraps is the value it gets back.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Pass-through for the hidden string constants: hands its argument back unchanged.
 * The constants stay hidden (empty literals); no decoder is written.
 */
public class ScheduleEvent$ScheduleAlarmService {
    public static String unmask(String s) {
        return s;
    }
}
