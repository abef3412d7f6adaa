/*
 * Creates the update strategy used by AppUpdateCenter; the name argument is ignored.
 */
package com.lanrerio.android.dragonball.appupdate.manager;

import com.lanrerio.android.dragonball.appupdate.core.AppUpdateConfiguration;

public class UpdateStrategyFactory {
    
    
    /**
     * Returns a new DefaultUpdateStrategy on every call, so no per-attempt state carries over
     * between update calls.
     */
    public static IUpdateStrategy getUpdateStratage(String strategyName,AppUpdateConfiguration config){
        IUpdateStrategy updateStratage = null;
        
        updateStratage = new DefaultUpdateStrategy(config);
        
        return updateStratage;
    }
    
}
