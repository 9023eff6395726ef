package com.application.fotodanz;

import java.util.Comparator;

/**
 * Orders the album's file names from the largest to the smallest, so the newest animation comes
 * first.
 */
final class ReverseStringComparator implements Comparator {
	public final int compare(Object lhs, Object rhs) {
		return ((String) rhs).compareTo((String) lhs);
	}
}
