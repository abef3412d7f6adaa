package com.lanrerio.android.dragonball.user;

/**
 * Notified when a user changes.
 */
public interface UserChangedListener {

    /**
     * Receives the changed user's id and the isLoginUser flag chosen by the caller.
     */
    void onUserChanged(String userId, boolean isLoginUser);

}
