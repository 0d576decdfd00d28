/*
 * Registers one int property on AdapterView under the name selection, read by
 * getSelectedItemPosition and written by setSelection.
 */
package com.apptimize;

import android.widget.AdapterView;

/** The handler of lists (adapter views): the selected position. */
class ListHandlers {

    private ListHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register(new PropertyKey<AdapterView, Integer, Integer>("selection", AdapterView.class, "getSelectedItemPosition", "setSelection", int.class));
    }
}
