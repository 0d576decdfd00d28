/*
 * Registers a textSize property whose read divides the pixel size by scaledDensity, giving the
 * value in scaled pixels.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

/** The handler of text sizes in scaled pixels, the unit text size resources are given in. */
class ProvidedResourceHandlers {

    private ProvidedResourceHandlers() {
    }

    static void register(HandlerRegistry registry, final Resources resources, ResourceProvider provider) {
        registry.register(new PropertyKey<TextView, Float, Double>("textSize", TextView.class, "getTextSize", "setTextSize", float.class) {
            @Override
            public Object getValue(View view) {
                // For example, 42 px at a scaledDensity of 3.0 reads as 14.0. The write still goes
                // through setTextSize(float), which takes scaled pixels.
                return (double) (((TextView) view).getTextSize() / resources.getDisplayMetrics().scaledDensity);
            }
        });
    }
}
