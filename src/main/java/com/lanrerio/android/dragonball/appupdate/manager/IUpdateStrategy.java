package com.lanrerio.android.dragonball.appupdate.manager;

/**
 * app升级策略接口（自升级模式）
 *
 */
public interface IUpdateStrategy {

    /**
     * 执行app自升级
     * 
     * @param auto
     *            true-自动升级检查，否则为手动升级检查
     * @param showToast
     *            true-显示版本检查结果；否则不显示
     */
    public void update(boolean auto, boolean showToast);

}
