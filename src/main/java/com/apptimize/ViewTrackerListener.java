package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

/** Told by ViewTracker's hooks of calls the app makes on watched views and view groups. */
public interface ViewTrackerListener {

	/** The app called a hooked method (a setter) of the view. */
	void onMethodCalled(View view, Method method);

	/** The group's children were created or changed. */
	void onChildrenChanged(ViewGroup group);
}
