/*
 * Callback and result codes for the end of an update attempt. Codes 1–6 cover user and UI
 * outcomes, 101–102 the update-info step, 201–202 the download and 301–302 the install.
 */
package com.lanrerio.android.dragonball.appupdate.core;

/**
 * APP升级监听器
 */
public interface OnUpdateCompleteListener {

    //取消了本次升级，结果码：1
    public static final int RESPONSE_CODE_CANCEL_UPDATE = 1;
    
    //升级时间还没有到，结果码：2
    public static final int RESPONSE_CODE_TIME_NOT_ARRIVED = 2;
    
    //未知结果码，结果码：3
    public static final int RESPONSE_CODE_UNKNOWN_CODE = 3;
    
    //UI操作异常，结果码：4
    public static final int RESPONSE_CODE_UI_EXCEPTION = 4;
    
    //UI操作被禁止，结果码：5
    public static final int RESPONSE_CODE_UI_FORBIDDEN = 5;
    
    /**
     * Reported when the user declines or cancels a forced update.
     */
    public static final int RESPONSE_CODE_FORCE_CLOSE = 6;
    
    //已经是最新版本，结果码：101
    public static final int RESPONSE_CODE_NO_UPDATE = 101;
    
    //获取升级信息出错，结果码：102
    public static final int RESPONSE_CODE_GET_UPDATEINFO_ERROR = 102;
    
    //下载异常，结果码：201
    public static final int RESPONSE_CODE_EXCEPTION = 201;
    
    //下载安装包失败，结果码：202
    public static final int RESPONSE_CODE_DOWNLOAD_APK_ERROR = 202;
    
    //升级成功并安装，结果码：301
    public static final int RESPONSE_CODE_INSTALLED = 301;
    
    //取消安装下载的安装包，结果码：302
    public static final int RESPONSE_CODE_CANCEL_INSTALL = 302;
    
    /**
     * Called from AppUpdateCenter.finishUpdate with one of the codes above, once per finished
     * attempt.
     */
    void onUpdateComplete(int responseCode);
}
