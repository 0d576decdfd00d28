/*
 * Holds one MessageDispatcher, fixed at construction, for the tasks that need it.
 */
package com.apptimize;

/** Holds the protocol dispatcher whose session EnableTask switches (MessageDispatcher.setEnabled). */
class SessionController {

	final MessageDispatcher dispatcher;

	SessionController(MessageDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
}
