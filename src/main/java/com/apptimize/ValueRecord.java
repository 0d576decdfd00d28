/*
 * Pairs a timestamp with an integer kind; the STATE_ values are mutable static ints.
 */
package com.apptimize;

class ValueRecord {
    long timestamp;
    int kind;

    static int STATE_IDLE = 0;
    static int STATE_ACTIVE = 1;
    static int STATE_PAUSED = 2;
    static int STATE_DONE = 4;

    ValueRecord(long timestamp, int kind) {
        this.timestamp = timestamp;
        this.kind = kind;
    }
}
