package com.apptimize;

import java.util.List;

class TrackedEventCollector extends ConfigVisitor
{
    final List variants;
    final Experiment experiment;

    TrackedEventCollector(Experiment experiment, List results)
    {
        this.experiment = experiment;
        variants = results;
    }

    @Override
    public boolean visit(DecisionEvent event)
    {
        variants.add(event);
        return true;
    }

    @Override
    public boolean visit(ActionEvent event)
    {
        variants.add(event);
        return true;
    }
}
