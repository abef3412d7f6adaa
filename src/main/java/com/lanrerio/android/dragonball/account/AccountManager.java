/*
 * Lazily creates one shared AccountManager on the first getInstance() call; construction stores
 * DragonBallApplication.getInstance() as its context.
 */
package com.lanrerio.android.dragonball.account;

import android.content.Context;

import com.lanrerio.android.dragonball.DragonBallApplication;

public class AccountManager {
    private static AccountManager instance;

    private Context context;

    private Account currentAcount;

    public AccountManager()
    {
        context = DragonBallApplication.getInstance();
    }

    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }

        return instance;
    }
}
