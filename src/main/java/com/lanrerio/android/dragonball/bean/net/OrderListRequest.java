/*
 * Builds a form-encoded body with the current user id and a JSON params object holding the order
 * state, an optional order type and the page. setType and setPage must run before getHttpContent,
 * which reads the user id at call time.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListRequest implements IHttpRequest {
	public static final int ORDER_TYPE_RESERVE = 0;
	public static final int ORDER_TYPE_DISCOUNT = 1;
	public static final int ORDER_TYPE_PLAN = 2;
	public static final int ORDER_TYPE_MATCH = 3;
	public static final int ORDER_TYPE_TRY = 4;
	public static final int ORDER_TYPE_TRAVEL = 5;
	
	/**
	 * -1 leaves otype out of the JSON, and so does any other value below 0.
	 */
	private int orderType = -1;//ALL
	private int page = 1;
	private int orderState = 0;//ALL
	
	public OrderListRequest(int orderState){
		this.orderState = orderState;
	}
	
	public void setType(int type){
		this.orderType = type;
	}
	
	public void setPage(int page){
		this.page = page;
	}
	
	private String getParameter(){
		JSONObject json = new JSONObject();
		try {
			// State 0 is sent as an empty string, any other state as its decimal text, e.g. 2
			// becomes "2".
			if(orderState == 0) {
				json.put("ostate", "");
			} else {
				json.put("ostate", String.valueOf(orderState));
			}
			if(orderType > -1){
				json.put("otype", String.valueOf(orderType));
			}
			json.put("page", page);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	@Override
	public String getHttpContent() {
		String userid = UserManager.getInstance().getUserId();
		StringBuilder builder = new StringBuilder();
		builder.append(NetUtil.urlEncodeParameter("userid", userid))
				.append("&")
				.append(NetUtil.urlEncodeParameter("params", getParameter()));
		return builder.toString();
	}

}
