/*
 * Registers two reflective TextView properties with the registry, text and text color, each named
 * by its getter and setter.
 */
package com.apptimize;

import android.widget.TextView;

/** The handlers of text views: their text and its color. */
class TextHandlers {

    private TextHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register(new PropertyKey<TextView, CharSequence, String>("text", TextView.class, "getText", "setText", CharSequence.class));
        // int.class, so that the setter lookup matches setTextColor(int).
        registry.register(new PropertyKey<TextView, Integer, Integer>("textColor", TextView.class, "getCurrentTextColor", "setTextColor", int.class));
    }
}
