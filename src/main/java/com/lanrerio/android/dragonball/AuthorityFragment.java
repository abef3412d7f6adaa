/*
 * Fragment version of the authority check. It runs the login and user-type check when the fragment
 * is created and again each time the fragment is shown after being hidden. Failures go to the
 * listener given at construction rather than to an abstract method.
 */
package com.lanrerio.android.dragonball;

import android.os.Bundle;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.user.UserType;

public abstract class AuthorityFragment extends BaseFragment {

public static interface OnAuthorityVerifyListener {

	/**
	 * These values match AuthorityActivity's codes, so a shared handler can treat both alike.
	 */
	public static final int CODE_NO_LOGIN = 1;
	public static final int CODE_NO_AUTHORITY = 2;

	public void onAuthorityVerifyFailed(int errorCode);

}

abstract protected UserType[] getAuthorityType();

/**
 * Dereferenced on every failed check, so it must be non-null whenever a check can fail.
 */
private OnAuthorityVerifyListener listener;

/**
 * This is the only constructor, so every subclass must pass the listener through it.
 */
public AuthorityFragment(OnAuthorityVerifyListener listener) {
	this.listener = listener;
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	UserManager um = UserManager.getInstance();
	if (!um.isLogIn()) {
		listener.onAuthorityVerifyFailed(OnAuthorityVerifyListener.CODE_NO_LOGIN);
	} else {
		UserType[] authTypes = getAuthorityType();
		if (!um.isValidated(authTypes)) {
			listener.onAuthorityVerifyFailed(OnAuthorityVerifyListener.CODE_NO_AUTHORITY);
		}
	}
}
@Override
public void onHiddenChanged(boolean hidden) {
	super.onHiddenChanged(hidden);
	// Only the change to visible is checked, so a change in login state while the fragment was
	// hidden is reported when it is shown again.
	if(!hidden){
		UserManager um = UserManager.getInstance();
		if (!um.isLogIn()) {
			listener.onAuthorityVerifyFailed(OnAuthorityVerifyListener.CODE_NO_LOGIN);
		} else {
			UserType[] authTypes = getAuthorityType();
			if (!um.isValidated(authTypes)) {
				listener.onAuthorityVerifyFailed(OnAuthorityVerifyListener.CODE_NO_AUTHORITY);
			}
		}
	}
}
}
