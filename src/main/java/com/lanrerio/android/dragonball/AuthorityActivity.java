/*
 * Base activity that checks, while it is being created, whether a user is logged in and whether
 * UserManager accepts the user types the subclass requires. Any failure goes to the subclass
 * callback with one of the two codes below.
 */
package com.lanrerio.android.dragonball;

import android.os.Bundle;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.user.UserType;

public abstract class AuthorityActivity extends BaseActivity {

public static final int CODE_NO_LOGIN = 1;
public static final int CODE_NO_AUTHORITY = 2;

abstract protected void onAuthorityVerifyFailed(int errorCode);

abstract protected UserType[] getAuthorityType();

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	UserManager um = UserManager.getInstance();
	// Login is checked first, so a logged-out user always gets CODE_NO_LOGIN and getAuthorityType
	// is not called. Neither failure stops onCreate; the subclass callback decides what happens
	// next.
	if (!um.isLogIn()) {
		onAuthorityVerifyFailed(CODE_NO_LOGIN);
	} else {
		UserType[] authTypes = getAuthorityType();
		if (!um.isValidated(authTypes)) {
			onAuthorityVerifyFailed(CODE_NO_AUTHORITY);
		}
	}
}

}
