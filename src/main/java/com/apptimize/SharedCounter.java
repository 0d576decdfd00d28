/*
 * Holds a private count, and its only constructor is private.
 */
package com.apptimize;

class SharedCounter {


	private int count = 0;

	private SharedCounter() {

	}

}
