package com.apptimize;

/** Holds the protocol dispatcher whose session EnableTask switches (MessageDispatcher.setEnabled). */
class SessionController {

	final MessageDispatcher owner;

	SessionController(MessageDispatcher owner) {
		this.owner = owner;
	}
}
