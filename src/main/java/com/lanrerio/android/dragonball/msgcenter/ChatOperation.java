/*
 * Opens the chat screen for the group or team id named in a system message's JSON params. The
 * constructor flag picks whether "groupid" or "teamid" is read, and operation uses the id stored
 * by a successful initParams.
 */
package com.lanrerio.android.dragonball.msgcenter;

import android.content.Context;
import android.content.Intent;

import com.lanrerio.android.dragonball.activity.ChatActivity;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.service.MultiChatManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatOperation implements ISysMsgOperation {

	private String multichatid;
	private String idTag;
	
	public ChatOperation(boolean group) {
		if (group)
			idTag = "groupid";
		else
			idTag = "teamid";
	}
	
	@Override
	public boolean initParams(SysMessage message) {
		try {
			JSONObject json = new JSONObject(message.params);
			
			multichatid = json.getString(idTag);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void operation(Context context) {
		Intent intent = new Intent(context, ChatActivity.class);
		//先查找群组信息，如果找不到就认为是单聊
		MultiChatInfo info = MultiChatManager.getInstance().getMultiChatInfo(multichatid);
		if (info != null)
			intent.putExtra("multichat_info", info);
		else
			intent.putExtra("uid", multichatid);
		context.startActivity(intent);
	}

}
