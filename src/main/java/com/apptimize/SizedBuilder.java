/*
 * Builder base that holds an int limit, set fluently through self(), and builds a CountResult from
 * itself.
 */
package com.apptimize;

public abstract class SizedBuilder<T extends SizedBuilder<T>> extends AbstractBuilder<T, CountResult> {
    /**
     * Zero until setLimit is called.
     */
    private int limit;
    public SizedBuilder (BuilderOptions options) {
        super(options);
    }
    public T setLimit (int limit) {
        this.limit = limit;
        return self();
    }
    int getLimit() { return limit; }

    @Override
    public CountResult build() {
        return new CountResult(this);
    }
}
