package com.lanrerio.android.dragonball.appupdate.strategy.info;

import com.lanrerio.android.dragonball.appupdate.bean.AppUpdateInfo;

public interface IGetUpdateInfoStrategy
{
    /**
     * 有更新
     */
    public static final int RESPONSE_CODE_HAS_UPDATE = 1;

    /**
     * 没有可用更新
     */
    public static final int RESPONSE_CODE_NO_UPDATE = 2;

    /**
     * 获取更新信息失败
     */
    public static final int RESPONSE_CODE_ERROR = 3;
    
    /**
     * 获取更新信息的回调接口
     *
     */
    public interface IGetUpdateInfoCallback
    {
    	/**
    	 * 获取更新信息后的回调
    	 * 
    	 * @param responseCode
    	 * <ul>
    	 * 	<li>{@link #RESPONSE_CODE_HAS_UPDATE}
    	 *  <li>{@link #RESPONSE_CODE_NO_UPDATE}
    	 *  <li>{@link #RESPONSE_CODE_ERROR}
    	 * </ul>
    	 * @param updateInfo 旧版本应用更新信息
    	 */
        public void onGetUpdateInfoFinish(int responseCode, AppUpdateInfo updateInfo);
    }
    
    /**
     * 获取更新信息策略接口
     * 
     * @param getUpdateInfoCallback 获取更新信息后的回调接口
     */
    public void getUpdateInfo(IGetUpdateInfoCallback getUpdateInfoCallback);
}
