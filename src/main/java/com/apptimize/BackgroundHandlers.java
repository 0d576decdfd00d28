/*
 * Registers one property handler that reads and sets a view's background color.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.json.JSONObject;

/** The handler of a view's background: its color, when the background is a plain color. */
class BackgroundHandlers {

    private BackgroundHandlers() {
    }

    static void register(HandlerRegistry registry) {
        // The property is read through getBackground and written through setBackgroundColor with
        // an int argument.
        registry.register(new PropertyKey<View, Integer, Integer>("backgroundColor", View.class, "getBackground", "setBackgroundColor", int.class) {
            @Override
            public Object getValue(View view) {
                Drawable background = view.getBackground();
                // Only a plain-color background has a color to report; any other background, or
                // none, yields JSONObject.NULL, so the value is an explicit JSON null rather than
                // missing.
                if (background instanceof ColorDrawable) {
                    return ((ColorDrawable) background).getColor();
                }
                return JSONObject.NULL;
            }
        });
    }
}
