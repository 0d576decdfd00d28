/*
 * Registers one property handler, "checked", which reads a compound button through isChecked and
 * writes it through setChecked with a primitive boolean argument.
 */
package com.apptimize;

import android.widget.CompoundButton;

/** The handler of compound buttons (check boxes, switches): whether they are checked. */
class ButtonHandlers {

    private ButtonHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register(new PropertyKey<CompoundButton, Boolean, Boolean>("checked", CompoundButton.class, "isChecked", "setChecked", boolean.class));
    }
}
