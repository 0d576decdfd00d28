/*
 * Registers an idName property that reports a view's id as its resource entry name, or JSON null
 * when no name can be found.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import org.json.JSONObject;

/** The handler that names a view's id by its resource entry. */
class ResourceHandlers {

    private ResourceHandlers() {
    }

    static void register(HandlerRegistry registry, final Resources resources) {
        registry.register(new PropertyKey<View, Integer, String>("idName", View.class, "getId", "setId", int.class) {
            @Override
            public Object getValue(View view) {
                // Ids that the app did not get from its resources (e.g. generated ones) have no package.
                if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0) {
                    return JSONObject.NULL;
                }
                try {
                    // Example: id 0x7f0a0012 has a nonzero top byte and reaches this lookup,
                    // whereas id 0x00000005 has a zero top byte and already returned null.
                    return resources.getResourceEntryName(view.getId());
                } catch (Resources.NotFoundException e) {
                    // A packaged id that the resources do not know also gives JSON null rather
                    // than an exception.
                    return JSONObject.NULL;
                }
            }
        });
    }
}
