/*
 * An interface whose defaults are all no-ops, except the checksum, which falls back to
 * getCacheAge, itself 0 by default.
 */
package com.apptimize;

/**
 * An object whose state is kept in step across the app's processes through a hook that
 * {@link MethodBinder} builds for it. The evaluator and the image loader each override the part
 * they use; the hook reads {@link #computeChecksum()} to compare the processes' states.
 */
public interface SyncTarget {

    /** The checksum of the state that is kept in step; by default the cache age. */
    default long computeChecksum() {
        // An implementer that overrides only getCacheAge changes the checksum too; one that
        // overrides neither reports 0.
        return getCacheAge();
    }

    default void start() {
    }

    default void sendChecksum() {
    }

    default void refresh() {
    }

    default void onPause() {
    }

    default void onStop() {
    }

    default void onResume() {
    }

    default long getCacheAge() {
        return 0;
    }
}
