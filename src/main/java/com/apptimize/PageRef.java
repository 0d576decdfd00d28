/*
 * Compares pages by identity, not by equals().
 */
package com.apptimize;

import java.lang.ref.WeakReference;

/**
 * A key for a page object (such as a fragment) that does not keep the page alive; two refs to
 * the same page are equal.
 */
public final class PageRef {
    private final WeakReference<Object> page;
    private final int hash;

    public PageRef(Object page) {
        this.page = new WeakReference<Object>(page);
        // The identity hash is taken here, so it stays fixed even after the page is collected, as
        // a map key requires.
        this.hash = System.identityHashCode(page);
    }

    public Object getPage() {
        return this.page.get();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PageRef)) {
            return false;
        }
        Object mine = getPage();
        // Once the page is collected, the ref equals only itself, because a null page never
        // matches.
        return mine != null && mine == ((PageRef) other).getPage();
    }

    @Override
    public int hashCode() {
        return this.hash;
    }
}
