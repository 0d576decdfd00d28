package com.apptimize;

class DatabaseOpenTask extends Callback {

	final DatabaseHelper helper;

	DatabaseOpenTask(final DatabaseHelper helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		helper.owner.initializing = true;
		helper.owner.getWritableDatabase();
		helper.owner.initializing = false;
	}

}
