package com.lanrerio.android.dragonball;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's live activities, from onCreate to onDestroy, ordered so that the last created or
 * resumed one is on top. It also knows which one is resumed, if any. Thread-safe, as the xmpp
 * thread reads it.
 */
public class ActivityManager {
	private static final ActivityManager INSTANCE = new ActivityManager();

	private final List<Activity> activities = new ArrayList<Activity>();

	private Activity resumedActivity;

	public static ActivityManager getInstance() {
		return INSTANCE;
	}

	public synchronized void pushActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Forgets the activity; it does not finish it.
	 */
	public synchronized void popActivity(Activity activity) {
		activities.remove(activity);
		if (resumedActivity == activity) {
			resumedActivity = null;
		}
	}

	/**
	 * Moves the activity to the top and marks it as the resumed one.
	 */
	public synchronized void resumeActivity(Activity activity) {
		activities.remove(activity);
		activities.add(activity);
		resumedActivity = activity;
	}

	public synchronized void pauseActivity(Activity activity) {
		if (resumedActivity == activity) {
			resumedActivity = null;
		}
	}

	/**
	 * The screen on top of the app's screens, shown or not; null when there is none.
	 */
	public synchronized Activity getTopActivity() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	/**
	 * True while one of the app's screens is resumed.
	 */
	public synchronized boolean isUIShown() {
		return resumedActivity != null;
	}

	public synchronized void finishAllActivity() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		activities.clear();
	}

	public void closeApp() {
		finishAllActivity();
	}
}
