/*
 * Each constant names a database file and a schema version, which Database passes to
 * SQLiteOpenHelper. Raising the version triggers onUpgrade.
 */
package com.apptimize;

/** The library's databases: the file each is kept in and its schema version. */
public enum DbType {
    /** The results that rules keep across evaluations and runs. */
    RESULTS("results.db", 1);

    final String fileName;
    final int version;

    DbType(String fileName, int version) {
        this.fileName = fileName;
        this.version = version;
    }
}
