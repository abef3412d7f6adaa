/*
 * Opens the order detail screen for the "orderid" and integer "ordertype" read from a system
 * message's JSON params.
 */
package com.lanrerio.android.dragonball.msgcenter;

import android.content.Context;
import android.content.Intent;

import com.lanrerio.android.dragonball.activity.OrderDetailActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailOperation implements ISysMsgOperation {

	private String orderid;
	/**
	 * Stays -1 unless initParams parses "ordertype". If "orderid" parses but "ordertype" is
	 * missing or not an int, initParams returns false with orderid already set.
	 */
	private int ordertype = -1;
	
	@Override
	public boolean initParams(SysMessage message) {
		try {
			JSONObject json = new JSONObject(message.params);
			orderid = json.getString("orderid");
			ordertype = json.getInt("ordertype");
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void operation(Context context) {
		Intent intent = new Intent(context, OrderDetailActivity.class);
		intent.putExtra("orderid", orderid);
		intent.putExtra("ordertype", ordertype);
		context.startActivity(intent);
	}

}
