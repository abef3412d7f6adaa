/*
 * Declares how an update package is installed: installApk reports its result through
 * IInstallApkCallback.onInstallApkFinish with one of the codes below.
 */
package com.lanrerio.android.dragonball.appupdate.strategy.install;

import com.lanrerio.android.dragonball.appupdate.bean.AppUpdateInfo;

public interface IInstallApkStrategy {
    /**
     * Values passed to onInstallApkFinish as the response code.
     */
    public static int RESPONSE_CODE_INSTALL = 1;
    public static int RESPONSE_CODE_CANCEL_INSTALL = 2;
    public static int RESPONSE_CODE_NO_APK = 3;
    public static int RESPONSE_CODE_UI_EXCEPTION = 4;
    public static int RESPONSE_CODE_UI_FORBIDDEN = 5;

    public void installApk(AppUpdateInfo info, IInstallApkCallback callback);

    public interface IInstallApkCallback {
        public void onInstallApkFinish(int responseCode);
    }
}
