/*
 * Concrete JSON-request builder; self() returns this so inherited setters chain fluently.
 */
package com.apptimize;

class ValueBuilder extends BaseRequestBuilder<ValueBuilder> {
    protected ValueBuilder(BuilderOptions options) {
        super(options);
    }

    @Override
    protected ValueBuilder self() {
        return this;
    }
}
