/*
 * Turns a millisecond count into the m:ss text of the time labels, with no hour part.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * Formats playback times for the screens' time labels.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as minutes and seconds, "m:ss" ("0:00", "3:07", "75:00"). */
	static String format(int ms) {
		// Truncating division drops leftover milliseconds: 187999 ms gives 187 s, shown as 3:07.
		final int seconds = ms / 1000;
		final int s = seconds % 60;
		return (seconds / 60) + ((s < 10) ? ":0" : ":") + s;
	}
}
