/*
 * A ConfigVisitor that appends every decision and action event it visits to the caller's list,
 * returning true to keep visiting.
 */
package com.apptimize;

import java.util.List;

class TrackedEventCollector extends ConfigVisitor
{
    /**
     * A raw List shared with the caller; results appear in it while the visit runs.
     */
    final List events;
    final Experiment experiment;

    TrackedEventCollector(Experiment experiment, List results)
    {
        this.experiment = experiment;
        events = results;
    }

    @Override
    public boolean visit(DecisionEvent event)
    {
        events.add(event);
        return true;
    }

    @Override
    public boolean visit(ActionEvent event)
    {
        events.add(event);
        return true;
    }
}
