/*
 * Saves each received system message through SystemMessageDao's update-or-insert, then raises a
 * system-message notification for it.
 */
package com.lanrerio.android.dragonball.msgcenter;

import com.lanrerio.android.dragonball.database.SystemMessageDao;
import com.lanrerio.android.dragonball.utils.NotificationUtil;

/**
 * 系统消息入数据库。
 * 
 * 
 */
public class DataBaseReceiver implements ISysMsgReceiver {

	@Override
	public void onReceived(SysMessage sysmsg) {
		SystemMessageDao.getInstance().updateOrInsertMessage(sysmsg);
		NotificationUtil.notifySystemMsg(sysmsg);
	}

}
