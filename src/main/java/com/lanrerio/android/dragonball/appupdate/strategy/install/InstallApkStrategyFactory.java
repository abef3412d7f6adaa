/*
 * Returns a new DefaultInstallApkStrategy on every call; the strategy name argument is ignored.
 */
package com.lanrerio.android.dragonball.appupdate.strategy.install;

import com.lanrerio.android.dragonball.appupdate.core.AppUpdateConfiguration;

public class InstallApkStrategyFactory {
    public static IInstallApkStrategy getInstallApkStratage(String stratage, AppUpdateConfiguration config) {
        return new DefaultInstallApkStrategy(config);
    }
}
