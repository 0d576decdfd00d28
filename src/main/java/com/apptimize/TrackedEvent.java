/*
 * A single-method interface; the rule id is a boxed Long, so an implementation can return null.
 */
package com.apptimize;

/**
 * An event whose rule id is reported to the server.
 */
public interface TrackedEvent {
    Long getRuleId();
}
