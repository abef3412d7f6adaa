/*
 * Builds a form-encoded body for an event order: an optional userid pair followed by a params JSON
 * of event id, player count, name and phone. Call setPlayer before getHttpContent; otherwise pnum
 * is 0, and since JSONObject.put drops a null value, uname is left out.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitEventOrderRequest implements IHttpRequest {
	private String eventid;
	private String phone;
	private String uName;
	private int num;
	
	public SubmitEventOrderRequest(String eventid, String phone){
		this.eventid = eventid;
		this.phone = phone;
	}
	
	public void setPlayer(String uName, int num){
		this.uName = uName;
		this.num = num;
	}
	
	private String getParameter() {
		JSONObject json = new JSONObject();
		try{
			json.put("eventid", eventid);
			json.put("pnum", num);
			json.put("uname", uName);
			json.put("tel", phone);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	@Override
	public String getHttpContent() {
		String userid = UserManager.getInstance().getUserId();
		StringBuilder builder = new StringBuilder();
		// An empty user id leaves out both the pair and its "&", so the body starts with params.
		if (!TextUtils.isEmpty(userid)) {
			builder.append(NetUtil.urlEncodeParameter("userid", userid))
					.append("&");
		}
		builder.append(NetUtil.urlEncodeParameter("params", getParameter()));
		return builder.toString();
	}

}
