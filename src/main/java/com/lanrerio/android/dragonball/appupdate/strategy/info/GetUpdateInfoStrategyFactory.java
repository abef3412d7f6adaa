/*
 * Returns a new DefaultGetUpdateInfoStrategy on every call; strategyUri is ignored, so every
 * caller gets the default fetch-and-cache behaviour.
 */
package com.lanrerio.android.dragonball.appupdate.strategy.info;

import com.lanrerio.android.dragonball.appupdate.core.AppUpdateConfiguration;

/**
 * 抽象的获取应用更新信息策略。<br>
 * 将AppUpdateCenter与具体的获取更新信息的实现找开。<br>
 * App更新模块可以使用当前项目提供的默认更新方式，也可以通过注入具体的策略实现类来替换获取更新信息的方式。
 * 
 */
public class GetUpdateInfoStrategyFactory
{
    public static IGetUpdateInfoStrategy getUpdateInfoStratage(
    		String strategyUri, AppUpdateConfiguration config)
    {
        return new DefaultGetUpdateInfoStrategy(config);
    }
}
