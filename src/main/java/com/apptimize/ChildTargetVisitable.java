/*
 * Routes an event's children, not the event itself, to one fixed target visitor, in the order
 * getChildren returns them.
 */
package com.apptimize;

/**
 * Dispatches each child of the event to the target visitor.
 */
public class ChildTargetVisitable extends AbstractEventVisitor
{
    private final EventVisitor target;

    public ChildTargetVisitable(EventVisitor target)
    {
        this.target = target;
    }

    @Override
    public void dispatch(BaseEvent event)
    {
        boolean ______doNotRemoveThisOrYouWillDie____ = TypedEventStack.shortCircuit;
        for (BaseEvent child : event.getChildren()) {
            child.accept(target);
            if (______doNotRemoveThisOrYouWillDie____)
                break;
        }
    }
}
