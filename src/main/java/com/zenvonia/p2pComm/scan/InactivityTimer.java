/*
 * Finishes the given activity five minutes after the last call to onActivity, using a main-thread
 * Handler that each call reschedules.
 */
package com.zenvonia.p2pComm.scan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scan screen after five minutes without a scan, to save the battery.
 */
public final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			activity.finish();
		}
	};

	public InactivityTimer(Activity activity) {
		this.activity = activity;
		// The countdown starts at once, so the screen closes even if no scan ever happens.
		onActivity();
	}

	public void onActivity() {
		// Removing the old task first keeps a single pending finish; without it, each call would
		// queue one more.
		handler.removeCallbacks(finishTask);
		handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
	}

	/**
	 * Without this, the pending task keeps a reference to the activity and later calls finish on
	 * it.
	 */
	public void shutdown() {
		handler.removeCallbacks(finishTask);
	}
}
