package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ThreadStartTask extends Callback {

	final RequestOwner owner;
	final CountDownLatch threadConditionLatch;

	ThreadStartTask(final RequestOwner owner, final CountDownLatch latch) {
		this.owner = owner;
		this.threadConditionLatch = latch;
	}

	@Override
	public void run() {
		owner.thread = Thread.currentThread();
		owner.threadId = owner.thread.getId();
		threadConditionLatch.countDown();
		owner.startLoop();
	}

}
