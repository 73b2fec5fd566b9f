package com.cydevia.lagucoldplay;

/**
 * Null-safe equality for playlist fields.
 */
public class PlaylistComparator {
	public static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
