/*
 * Builds a form-encoded body for a plan order: an optional userid pair and a params JSON of plan
 * id, player count and name, phone, date, optional demand and plan type. The constructor takes the
 * required fields; setPlayer, setDemand and setType fill the rest and must run before
 * getHttpContent.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitPlanOrderRequest implements IHttpRequest {
	private String packid;
	private String phone;
	private String adate;
	private String uName;
	private int num;
	private String demand = "";
	public static final String PTYPE_WEEKDAY = "1";//计划类型 1——平日   
	public static final String PTYPE_WEEKEND = "2";//计划类型 2—— 周六周日
	private String ptype;

	
	public void setPlayer(String uName, int num){
		this.uName = uName;
		this.num = num;
	}
	
	public void setDemand(String demand){
		this.demand = demand;
	}
	
	/**
	 * @param ptype 计划类型
	 */
	public void setType(String ptype){
		this.ptype = ptype;
	}

	public SubmitPlanOrderRequest(String packid, String phone, String adate){
		this.packid = packid;
		this.phone = phone;
		this.adate = adate;
	}
	
	private String getParameter(){
		JSONObject json = new JSONObject();
		try {
			json.put("packid", packid);
			json.put("pnum", num);
			json.put("uname", uName);
			json.put("tel", phone);
			json.put("adate", adate);
			// The default empty demand leaves req out; only non-empty text is sent.
			if(!TextUtils.isEmpty(demand)){
				json.put("req", demand);
			}
			// If setType was never called ptype is null, and JSONObject.put with a null value
			// removes the key, so ptype is then absent.
			json.put("ptype", ptype);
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
