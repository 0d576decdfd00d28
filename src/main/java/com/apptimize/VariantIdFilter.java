package com.apptimize;

import java.util.Set;

/**
 * A filter that records, for each decision event, whether its variant id is in the given set.
 */
public class VariantIdFilter extends TypedEventStack<DecisionEvent, Boolean> {

	private final Set<Long> ids;

	public VariantIdFilter(Set<Long> ids) {
		super(DecisionEvent.class, false);
		this.ids = ids;
    }

    public boolean getResult() {
        return peek();
    }

    public boolean hasIds() {
        return !ids.isEmpty();
    }

	@Override
	protected Boolean convert(DecisionEvent event) {
		return ids.contains(event.getVariantId());
	}
}
