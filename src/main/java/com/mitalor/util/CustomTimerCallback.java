package com.mitalor.util;

/**
 * Receives the ticks and the end of a CustomTimer, from the timer's own thread.
 */
public interface CustomTimerCallback {
	void onTimeout();

	void onTick(int i);
}
