/*
 * Builds a form-encoded body for a reservation order: an optional userid pair and a params JSON of
 * course, vendor item, date and time, players, contact, demand and price totals. The vendor's unit
 * prices are multiplied by the player count here, so setPlayer must run before getHttpContent or
 * both totals come out as "0.0".
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitReserveOrderRequest implements IHttpRequest {
	private CourseDetail.VendorItem vendor;
	private String tdate;
	private String ttime;
	private String courseid;
	private String phone;
	private String playerNames;
	private int num;
	private String demand = "";
	private String contactName;
	
	public SubmitReserveOrderRequest(CourseDetail.VendorItem vendor, String tdate, String ttime, String courseid, String phone){
		this.vendor = vendor;
		this.tdate = tdate;
		this.ttime = ttime;
		this.courseid = courseid;
		this.phone = phone;
	}
	
	public void setContactName(String contact){
		contactName = contact;
	}
	
	public void setPlayer(String playerNames, int num){
		this.playerNames = playerNames;
		this.num = num;
	}
	
	public void setDemand(String demand){
		this.demand = demand;
	}

	private String getParameter() {
		JSONObject json = new JSONObject();
		try {
			json.put("courseid", courseid);
			json.put("vid", vendor.vid);
			json.put("pid", vendor.pid);
			json.put("tdate", tdate);
			json.put("ttime", ttime);
			json.put("pnum", num);
			json.put("pnames", playerNames);
			json.put("linktel", phone);
			// Unlike the other optional fields, otherreq is always present, as an empty string
			// when setDemand was not called.
			json.put("otherreq", demand);
			json.put("linkman", contactName);
			// Each total is unit price times players: a tp1 of 120 with num 2 gives "240.0".
			json.put("tp", String.valueOf(Float.valueOf(vendor.tp1) * num));
			json.put("op", String.valueOf(Float.valueOf(vendor.op1) * num));
			json.put("spe", vendor.spe);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	@Override
	public String getHttpContent() {
		String userid = UserManager.getInstance().getUserId();
		StringBuilder builder = new StringBuilder();
		if(!TextUtils.isEmpty(userid)){
			builder.append(NetUtil.urlEncodeParameter("userid", userid)).append("&");
		}
		builder.append(NetUtil.urlEncodeParameter("params", getParameter()));
		return builder.toString();
	}

}
