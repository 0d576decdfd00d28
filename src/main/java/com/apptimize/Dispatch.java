package com.apptimize;

/** The switch maps of ActivityLifecycleTracker: enum ordinal to case number. */
final class Dispatch {

	static final int[] byPhase = new int[ActivityPhase.values().length];
	static final int[] byState = new int[AppState.values().length];

	static {
		byPhase[ActivityPhase.RESTARTED.ordinal()] = 1;
		byPhase[ActivityPhase.BACKGROUND.ordinal()] = 2;
		byPhase[ActivityPhase.STARTED.ordinal()] = 3;
		byState[AppState.FOREGROUND.ordinal()] = 1;
		byState[AppState.STOPPING.ordinal()] = 2;
		byState[AppState.BACKGROUND.ordinal()] = 3;
		byState[AppState.INITIAL.ordinal()] = 4;
	}

	private Dispatch() {
	}
}
