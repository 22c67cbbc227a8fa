/*
 * Immutable message with the scheduler's on or off result and a JSON state, read straight from its
 * public fields.
 */
package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

/**
 * Posted on the EventBus when the scheduler turns tracking on or off.
 */
public class ScheduleEvent {
    public final boolean enabled;
    public final JSONObject state;

    public ScheduleEvent(boolean enabled, JSONObject state) {
        this.enabled = enabled;
        this.state = state;
    }
}
