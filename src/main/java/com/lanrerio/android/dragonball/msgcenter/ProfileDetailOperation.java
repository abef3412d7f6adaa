/*
 * Opens a contact's profile from a system message. It passes the cached ContactInfo for "userid"
 * or, if none is cached, a new one holding only that id, together with the message itself and
 * "gtid" as the multi-chat id.
 */
package com.lanrerio.android.dragonball.msgcenter;

import android.content.Context;
import android.content.Intent;

import com.lanrerio.android.dragonball.activity.ProfileActivity;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.contact.ContactManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友信息详情跳转
 * 
* 
 */
public class ProfileDetailOperation implements ISysMsgOperation {
	public static final String KEY_USERID = "userid";
	public static final String KEY_GTID = "gtid";
	
	private String userid = null, gtid = null;
	
	private SysMessage message = null;
	
	@Override
	public boolean initParams(SysMessage message) {
		// A message whose status has the 2 bit set is refused. For example, status 3 (binary 11)
		// returns false, while status 1 passes. The message is stored only after both keys parse.
		if ((message.status & 2) == 2) {
			return false;
		}
		
		try {
			JSONObject json = new JSONObject(message.params);
			userid = json.getString(KEY_USERID);
			gtid = json.getString(KEY_GTID);
			this.message = message;
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public void operation(Context context) {
		ContactInfo info = ContactManager.getInstance().getContactInfo(userid);
		if (info == null) {
			info = new ContactInfo();
			info.userid = userid;
		}
		Intent intent = new Intent(context, ProfileActivity.class);
		intent.putExtra("contact_info", info);
		intent.putExtra("from_sys_message", message);
		intent.putExtra("multichat_id", gtid);
		context.startActivity(intent);
	}

}
