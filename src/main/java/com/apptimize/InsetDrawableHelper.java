/*
 * Returns the drawable an InsetDrawable wraps, with lint's NewApi check silenced for that call.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

class InsetDrawableHelper {
    @SuppressLint("NewApi")
    public static Drawable unwrapInset(InsetDrawable drawable) {
        return drawable.getDrawable();
    }
}
