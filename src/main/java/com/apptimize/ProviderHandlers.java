/*
 * Registers one property that is read and written through View's content description accessors, so
 * it applies to every View and handles its value as text.
 */
package com.apptimize;

import android.view.View;

/** The handler of a view's content description, the text that accessibility services read out. */
class ProviderHandlers {

    private ProviderHandlers() {
    }

    static void register(HandlerRegistry registry, ResourceProvider provider) {
        registry.register(new PropertyKey<View, CharSequence, String>("contentDescription", View.class, "getContentDescription", "setContentDescription", CharSequence.class));
    }
}
