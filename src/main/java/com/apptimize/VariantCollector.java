package com.apptimize;

import java.util.List;

class VariantCollector extends ConfigVisitor
{
    final List variants;
    final Experiment experiment;

    VariantCollector(Experiment experiment, List results)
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
