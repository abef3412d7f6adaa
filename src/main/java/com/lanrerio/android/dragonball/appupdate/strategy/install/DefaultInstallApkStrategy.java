/*
 * Asks the user, in a dialog on the foreground activity, whether to install an already downloaded
 * update package, and reports the result as one of the IInstallApkStrategy response codes.
 * installApk gets the file from AppUpdateCenter and returns early with a code when the file or a
 * host activity is missing. Otherwise the install button, the cancel button and dismissal each
 * report a code. For forced updates, either button closes the app after reporting.
 */
package com.lanrerio.android.dragonball.appupdate.strategy.install;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lanrerio.android.dragonball.ActivityManager;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.appupdate.base.DialogBuilder;
import com.lanrerio.android.dragonball.appupdate.bean.AppUpdateInfo;
import com.lanrerio.android.dragonball.appupdate.core.AppUpdateCenter;
import com.lanrerio.android.dragonball.appupdate.core.AppUpdateConfiguration;

import java.io.File;

class DefaultInstallApkStrategy implements IInstallApkStrategy {

    /**
     * Used for string lookups and to start the installer; the top activity only hosts the dialog.
     */
    private Context context;

    public DefaultInstallApkStrategy(AppUpdateConfiguration config) {
        this.context = config.context;
    }

    @Override
    public void installApk(final AppUpdateInfo info, final IInstallApkCallback callback) {
        final File apk = AppUpdateCenter.getInstance().getUpdteApk(info);
        // A null or deleted package file ends the call with RESPONSE_CODE_NO_APK, and no dialog is
        // shown.
        if (apk == null || !apk.exists()) {
            callback.onInstallApkFinish(RESPONSE_CODE_NO_APK);
            return;
        }
        final File fApk = apk;
        Activity activity = ActivityManager.getInstance().getTopActivity();

        // A dialog needs an activity window, so with nothing in front the call ends with
        // RESPONSE_CODE_UI_EXCEPTION.
        if (activity == null) {
            callback.onInstallApkFinish(RESPONSE_CODE_UI_EXCEPTION);
            return;
        }

        DialogBuilder builder = new DialogBuilder(activity);
        String appName = context.getString(R.string.app_name);
        builder.setMessage("\"" + appName + "\"" + context.getString(R.string.install_apk_dialog_content));
        builder.setTitle(context.getString(R.string.update_info_dialog_title) + "\"" + appName + "\"");

        builder.setPositiveButton(context.getString(R.string.dialog_btn_install), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(fApk), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The callback gets RESPONSE_CODE_INSTALL before the installer starts, so it never
                // learns whether the installation succeeds.
                callback.onInstallApkFinish(RESPONSE_CODE_INSTALL);
                context.startActivity(intent);
                if (info.versionInfo.isForce) {
                    ActivityManager.getInstance().closeApp();
                }

            }
        });

        builder.setNegativeButton(context.getString(R.string.dialog_btn_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onInstallApkFinish(RESPONSE_CODE_CANCEL_INSTALL);
                if (info.versionInfo.isForce) {
                    ActivityManager.getInstance().closeApp();
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onInstallApkFinish(RESPONSE_CODE_CANCEL_INSTALL);
            }
        });

        // Forced updates cannot be dismissed by back or an outside touch, so the user must press a
        // button.
        if (info.versionInfo.isForce) {
            builder.setCancelable(false);
        }

        builder.show();
    }

}
