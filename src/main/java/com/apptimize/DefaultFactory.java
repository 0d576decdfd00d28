package com.apptimize;

/**
 * Static factory method for the default store.
 */
public class DefaultFactory {
	
	public static Store create() {
		return new InMemoryStore();
	}

}
