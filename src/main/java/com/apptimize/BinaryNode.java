/*
 * Fans one event out to a pair of visitors by having the event accept each of them in turn.
 */
package com.apptimize;

/**
 * Executes the provided event on two children.
 */
public class BinaryNode extends AbstractEventVisitor {

    protected EventVisitor left;
    protected EventVisitor right;

    public BinaryNode(EventVisitor left, EventVisitor right)
    {
        this.left = left;
        this.right = right;
    }

    @Override
    public void dispatch(BaseEvent event) {
        // The left visitor is always given the event before the right one.
        event.accept(left);
        event.accept(right);
    }
}
