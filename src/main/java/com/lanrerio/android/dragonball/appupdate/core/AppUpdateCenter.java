/*
 * Process-wide coordinator for app self-updates. A caller passes a configuration to init first;
 * each update call then either shows a throttled "already updating" toast or hands the check to a
 * freshly built strategy. The strategy marks the start with startUpdate and ends every path with
 * finishUpdate, which tells the listener the result and clears the busy flag. It also derives
 * where the downloaded package file lives.
 */
package com.lanrerio.android.dragonball.appupdate.core;

import android.widget.Toast;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.appupdate.bean.AppUpdateInfo;
import com.lanrerio.android.dragonball.appupdate.manager.IUpdateStrategy;
import com.lanrerio.android.dragonball.appupdate.manager.UpdateStrategyFactory;

import java.io.File;

/**
 * APP升级管理类
 */
public class AppUpdateCenter {
    /**
     * Created eagerly when the class loads, so getInstance returns this same object.
     */
    private static AppUpdateCenter instance = new AppUpdateCenter();
    
    private AppUpdateConfiguration config;
    
    /**
     * Set by startUpdate and cleared by finishUpdate; while it is true, update does not start
     * another check.
     */
    private boolean isUpdating;
    
    /**
     * Time of the last "already updating" handling, used to show that toast at most once every
     * 5000 ms.
     */
    private long recentCheckTime;
    
    private boolean debug;
    
    // 构造函数
    private AppUpdateCenter(){
        
    }
    
    public static AppUpdateCenter getInstance(){
        if(instance == null){
            instance = new AppUpdateCenter();
        }
        return instance;
    }
    
    public void init(AppUpdateConfiguration config){
        this.config = config;
    }
    
    /**
     * Requires init to have run, because both branches read config.
     */
    public void update(boolean auto, boolean showToast){
        if (isUpdating) {
            // Example: busy, and the last tip was 3000 ms ago, so nothing happens; at 5000 ms or
            // more the tip may show and the timestamp resets.
            if (System.currentTimeMillis() - recentCheckTime >= 5000) {
                if (showToast) {
                    Toast.makeText(config.context,  R.string.is_updating_tip, Toast.LENGTH_SHORT).show();
                }
                recentCheckTime = System.currentTimeMillis();
            }
        } else {
            
            IUpdateStrategy updateStratage = UpdateStrategyFactory.getUpdateStratage("", config);
            updateStratage.update(auto, showToast);
        }
    }
    
    public void startUpdate(){
        isUpdating = true;
        
    }
    
    /**
     * The listener is called before the flag is cleared, so during the callback isUpdating still
     * returns true.
     */
    public void finishUpdate(int responseCode){
        if(config.listener != null){
            config.listener.onUpdateComplete(responseCode);
        }
        isUpdating = false;
    }
    
    public boolean isUpdating(){
        return isUpdating;
    }
    
    public void setDebug(boolean debug){
        this.debug = debug;
    }
    
    
    public boolean isDebug(){
        return debug;
    }
    
    
    public File getUpdteApk(AppUpdateInfo info){
        // The name is versionName plus ".apk"; getName drops any directory part, and a null
        // versionName becomes "null.apk".
        String apkName = new File(new StringBuilder(String.valueOf(info.versionInfo.versionName)).append(".apk").toString()).getName();
        // The directory is joined by plain concatenation, so apkFileDir must end with a separator.
        // For example, dir "/x/download/" and version "1.2" give "/x/download/1.2.apk".
        String apkPath = new StringBuilder(String.valueOf(config.apkFileDir)).append(apkName).toString();
        File apk = new File(apkPath);
        return apk;
    }
    
    
}
