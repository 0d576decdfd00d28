/*
 * Answers true for both experiment and error events; the next visitor goes to the EventFilterChain
 * constructor.
 */
package com.apptimize;

final class AcceptAllVisitor extends EventFilterChain
{
    AcceptAllVisitor(EventVisitor next)
    {
        super(next);
    }

    @Override
    public boolean visit(ExperimentEvent event)
    {
        return true;
    }

    @Override
    public boolean visit(ErrorEvent event)
    {
        return true;
    }
}
