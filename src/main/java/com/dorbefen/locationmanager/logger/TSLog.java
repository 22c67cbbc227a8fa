/*
 * Shares one SLF4J logger across the plug-in and builds the boxed and symbol-prefixed texts passed
 * to it; none of the helpers log anything by themselves.
 */
package com.dorbefen.locationmanager.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plug-in's log and the plain decorations of its log texts.
 */
public class TSLog {
    public static final Logger logger = LoggerFactory.getLogger("TSLocationManager");

    private static final String LINE = "╔═════════════════════════════════════════════";

    public static String header(String text) {
        // The leading and trailing newlines put the box on lines of its own, so boxRow rows
        // appended after it line up beneath.
        return "\n" + LINE + "\n║ " + text + "\n╠═════════════════════════════════════════════\n";
    }

    public static String boxRow(String text) {
        return "╟─ " + text + "\n";
    }

    public static String warn(String text) {
        return "⚠️  " + text;
    }

    public static String error(String text) {
        return "‼️  " + text;
    }

    public static String off(String text) {
        return "🔴  " + text;
    }
}
