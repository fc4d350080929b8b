package com.mitalor.util;

import android.widget.ProgressBar;

/**
 * Counts whole seconds on its own thread from the moment it is created: each second it shows the
 * count on the progress bar (when there is one) and calls onTick, then onTimeout once the time is
 * up. stop() cancels it; a stopped timer calls nothing more.
 */
public class CustomTimer {
	private volatile boolean mStopped = false;

	public CustomTimer(final ProgressBar progressBar, final int timeout, final CustomTimerCallback cb) {
		if (progressBar != null)
			progressBar.setProgress(0);
		new Thread() {
			@Override
			public void run() {
				try {
					for (int i = 1; i <= timeout; i++) {
						Thread.sleep(1000);
						if (mStopped)
							return;
						if (progressBar != null)
							progressBar.setProgress(i);
						cb.onTick(i);
					}
				} catch (InterruptedException e) {
					return;
				}
				if (!mStopped)
					cb.onTimeout();
			}
		}.start();
	}

	public void stop() {
		mStopped = true;
	}
}
