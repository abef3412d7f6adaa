/*
 * Common activity base that removes the title bar, logs each lifecycle step through
 * LifecycleTracker and reports resume and pause to the Umeng analytics agent. It also keeps
 * ActivityManager in step with the activity's life: pushed on create, marked resumed or paused,
 * and popped on destroy.
 */
package com.lanrerio.android.dragonball;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.lanrerio.android.dragonball.LifecycleTracker.Lifecycle;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
	/**
	 * Holds the simple name of the runtime subclass, not of BaseActivity.
	 */
	public final String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so subclasses
		// should call setContentView only after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LifecycleTracker.track(this, Lifecycle.ON_CREATE);
		// push activities of application into activity stack
		ActivityManager.getInstance().pushActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.track(this, Lifecycle.ON_START);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LifecycleTracker.track(this, Lifecycle.ON_RESTART);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LifecycleTracker.track(this, Lifecycle.ON_RESUME);
		// Paired with MobclickAgent.onPause below so the analytics session covers exactly the time
		// the activity is in the foreground.
		MobclickAgent.onResume(this);
		ActivityManager.getInstance().resumeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LifecycleTracker.track(this, Lifecycle.ON_PAUSE);
		MobclickAgent.onPause(this);
		ActivityManager.getInstance().pauseActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LifecycleTracker.track(this, Lifecycle.ON_STOP);
	}

	@Override
	protected void onDestroy() {
		// The activity leaves ActivityManager only here, so one that is never destroyed stays in
		// its stack.
		super.onDestroy();
		LifecycleTracker.track(this, Lifecycle.ON_DESTROY);
		//pop activities out of activity stack
		ActivityManager.getInstance().popActivity(this);
	}

}
