/*
 * A Callback that forwards one tick to the owning TimerOwner's poll, reaching it through the
 * adapter's owner field.
 */
package com.apptimize;

/** A timer tick of the protocol's connection, run on the protocol thread: one poll of the server. */
class TimerTaskAction extends Callback {

	final TimerTaskAdapter adapter;

	TimerTaskAction(TimerTaskAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void run() {
		adapter.owner.poll();
	}
}
