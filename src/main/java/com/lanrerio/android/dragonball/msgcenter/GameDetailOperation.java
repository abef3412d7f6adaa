/*
 * Opens the game info screen for the "ballid" read from a system message's JSON params, passing it
 * as the "uid" extra together with the canceled flag fixed at construction. initParams returns
 * false if params is not valid JSON or has no "ballid", and operation relies on it having
 * succeeded.
 */
package com.lanrerio.android.dragonball.msgcenter;

import android.content.Context;
import android.content.Intent;

import com.lanrerio.android.dragonball.activity.GameInfoActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单打详情操作
 * 
 * 
 */
public class GameDetailOperation implements ISysMsgOperation {

    private String ballid;
    private boolean canceled;

    public GameDetailOperation(boolean canceled) {
	this.canceled = canceled;
    }

    @Override
    public boolean initParams(SysMessage message) {
	try {
	    JSONObject json = new JSONObject(message.params);
	    ballid = json.getString("ballid");
	    return true;
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return false;
    }

    @Override
    public void operation(Context context) {
	Intent intent = new Intent(context, GameInfoActivity.class);
	intent.putExtra("uid", ballid);
	intent.putExtra("canceled", canceled);
	context.startActivity(intent);
    }

}
