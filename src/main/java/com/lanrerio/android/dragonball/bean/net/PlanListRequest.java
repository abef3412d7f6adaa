/*
 * Builds a form-encoded body with a single params pair holding the optional province id and the
 * page number; no user id is sent.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanListRequest implements IHttpRequest {
	private String provinceid;
	private int page = 1;
	
	public PlanListRequest(String provinceid){
		this.provinceid = provinceid;
	}
	
	public void setPage(int page){
		this.page = page;
	}
	
	private String getParameter() {
		JSONObject json = new JSONObject();
		try {
			// A null or empty province id leaves the province key out entirely.
			if (!TextUtils.isEmpty(provinceid)) {
				json.put("province", provinceid);
			}
			json.put("page", page);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public String getHttpContent() {
		return NetUtil.urlEncodeParameter("params", getParameter());
	}

}
