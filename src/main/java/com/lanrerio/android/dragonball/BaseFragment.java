/*
 * Common fragment base that logs each lifecycle callback through LifecycleTracker and provides a
 * TAG for subclasses. It adds no other behaviour, except that its onCreateView yields no view.
 */
package com.lanrerio.android.dragonball;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrerio.android.dragonball.LifecycleTracker.Lifecycle;
import com.lanrerio.android.dragonball.utils.SystemUtil;

public class BaseFragment extends Fragment {

/**
 * Built from SystemUtil's class name for this object, so it names the concrete subclass.
 */
public final String TAG = SystemUtil.getClassNameForObject(this);
@Override
public void onAttach(Activity activity) {
	super.onAttach(activity);
	LifecycleTracker.track(this, Lifecycle.ON_ATTACH);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// Does not call super and returns null, so a fragment without its own onCreateView has no UI.
	// Subclasses can call this for the log line, but must return their own view.
	LifecycleTracker.track(this, Lifecycle.ON_CREATE_VIEW);
	return null;
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	LifecycleTracker.track(this, Lifecycle.ON_CREATE);
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	LifecycleTracker.track(this, Lifecycle.ON_ACTIVITY_CREATED);
}

@Override
public void onStart() {
	super.onStart();
	LifecycleTracker.track(this, Lifecycle.ON_START);
}

@Override
public void onResume() {
	super.onResume();
	LifecycleTracker.track(this, Lifecycle.ON_RESUME);
}

@Override
public void onHiddenChanged(boolean hidden) {
	super.onHiddenChanged(hidden);
	// Android calls this only when a fragment transaction hides or shows the fragment, not on
	// ordinary pause or resume.
	LifecycleTracker.track(this, Lifecycle.ON_HIDDEN_CHANGED);
}
@Override
public void onPause() {
	super.onPause();
	LifecycleTracker.track(this, Lifecycle.ON_PAUSE);
}

@Override
public void onStop() {
	super.onStop();
	LifecycleTracker.track(this, Lifecycle.ON_STOP);
}
@Override
public void onDestroyView() {
	super.onDestroyView();
	// The view is gone after this point, but the fragment instance still exists until onDestroy.
	LifecycleTracker.track(this, Lifecycle.ON_DESTROY_VIEW);

}
@Override
public void onDestroy() {
	super.onDestroy();
	LifecycleTracker.track(this, Lifecycle.ON_DESTROY);
}

@Override
public void onDetach() {
	super.onDetach();
	LifecycleTracker.track(this, Lifecycle.ON_DETACH);
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Logged after super so the base handling runs first; the request and result codes are not
	// included in the log.
	LifecycleTracker.track(this, Lifecycle.ON_ACTIVITY_RESULT);

}
}
