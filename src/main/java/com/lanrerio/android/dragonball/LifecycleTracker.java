/*
 * Writes verbose log lines under the tag "am_track" when activity or fragment lifecycle callbacks
 * run. Activity tracking is switched on by DEBUG_ACTIVITY and fragment tracking by DEBUG_FRAGMENT.
 * With both false, every track call returns before logging. The public overloads check their own
 * flag, derive a class-name tag and pass it to the private formatter.
 */
package com.lanrerio.android.dragonball;

import android.app.Fragment;
import android.content.Context;

import com.lanrerio.android.dragonball.utils.LogUtil;
import com.lanrerio.android.dragonball.utils.SystemUtil;

public class LifecycleTracker {


	/**
	 * Each constant's toString gives the callback method name, which is the text that appears in
	 * the log.
	 */
	public static enum Lifecycle {
		ON_ATTACH("onAttach"), ON_CREATE("onCreate"), ON_CREATE_VIEW(
				"onCreateView"), ON_ACTIVITY_CREATED("onActivityCreated"), ON_START(
				"onStart"), ON_RESTART("onRestart"), ON_RESUME("onResume"), ON_HIDDEN_CHANGED(
				"onHiddenChanged"), ON_PAUSE("onPause"), ON_STOP("onStop"), ON_DESTROY_VIEW(
				"onDestroyView"), ON_DESTROY("onDestroy"), ON_DETACH("onDetach"), ON_ACTIVITY_RESULT(
				"onActivityResult");

		private String tag;

		private Lifecycle(String _tag) {
			this.tag = _tag;
		}

		@Override
		public String toString() {
			return this.tag;
		}
	}

private static final String TAG = "am_track";

	private static boolean DEBUG_ACTIVITY = false;
	private static boolean DEBUG_FRAGMENT = false;


	/**
	 * For example, "MainActivity" with ON_RESUME and a null message logs "MainActivity -
	 * [onResume]". With msg "x" it logs "MainActivity - [onResume]:x".
	 */
	private static void track(String tag, Lifecycle lifecycle,String msg){
		if(!DEBUG_ACTIVITY && !DEBUG_FRAGMENT){
			return;
		}
		if(msg!=null)
			LogUtil.v(TAG, String.format("%s - [%s]:%s", tag,lifecycle.toString(),msg));

		else
			LogUtil.v(TAG, String.format("%s - [%s]", tag,lifecycle.toString()));
	}
	/**
	 * The tag is the simple class name of the context passed in, so an application context is
	 * logged under the application class name.
	 */
	public static void track(Context context, Lifecycle lifecycle,String msg) {
		if(!DEBUG_ACTIVITY){
			return;
		}
		String tag = context.getClass().getSimpleName();
		track(tag, lifecycle, msg);
	}

	public static void track(Context context, Lifecycle lifecycle) {
		if(!DEBUG_ACTIVITY){
			return;
		}
		String tag = context.getClass().getSimpleName();
		track(tag, lifecycle, null);
	}

	/**
	 * Fragment tags come from SystemUtil rather than getSimpleName, matching BaseFragment's TAG.
	 */
	public static void track(Fragment fragment, Lifecycle lifecycle,String msg) {
		if(!DEBUG_FRAGMENT){
			return;
		}
		String tag = SystemUtil.getClassNameForObject(fragment);
		track(tag, lifecycle, msg);
	}
	public static void track(Fragment fragment, Lifecycle lifecycle) {
		if(!DEBUG_FRAGMENT){
			return;
		}
		String tag = SystemUtil.getClassNameForObject(fragment);
		track(tag, lifecycle,null);
	}
}
