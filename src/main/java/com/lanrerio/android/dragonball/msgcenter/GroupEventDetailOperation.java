/*
 * Opens the group event screen for the "geventid" in a system message's JSON params, sending the
 * id as the "uid" extra along with the canceled flag set in the constructor. If initParams returns
 * false, geventid stays null, so operation should only follow a successful initParams.
 */
package com.lanrerio.android.dragonball.msgcenter;

import android.content.Context;
import android.content.Intent;

import com.lanrerio.android.dragonball.activity.GroupEventInfoActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 团队活动详情操作
 * 
 * 
 */
public class GroupEventDetailOperation implements ISysMsgOperation {

	private String geventid;
	private boolean canceled;
	
	public GroupEventDetailOperation(boolean canceled) {
		this.canceled = canceled;
	}
	
	@Override
	public boolean initParams(SysMessage message) {
		try {
			JSONObject json = new JSONObject(message.params);
			geventid = json.getString("geventid");
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void operation(Context context) {
	    Intent intent = new Intent(context, GroupEventInfoActivity.class);
	    intent.putExtra("uid", geventid);
	    intent.putExtra("canceled", canceled);
	    context.startActivity(intent);
	}

}
