/*
 * Five record kinds; the constants carry no data of their own.
 */
package com.apptimize;

/** The kinds of records that CallTracer writes. */
enum TraceEvent {
	METHOD,
	RETURN,
	ENTER,
	THROW,
	EVENT
}
