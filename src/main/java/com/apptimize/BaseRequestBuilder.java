/*
 * Builder base whose build step wraps the builder itself in a new JsonResult.
 */
package com.apptimize;

public abstract class BaseRequestBuilder<T extends BaseRequestBuilder<T>> extends AbstractBuilder<T, JsonResult> {
    public BaseRequestBuilder(BuilderOptions options) {
        super(options);
    }

    @Override
    public JsonResult build() {
        return new JsonResult(this);
    }
}
