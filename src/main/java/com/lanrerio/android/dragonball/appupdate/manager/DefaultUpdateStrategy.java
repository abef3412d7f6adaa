/*
 * Default update flow, driven by three pluggable strategies whose callbacks are implemented here.
 * update decides whether to fetch update info, based on state cached in SharedPreferences. A
 * successful fetch saves the new version data and tries to install first. The install callback can
 * ask for the update dialog, whose download button starts the download, and a finished download
 * loops back to install. Every terminal branch calls AppUpdateCenter.finishUpdate, which clears
 * the busy flag set by startUpdate.
 */
package com.lanrerio.android.dragonball.appupdate.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.lanrerio.android.dragonball.ActivityManager;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.appupdate.base.BaseTool;
import com.lanrerio.android.dragonball.appupdate.base.DialogBuilder;
import com.lanrerio.android.dragonball.appupdate.bean.AppUpdateInfo;
import com.lanrerio.android.dragonball.appupdate.core.AppUpdateCenter;
import com.lanrerio.android.dragonball.appupdate.core.AppUpdateConfiguration;
import com.lanrerio.android.dragonball.appupdate.core.OnUpdateCompleteListener;
import com.lanrerio.android.dragonball.appupdate.strategy.download.DownloadApkStrategyFactory;
import com.lanrerio.android.dragonball.appupdate.strategy.download.IDownloadApkStrategy;
import com.lanrerio.android.dragonball.appupdate.strategy.info.GetUpdateInfoStrategyFactory;
import com.lanrerio.android.dragonball.appupdate.strategy.info.IGetUpdateInfoStrategy;
import com.lanrerio.android.dragonball.appupdate.strategy.install.IInstallApkStrategy;
import com.lanrerio.android.dragonball.appupdate.strategy.install.InstallApkStrategyFactory;

