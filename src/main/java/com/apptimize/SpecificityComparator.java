/*
 * Orders Match objects in ascending order of the Integer each one maps to in the supplied map.
 */
package com.apptimize;

import java.util.Comparator;
import java.util.Map;

class SpecificityComparator implements Comparator<Match> {

	final Map matchSpecificities;
	final Payload payload;

	SpecificityComparator(Payload payload, Map specs) {
		this.payload = payload;
		matchSpecificities = specs;
	}

	@Override
	public int compare(Match o1, Match o2) {
		Integer n1 = (Integer) matchSpecificities.get(o1);
		Integer n2 = (Integer) matchSpecificities.get(o2);
		// Each compared match needs an entry in the map, or unboxing a null throws
		// NullPointerException.
		return n1.compareTo(n2);
	}
}
