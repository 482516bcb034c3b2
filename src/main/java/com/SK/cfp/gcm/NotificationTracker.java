/*
 * Throttles a poll callback triggered by push broadcasts. A receiver from createReceiver cancels
 * the notification named in the broadcast and refreshes the options menu. It then posts pollTask,
 * unless a quiet period is running, in which case it marks a receive as pending. pollTask calls
 * the callback when no poll is in progress, sets polling and starts a 30-second quiet period,
 * after which resumeTask runs one deferred poll if anything arrived. Callers must call
 * setPolling(false) when a poll completes, or pollTask keeps re-posting itself every 3 seconds.
 */
package com.SK.cfp.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class NotificationTracker {

	/**
	 * Retry interval while a poll is still running, and the 30-second quiet period after each tick.
	 */
	final private static long DELAY_MILLISECONDS = 3 * 1000;
	final private static long QUIET_MILLISECONDS = 30 * 1000;

	public interface PollListener {
		void onTick();
	}

	public interface ActivityListener {

	}

	public static PollListener callback;

	private static Handler handler = new Handler();
	private static Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// A poll still running defers this one by DELAY_MILLISECONDS until setPolling(false).
			if (polling) {
				handler.postDelayed(pollTask, DELAY_MILLISECONDS);
			} else {
				// Without a callback the trigger is dropped and no quiet period starts.
				if (callback == null)
					return;
				else
					polling = true;
					callback.onTick();
					handler.removeCallbacks(pollTask);

					delaying = true;
					delayHandler.postDelayed(resumeTask, QUIET_MILLISECONDS);
			}
		}
	};

	private static Handler delayHandler = new Handler();
	private static Runnable resumeTask = new Runnable() {
		@Override
		public void run() {
			delaying = false;
			if (pendingReceive) {
				pendingReceive = false;
				handler.postDelayed(pollTask, 0);
			}
		}
	};


	private static NotificationTracker instance;

	/**
	 * Clears only the singleton; the static flags, the callback and any queued tasks stay as they
	 * are.
	 */
	public static void reset() {
		if (instance != null)
			instance = null;
	}

	public static void setCallback(PollListener callback) {
		NotificationTracker.callback = callback;
	}

	public static void setPolling(boolean aPolling) {
		polling = aPolling;
	}

	public static NotificationTracker getInstance() {
		if (instance == null)
			instance = new NotificationTracker();

		return instance;
	}

	public void attach(Activity activity) {

	}

	public void addListener(ActivityListener listener) {

	}

	public static boolean pendingReceive = false;
	public static boolean delaying = false;
	public static boolean polling = false;

	public static BroadcastReceiver createReceiver(final Activity activity)
	{
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				int id = intent.getIntExtra("com.SK.cfp.NotifyID", 0);

				nm.cancel(id);
				activity.invalidateOptionsMenu();

				if (!delaying) {
					handler.postDelayed(pollTask, 0);
				}
				else {
					pendingReceive = true;
				}
			}
		};
	}
}
