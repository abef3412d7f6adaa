/*
 * Turns a group or team system message into a stored chat message, then asks GolfService to sync
 * that multi-chat. onReceived parses the params, builds a ChatMessage whose opposite id is the
 * group or team id chosen by the constructor flag, gets or creates its thread, inserts it, and
 * switches on btype. Joins and quits by the current user also store and notify the system message.
 * Params that are not valid JSON or lack the id key stop processing before anything is written.
 */
package com.lanrerio.android.dragonball.msgcenter;

import android.content.Context;
import android.content.Intent;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.bean.ChatMessage;
import com.lanrerio.android.dragonball.database.MessageDao;
import com.lanrerio.android.dragonball.database.SystemMessageDao;
import com.lanrerio.android.dragonball.database.ThreadDao;
import com.lanrerio.android.dragonball.service.GolfService;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NotificationUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊消息数据处理。
 * 
 * 
 */
public class MultichatReceiver implements ISysMsgReceiver {

	private String idTag;

	public MultichatReceiver(boolean group) {
		if (group)
			idTag = "groupid";
		else
			idTag = "teamid";
	}

	@Override
	public void onReceived(SysMessage sysmsg) {
		try {
			JSONObject params = new JSONObject(sysmsg.params);

			ChatMessage message = new ChatMessage();
			message.body = sysmsg.content;
			message.date = System.currentTimeMillis();
			message.oppositeId = params.getString(idTag);
			// optString gives an empty string, not null, when "userid" is absent, so the equals
			// checks below cannot throw; an empty id never matches the current user.
			message.contactId = params.optString("userid");
			message.read = 0;
			message.status = 2;
			ThreadDao threadDao = ThreadDao.getInstance();
			message.threadId = threadDao.getOrCreateThread(message.oppositeId);
			message.type = 2;

			MessageDao messageDao = MessageDao.getInstance();
			messageDao.insertMessage(message);
			
			Context context = DragonBallApplication.getInstance();
			
			// A btype outside the listed cases still leaves the chat message inserted but starts
			// no service.
			switch (sysmsg.btype) {
			// Join events start the service and record a system message only when the joining user
			// is the current user; another's join falls through to the member update below.
			case 8:
			case 13:
				//加入群聊，需要更加群id去服务器获取群聊信息
				if (message.contactId.equals(UserManager.getInstance().getUserId())) {
					Intent intent = new Intent(context, GolfService.class);
			    	intent.setAction("join_multichat");
			    	intent.putExtra("multichat_id", message.oppositeId);
			    	context.startService(intent);
			    	//加群是自己操作，直插系统表
			    	SystemMessageDao.getInstance().updateOrInsertMessage(sysmsg);
			    	NotificationUtil.notifySystemMsg(sysmsg);
			    	break;
				}
		    // A join by another user lands here from above and fails this check too. For example,
		    // btype 8 with another user's id skips both blocks and reaches the member update.
		    case 9:
		    case 14:
		    	//退出群聊，需要更新状态，更新成员
		    	if (message.contactId.equals(UserManager.getInstance().getUserId())) {
		    		Intent intent = new Intent(context, GolfService.class);
			    	intent.setAction("quit_multichat");
			    	intent.putExtra("multichat_id", message.oppositeId);
			    	context.startService(intent);
			    	
			    	SystemMessageDao.getInstance().updateOrInsertMessage(sysmsg);
			    	NotificationUtil.notifySystemMsg(sysmsg);
			    	break;
		    	}
		    case 10:
		    case 11:
		    case 15:
		    case 17:
		    	//通知，修改成员，不需要通知
		    	Intent intent = new Intent(context, GolfService.class);
		    	intent.setAction("update_multichat_and_contact");
		    	intent.putExtra("multichat_id", message.oppositeId);
		    	context.startService(intent);
		    	
		    	break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