class DefaultUpdateStrategy implements IUpdateStrategy,
        IGetUpdateInfoStrategy.IGetUpdateInfoCallback, IInstallApkStrategy.IInstallApkCallback,
        IDownloadApkStrategy.IDownloadApkCallback {

    private Context context;
    private IGetUpdateInfoStrategy getUpdateInfoStrategy;
    private IDownloadApkStrategy downloadApkStrategy;
    private IInstallApkStrategy installApkStrategy;

    /**
     * Despite the name this is seven days: 24*60*60*1000*7 = 604,800,000 ms, which still fits in
     * int arithmetic without overflow.
     */
    private static final long DAY = 24 * 60 * 60 * 1000 * 7;// 自动检查的最小间隔：七天
    
    /**
     * Set when the info fetch succeeds; the install, download and dialog steps all read it, so
     * they must only run after that.
     */
    private AppUpdateInfo appUpdateInfo;
    
    /**
     * Only assigned in the interval-checked branch of update. AppUpdateCenter builds a new
     * instance for each call, so on the forced branch it stays false.
     */
    private boolean showToast;
    
    
    private static final String SP_NAME = "update";
    private static final String KEY_UPDATE_LAST_UPDATE_CHECK_TIME = "update_last_check_time";
    private static final String KEY_UPDATE_LATEST_VERSION_CODE = "update_latest_version_code";
    private static final String KEY_UPDATE_LATEST_VERSION_NAME = "update_latest_version_name";
    /**
     * Saved data is keyed by this exact string, so changing its spelling would lose the stored
     * force flag.
     */
    private static final String KEY_UPDATE_LATEST_FORCE = "update_latset_force";
    
    private SharedPreferences sp;
    
    
    /**
     * The strategy name passed to each factory is empty, and each factory receives the same
     * configuration.
     */
    public DefaultUpdateStrategy(AppUpdateConfiguration config){
        this.context = config.context;
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        
        getUpdateInfoStrategy = GetUpdateInfoStrategyFactory.getUpdateInfoStratage("", config);
        downloadApkStrategy = DownloadApkStrategyFactory.getDownloadApkStratage("", config);
        installApkStrategy = InstallApkStrategyFactory.getInstallApkStratage("", config);
    }

    @Override
    public void update(boolean auto, boolean showToast) {
        // With nothing saved, the defaults are force false and code 0, so the forced branch is
        // skipped.
        boolean force = sp.getBoolean(KEY_UPDATE_LATEST_FORCE, false);
        int savedVersionCode = sp.getInt(KEY_UPDATE_LATEST_VERSION_CODE, 0);
        String savedVersionName = sp.getString(KEY_UPDATE_LATEST_VERSION_NAME, "0");
        
        // A cached version newer than the installed one that is marked forced bypasses the check
        // interval entirely.
        if(checkIsNewVersion(savedVersionName, savedVersionCode) && force){
            AppUpdateCenter.getInstance().startUpdate();
            getUpdateInfoStrategy.getUpdateInfo(this);
        }else{
            // 检查app升级是否满足时间条件（自动检查时，检查app升级最小时间间隔）
            long currentTime = System.currentTimeMillis();
            long lastTime = sp.getLong(KEY_UPDATE_LAST_UPDATE_CHECK_TIME, 0);
            
            // Example: an automatic check 3 days after the last one gives 259,200,000 <=
            // 604,800,000, so it ends with TIME_NOT_ARRIVED without fetching. Manual checks, or a
            // last time of 0, always fetch.
            if (auto && currentTime - lastTime <= DAY) {
                AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_TIME_NOT_ARRIVED);
            } else {
                this.showToast = showToast;
                AppUpdateCenter.getInstance().startUpdate();
                getUpdateInfoStrategy.getUpdateInfo(this);
            }
        }
        
    }

    
    
    @Override
    public void onGetUpdateInfoFinish(int responseCode,
            AppUpdateInfo updateInfo) {
        // Codes from the info strategy: 1 means an update is available, 2 means none, and 3 means
        // the fetch failed.
        switch (responseCode) {
        case 1:
            appUpdateInfo = updateInfo;
            
            // 保存升级信息到SP中
            SharedPreferences.Editor editor = sp.edit();
            // The data is committed synchronously before installing, so the next update call sees
            // the force flag even if this attempt is abandoned.
            editor.putLong(KEY_UPDATE_LAST_UPDATE_CHECK_TIME, System.currentTimeMillis());
            editor.putBoolean(KEY_UPDATE_LATEST_FORCE, updateInfo.versionInfo.isForce);
            editor.putInt(KEY_UPDATE_LATEST_VERSION_CODE, updateInfo.versionInfo.versionCode);
            editor.putString(KEY_UPDATE_LATEST_VERSION_NAME, updateInfo.versionInfo.versionName);
            editor.commit();
            
            // Install is tried before any download; its callback decides the next step, and code 3
            // leads to the dialog.
            installApkStrategy.installApk(updateInfo, this);
            break;
        case 2:
            if (showToast) {
                Toast.makeText(context,  R.string.no_update_tip, Toast.LENGTH_SHORT).show();
            }
            // 没有升级时，也要记录下已经检查过了
            sp.edit().putLong(KEY_UPDATE_LAST_UPDATE_CHECK_TIME,System.currentTimeMillis()).commit();
            AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_NO_UPDATE);
            break;
        // The check time is not recorded on failure, so the next automatic check is not held back
        // by the seven-day interval.
        case 3:
            if (showToast) {
                Toast.makeText(context,  R.string.net_error_tip, Toast.LENGTH_SHORT).show();
            }
            AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_GET_UPDATEINFO_ERROR);
            break;
        default:
            AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_UNKNOWN_CODE);
            break;    
        }
    }



    @Override
    public void onInstallApkFinish(int responseCode) {
        // Codes from the install strategy: 1 means installed, 2 means the install was declined, 3
        // means the dialog is needed, and 4 and 5 are UI errors.
        switch (responseCode) {
        case 1:    
            AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_INSTALLED);
            break;
        case 2:
            // For a forced update this reports FORCE_CLOSE, but unlike the dialog's cancel button
            // it does not call closeApp.
            if(appUpdateInfo.versionInfo.isForce){
                AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_FORCE_CLOSE);
            }else{
                AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_CANCEL_INSTALL);
            }
            break;
        case 3:
            // The attempt stays busy until one of the dialog's handlers reports a result.
            showUpdateInfoDialog(appUpdateInfo);
            break;
        case 4:
            AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_UI_EXCEPTION);
            break;
        case 5:
            AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_UI_FORBIDDEN);
            break;    
        default:
            AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_UNKNOWN_CODE);
            break;    
        }
    }

    
    
    @Override
    public void onDownloadApkFinish(int responseCode) {
        // Codes from the download strategy: 1 means success, which re-enters install with the same
        // info; 2 and 3 are failures.
        switch (responseCode) {
        case 1:
            installApkStrategy.installApk(appUpdateInfo, this);
            break;
        case 2:
            AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_EXCEPTION);
            break;
        case 3:
            AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_DOWNLOAD_APK_ERROR);
            break;   
        default:
            AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_UNKNOWN_CODE);
            break;    
        }
        
    }
    
    private void showUpdateInfoDialog(final AppUpdateInfo updateInfo) {
        // The dialog needs a live Activity; without one the attempt ends as a UI exception.
        Activity activity = ActivityManager.getInstance().getTopActivity();
        if(activity == null){
            AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_UI_EXCEPTION);
            return;
        }
        // The version code is checked again against the installed app; if it is not newer, the
        // attempt ends as NO_UPDATE.
        if (checkIsNewVersion(updateInfo.versionInfo.versionName, updateInfo.versionInfo.versionCode)) {
            DialogBuilder builder = new DialogBuilder(activity);
            builder.setMessage(updateInfo.versionInfo.description);

            builder.setTitle(context.getString(R.string.update_info_dialog_title,
                            context.getString(R.string.app_name)));

            builder.setPositiveButton(context.getString(R.string.dialog_btn_download),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Uses the field rather than the parameter; they are the same object
                            // here, because the caller passes appUpdateInfo.
                            downloadApkStrategy.downloadApk(appUpdateInfo, DefaultUpdateStrategy.this);
                        }
                    });

            builder.setNegativeButton(context.getString(R.string.dialog_btn_cancel),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                        	// For a forced update the listener is told before the app closes, so
                        	// it still receives the result.
                        	if(updateInfo.versionInfo.isForce){
                        		AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_FORCE_CLOSE);
                        		ActivityManager.getInstance().closeApp();
                        	}else{
                        		AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_CANCEL_UPDATE);
                        	}
                        }
                    });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                	// Reports a plain cancel whatever the force flag says.
                	AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_CANCEL_UPDATE);
                }
            });
            
            // For forced updates the dialog is marked non-cancelable, leaving the two buttons as
            // the intended ways out.
            if(updateInfo.versionInfo.isForce){
                builder.setCancelable(false);
            }
            
            builder.show();
        } else {// 服务器版本不比当前应用版本新
            if (showToast) {
                Toast.makeText(context,  R.string.no_update_tip,
                        Toast.LENGTH_SHORT).show();
            }
            AppUpdateCenter.getInstance().finishUpdate(OnUpdateCompleteListener.RESPONSE_CODE_NO_UPDATE);
        }
        
    }
    
    
    private boolean checkIsNewVersion(String checkVersionName, int checkVersionCode) {
        // The version name is ignored; only the code is compared, through BaseTool.
        return BaseTool.checkIsNewVersion(checkVersionCode);
    }

}
