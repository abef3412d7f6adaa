/*
 * Immutable-by-convention settings for the updater, made only through Builder. The builder takes a
 * context and optional download directory and listener. build fills in a default directory under
 * external storage when none was set, and creates that directory before the configuration object
 * is made.
 */
package com.lanrerio.android.dragonball.appupdate.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppUpdateConfiguration {
    public Context context;
    
    // apk文件目录
    public String apkFileDir;
    
    public OnUpdateCompleteListener listener;

    
    public final static int UPDATE_CHECK_TYPE_VERSION_CODE = 1;   // 升级检查方式：根据版本号
    public final static int UPDATE_CHECK_TYPE_VERSION_NAME = 2;  // 升级检查方式：根据版本名称
    
    /**
     * Private, so every configuration goes through Builder.build and its defaults.
     */
    private AppUpdateConfiguration(Builder builder){
        this.context = builder.context;
        this.apkFileDir = builder.apkFilePath;
        this.listener = builder.listener;
    }
    
    
    
    public static class Builder {
        private Context context;
        
        private String apkFilePath;
        private OnUpdateCompleteListener listener;
        
        
        public Builder(Context context) {
            // Keeps the application context so the configuration does not hold an Activity;
            // context must not be null.
            this.context = context.getApplicationContext();
        }
        
        public void setApkFilePath(String filePath) {
            this.apkFilePath = filePath;
        }
        
        
        public void setOnUpdateCompleteListener(OnUpdateCompleteListener listener) {
            this.listener = listener;
        }
        
        
        /**
         * Defaults are applied before construction, so apkFileDir is never null after build.
         */
        public AppUpdateConfiguration build() {
            initEmptyFieldsWithDefaultValues();
            return new AppUpdateConfiguration(this);
        }
        
        private void initEmptyFieldsWithDefaultValues()
        {
            
            // 如果没有设置存储路径，使用默认路径
            if (apkFilePath == null) { 
                // The default path ends with a separator, which the file-name concatenation in
                // AppUpdateCenter relies on.
                apkFilePath = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath()))
                        .append(File.separator)
                        .append("myglof")
                        .append(File.separator)
                        .append("download")
                        .append(File.separator).toString();
                
            }
            
            // Runs for a caller-supplied path too; mkdirs also creates missing parents and leaves
            // an existing directory as it is.
            File f = new File(apkFilePath);
            f.mkdirs();
        }
        
    }
    
}
