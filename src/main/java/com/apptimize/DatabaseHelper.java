/*
 * Holds the Database it was built with in a final field, read by package code.
 */
package com.apptimize;

/** Hands the database being opened to the task that opens it. */
class DatabaseHelper {

    final Database owner;

    DatabaseHelper(Database owner) {
        this.owner = owner;
    }
}
