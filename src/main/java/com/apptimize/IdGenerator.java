/*
 * next returns View.generateViewId's value boxed as an Integer; each call gives a new id for the
 * life of the process.
 */
package com.apptimize;

import android.view.View;

/** Hands out ids for views that have none, and handles for item loads; they never clash with the app's resource ids. */
public class IdGenerator {

    public static IdGenerator create() {
        return new IdGenerator();
    }

    public Integer next() {
        return View.generateViewId();
    }
}
