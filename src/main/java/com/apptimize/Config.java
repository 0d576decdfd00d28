/*
 * Supplies a clock and an initially empty settings object; each Config has its own. The clock
 * gives wall time in milliseconds, adds an offset to a server time, and reads the time since boot,
 * which keeps counting during deep sleep.
 */
package com.apptimize;

import android.os.SystemClock;

/**
 * Options the library runs with; its clock gives wall time, server times moved by an offset,
 * and the time since boot.
 */
public class Config {
    public static final class Clock {
        public long now() {
            return System.currentTimeMillis();
        }

        public long adjust(long time, long offset) {
            return time + offset;
        }

        public long uptime() {
            return SystemClock.elapsedRealtime();
        }
    }

    private final Clock clock = new Clock();

    public Clock getClock() {
        return clock;
    }

    private final org.json.JSONObject settings = new org.json.JSONObject();

    /** The named settings the activity tracker's data updater runs with (none by default). */
    public org.json.JSONObject getSettings() {
        return settings;
    }
}
