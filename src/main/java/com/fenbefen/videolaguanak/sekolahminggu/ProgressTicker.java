/*
 * Wraps a runnable in a tick that reschedules itself on a main-looper Handler, whatever thread
 * starts it: start() schedules the first tick one interval away, each tick runs the runnable and
 * schedules the next, and stop() removes the pending tick.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread from start() until stop(); the screens blink
 * their time label with it while playback is paused.
 */
final class ProgressTicker {
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			runnable.run();
			// Rescheduled after the runnable returns, so a slow runnable widens the gap instead of
			// overlapping the next run.
			handler.postDelayed(this, INTERVAL);
		}
	};

	ProgressTicker(Runnable runnable) {
		this.runnable = runnable;
	}

	/** Starts ticking; a ticker already started starts over. */
	void start() {
		// Removing first keeps one chain of ticks; without it a second start() would run the
		// runnable twice per interval.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL);
	}

	/** Stops ticking. */
	void stop() {
		handler.removeCallbacks(tick);
	}
}
