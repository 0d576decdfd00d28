/*
 * The lifecycle and send contract shared by the core's two transports: initialize prepares the
 * transport, start and stop bracket a running period, activate asks for a connection, and value
 * events go through reportEvent or recordEvent.
 */
package com.apptimize;

/**
 * How the core hands on the value events of its feature handlers: LocalTransport before the core
 * is initialized, EventBus (the link to the service process) after.
 */
interface EventTransport {

	void initialize();

	void start();

	void stop();

	void activate();

	/** Sends the value that a feature handler computed for (name, args) on to be checked now. */
	void reportEvent(String featureKey, String name, long value, Object[] args);

	/** Keeps the value event until the transport is connected, then sends it. */
	void recordEvent(String featureKey, String name, long value, Object[] args);

	/** Neither transport runs with settings of its own: they are taken and left unused. */
	default void applySettings(SdkSettings settings) {
	}

	/**
	 * How many events are queued and not yet handed on.
	 */
	int getPendingCount();
}
