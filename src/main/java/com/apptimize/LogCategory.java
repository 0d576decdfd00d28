/*
 * Three attribute namespaces: the user id, the app's own attributes and the library's internal
 * ones.
 */
package com.apptimize;

/** The namespaces of the attributes that the library keeps. */
public enum LogCategory {
	USER_ID,
	/** The attributes the app sets (the facade, hooked setters). */
	CUSTOM,
	/** The attributes the library sets about the session, device and app. */
	INTERNAL
}
