package com.cydevia.lagucoldplay;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 65000 as "1:05".
 */
public class TimeFormatter {
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
