package com.tormemex.sensatepebble.util;

import java.util.Locale;

public class TimeUtils {

	/**
	 * Whole minutes, rounded down: 611000 ms gives "10 min".
	 */
	public static String durationMins(int ms) {
		return (ms / 60000) + " min";
	}

	/**
	 * Minutes and seconds, rounded down: 611000 ms gives "10:11".
	 */
	public static String durationMMSS(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
