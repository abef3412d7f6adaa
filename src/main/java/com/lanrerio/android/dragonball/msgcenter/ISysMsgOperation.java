package com.lanrerio.android.dragonball.msgcenter;

import android.content.Context;

/**
 * 消息跳转业务处理的接口。
 *
 */
public interface ISysMsgOperation {
    
    /**
     * 根据消息中的参数进行初始化。
     * @param message
     * @return 返回参数是否正确
     */
    public boolean initParams(SysMessage message);
    
    /**
     * 执行业务。
     * @param context
     */
    public void operation(Context context);
    
}
