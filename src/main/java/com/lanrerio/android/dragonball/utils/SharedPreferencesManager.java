/*
 * Hands out SharedPreferences: a global file named by SP_NAME and, while a user is logged in, a
 * per-user file named by the user id. onUserChanged swaps the per-user file in on login and drops
 * it on logout. getSharedPreferences returns whichever file is current, so the same keys read
 * per-user values when logged in and global values otherwise.
 */
package com.lanrerio.android.dragonball.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.user.UserChangedListener;

public class SharedPreferencesManager implements UserChangedListener{

    public static final String KEY_SILENCE_MODE = "silence_mode";

    public static final String KEY_TOP_OPPOSITE_ID = "top_opposite_id";

    private static final String SP_NAME = "golfsp";

    private SharedPreferences sp;

    private SharedPreferences globalSp;

    private static SharedPreferencesManager instance;

    /**
     * Created lazily on the first call.
     */
    public static SharedPreferencesManager getInstance(){
        if (instance == null) {
            instance = new SharedPreferencesManager();
        }
        return instance;
    }

    private SharedPreferencesManager() {
        globalSp = DragonBallApplication.getInstance().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Falls back to globalSp while no user is logged in.
     */
    public SharedPreferences getSharedPreferences() {
        return sp==null?globalSp:sp;
    }

    /**
     * Always returns the global file, whatever the login state.
     */
    public SharedPreferences getGlobalSharedPreference(){
        return globalSp;
    }

    @Override
    public void onUserChanged(String userid, boolean isLogin) {
        if (isLogin) {
            sp = DragonBallApplication.getInstance().getSharedPreferences(userid, Context.MODE_PRIVATE);
        } else {
            sp = null;
        }
    }
}
