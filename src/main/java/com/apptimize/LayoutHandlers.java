/*
 * Registers one int property on LinearLayout under the name orientation, read by getOrientation
 * and written by setOrientation.
 */
package com.apptimize;

import android.widget.LinearLayout;

/** The handler of linear layouts: their orientation. */
class LayoutHandlers {

    private LayoutHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register(new PropertyKey<LinearLayout, Integer, Integer>("orientation", LinearLayout.class, "getOrientation", "setOrientation", int.class));
    }
}
