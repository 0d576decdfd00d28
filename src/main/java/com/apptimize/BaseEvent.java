/*
 * A visitable node of an experiment tree; by default it has no children, and traverse visits only
 * the node itself.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A node of an experiment tree that a visitor can walk.
 */
public interface BaseEvent {
    boolean accept(EventVisitor visitor);

    default List<BaseEvent> getAll() {
        return Collections.emptyList();
    }

    default List<BaseEvent> getChildren() {
        // Returns the same list as getAll, so implementations override getAll alone.
        return getAll();
    }

    default void traverse(EventVisitor visitor) {
        // Does not walk into children; a visitor that needs them reads getChildren.
        accept(visitor);
    }
}
