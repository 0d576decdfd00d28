/*
 * Three callbacks: one sends a bare checksum, and the other two send a checksum with either
 * positional arguments or named values.
 */
package com.apptimize;

import java.util.Map;

/** What a synced object calls on its hook: publish its calls and its checksum to the other processes. */
public interface ResumeHook {

    void syncChecksum(long checksum);

    void publish(String name, long checksum, Object[] args);

    void publishMap(String name, long checksum, Map<String, ?> values);
}
