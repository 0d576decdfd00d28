/*
 * Supplies one Database, built on the first request from the stored context, type and executor;
 * the synchronized getter makes concurrent first callers share that single instance.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Creates the database lazily on first request.
 */
final class LazyDatabaseProvider implements AppConfig {

	final Context context;
	final DbType dbType;
	final ThreadPoolExecutor threadPoolExecutor;

	/**
	 * Stays null until the first getDatabase call.
	 */
	private Database database;

	LazyDatabaseProvider(Context context, DbType dbType, ThreadPoolExecutor executor) {
		this.context = context;
		this.dbType = dbType;
		this.threadPoolExecutor = executor;
	}

	@Override
	public synchronized Database getDatabase() {
		if (database == null) {
			database = new Database(context, dbType, threadPoolExecutor);
		}
		return database;
	}
}
