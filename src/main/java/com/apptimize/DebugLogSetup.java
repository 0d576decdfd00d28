/*
 * Resets DebugFlags at class load; enableLogging sets patched after calling retryWithGc.
 */
package com.apptimize;

class DebugLogSetup {


    static {
        DebugFlags.active = false;
        DebugFlags.patched = false;
    }

    private DebugLogSetup() {

    }

    private static void enableLogging(String matchableTag) {
        DebugFlags.retryWithGc();
        DebugFlags.patched = true;
    }
}
