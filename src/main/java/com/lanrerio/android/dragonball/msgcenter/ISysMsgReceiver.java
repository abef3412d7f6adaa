package com.lanrerio.android.dragonball.msgcenter;

/**
 * 接收到系统消息的处理接口。
 *
 */
public interface ISysMsgReceiver {
    /**
     * 收到系统消息的时候会调用此接口。
     * @param sysmsg
     */
    public void onReceived(SysMessage sysmsg);
}
