/*
 * Holds the result of one update check: whether an update exists, the version details shown to the
 * user, and the package details used to fetch it. The nested classes are inner (non-static) types,
 * so they are created through an outer instance, which the constructor does.
 */
package com.lanrerio.android.dragonball.appupdate.bean;

public class AppUpdateInfo {
    
    
    /**
     * Both nested objects are created up front, so code filling in a result can assign their
     * fields without null checks.
     */
    public AppUpdateInfo(){
        versionInfo = new VersionInfo();
        appInfo = new AppInfo();
    }
    
    /**
     * 是否有版本更新，true-有更新；false-无更新
     */
    public boolean hasUpdate;
    
    /**
     * 版本信息
     */
    public VersionInfo versionInfo;
    
    /**
     * 安装包信息
     */
    public AppInfo appInfo;
    
    
    public class VersionInfo {
        
        /**
         * 版本升级描述
         */
        public String description;
        
        /**
         * 版本号
         */
        public int	versionCode;
        
        
        
        /**
         * 版本名称
         */
        public String	versionName;
        
        
        /**
         * 是否强制升级，true-强制升级；false-非强制升级
         */
        public boolean isForce;
    }
    
    
    
    
    public class AppInfo {
        /**
         * 安装包文件大小
         */
        public long	size;
        
        
        /**
         * 下载路径
         */
        public String	updateUrl;
        
        /**
         * 安装包校验值，MD5方式
         */
        public String	md5;
        
    }
    
    
    
}
