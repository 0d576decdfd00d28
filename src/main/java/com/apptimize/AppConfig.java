/*
 * The configuration that hands the experiment engine its database.
 */
package com.apptimize;

/** What the experiment engine is configured with: where its database comes from. */
public interface AppConfig {

    Database getDatabase();
}
