/*
 * Holds one key string that is set at construction and only read afterwards.
 */
package com.apptimize;

/**
 * The key an item refers to, as the config cache records it.
 */
final class ReferenceRecord {
    private final String key;

    ReferenceRecord(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }
}
