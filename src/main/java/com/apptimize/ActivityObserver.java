/*
 * The callback that receives each activity as it resumes.
 */
package com.apptimize;

import android.app.Activity;

/** Is told when an activity resumes. */
interface ActivityObserver {

	void onActivityResumed(Activity activity);
}
