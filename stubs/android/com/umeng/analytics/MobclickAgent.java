package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's analytics agent. Analytics are not rebuilt, so it records nothing.
 */
public class MobclickAgent {
	public static void setDebugMode(boolean debug) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
