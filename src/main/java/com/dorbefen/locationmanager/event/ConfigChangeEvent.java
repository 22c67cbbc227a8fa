package com.dorbefen.locationmanager.event;

/**
 * Posted on the EventBus by Settings when a load or a set changes a stored value.
 */
public class ConfigChangeEvent {
}
