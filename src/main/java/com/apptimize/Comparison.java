package com.apptimize;

/** What differs between two snapshots of the user, as a ResultListener is told of it. */
public final class Comparison {
}
