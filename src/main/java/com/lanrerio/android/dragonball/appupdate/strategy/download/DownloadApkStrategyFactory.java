/*
 * Returns a new DefaultDownloadApkStrategy on every call; strategyUri is ignored, so every caller
 * gets the default download behaviour.
 */
package com.lanrerio.android.dragonball.appupdate.strategy.download;

import com.lanrerio.android.dragonball.appupdate.core.AppUpdateConfiguration;

/**
 * 抽象的下载更新包策略。<br>
 * 将AppUpdateCenter与具体的下栽更新包的实现找开。<br>
 * App更新模块可以使用当前项目提供的默认下载更新方式，也可以通过注入具体的策略实现类来替换下载更新包的方式。
 * 
 */
public class DownloadApkStrategyFactory
{
    public static IDownloadApkStrategy getDownloadApkStratage(String strategyUri,
    		AppUpdateConfiguration config)
    {
        return new DefaultDownloadApkStrategy(config);
    }
}
