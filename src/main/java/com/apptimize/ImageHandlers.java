/*
 * Registers one int property on ImageView under the name imageAlpha, read by getImageAlpha and
 * written by setImageAlpha.
 */
package com.apptimize;

import android.widget.ImageView;

/** The handler of image views: the opacity of their image. */
class ImageHandlers {

    private ImageHandlers() {
    }

    static void register(HandlerRegistry registry) {
        registry.register(new PropertyKey<ImageView, Integer, Integer>("imageAlpha", ImageView.class, "getImageAlpha", "setImageAlpha", int.class));
    }
}
