package com.lanrerio.android.dragonball.appupdate.strategy.download;

import com.lanrerio.android.dragonball.appupdate.bean.AppUpdateInfo;

public interface IDownloadApkStrategy
{
    /**
     * 下载完成，下载成功
     */
    public static final int RESPONSE_CODE_SUCCESS = 1;

    /**
     * 下载完成，下载异常
     */
    public static final int RESPONSE_CODE_EXCEPTION = 2;

    /**
     * 下载完成，下载失败
     */
    public static final int RESPONSE_CODE_ERROR = 3;
    
    /**
     * 下载完成后回调接口
     *
     */
    public interface IDownloadApkCallback
    {
    	/**
    	 * 下载完成，处理回调
    	 * 
    	 * @param responseCode 下载结果，如下
    	 * {@link #RESPONSE_CODE_SUCCESS},
    	 * {@link #RESPONSE_CODE_EXCEPTION},
    	 * {@link #RESPONSE_CODE_ERROR}
    	 */
		public void onDownloadApkFinish(int responseCode);
    }

    /**
     * 利用具体实现类，来实现下载更新包操作。
     * 
     * @param updateInfo 老版本应用更新的相关信息，{@link AppUpdateInfo}
     * @param downloadApkCallback 下载完成后的回调接口
     */
    public void downloadApk(AppUpdateInfo updateInfo, IDownloadApkCallback downloadApkCallback);
}
