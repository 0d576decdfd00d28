package com.apptimize;

/** The marker parameter of constructors that stand for private ones of a nested class; callers pass null. */
final class AccessMarker {

	private AccessMarker() {
	}
}
