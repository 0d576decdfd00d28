/*
 * Concrete sized builder; self() returns this so inherited setters chain fluently.
 */
package com.apptimize;

class CounterBuilder extends SizedBuilder<CounterBuilder> {
    protected CounterBuilder(BuilderOptions options) {
        super(options);
    }

    @Override
    protected CounterBuilder self() {
        return this;
    }
}
