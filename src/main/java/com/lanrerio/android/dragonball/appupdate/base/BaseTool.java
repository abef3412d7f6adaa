/*
 * Reads the installed package's versionCode through the application context's PackageManager, and
 * compares an offered code with it to tell whether that code is newer.
 */
package com.lanrerio.android.dragonball.appupdate.base;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lanrerio.android.dragonball.DragonBallApplication;

public class BaseTool {

    /**
     * The installed app's versionCode.
     */
    public static int getCurrentVersionCode() {
        Context context = DragonBallApplication.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException is rethrown unchecked, so callers never receive a fallback
            // version.
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when versionCode is newer than the installed app's.
     */
    public static boolean checkIsNewVersion(int versionCode) {
        // The comparison is strict: an offered code of 12 against an installed 12 is not new.
        return versionCode > getCurrentVersionCode();
    }
}
