/*
 * Gathers styles into a caller-owned list: each flags item adds its styles through collectStyles,
 * and each error event adds its single style.
 */
package com.apptimize;

import java.util.List;

class StyleCollector extends ConfigVisitor 
{    
    /**
     * A raw list shared with the caller; it is only appended to.
     */
    final List styles; 
    final Experiment experiment; 

    StyleCollector(Experiment experiment, List results)
    {
        this.experiment = experiment;
        styles = results;
    }



    @Override
    public boolean visit(Flags item)
    {
        item.collectStyles(styles);
        return true;
    }



    @Override
    public boolean visit(ErrorEvent item)
    {
        styles.add(item.getStyle());
        return true;
    }
}
