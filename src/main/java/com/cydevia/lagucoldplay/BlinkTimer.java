/*
 * Repeats the given runnable every 500 ms through a Handler for as long as the running flag stays
 * set; stop clears the flag and removes any pending post.
 */
package com.cydevia.lagucoldplay;

import android.os.Handler;

/**
 * Runs a runnable every delayMillis while running is set.
 */
public class BlinkTimer {
	final Handler handler = new Handler();
	final long delayMillis = 500L;
	boolean running;
	final Runnable task;

	public BlinkTimer(final Runnable runnable) {
		task = new Runnable() {
			@Override
			public void run() {
				if (running) {
					runnable.run();
					// Each run posts itself again, so the chain continues until the flag is false.
					handler.postDelayed(this, delayMillis);
				}
			}
		};
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(task);
	}
}
