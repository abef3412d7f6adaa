/*
 * Builds a form-encoded body with the current user id and a params JSON of group id, name,
 * address, intro and coordinates. Name and intro come from the constructor; setGroupId and
 * setLocation are optional and must be called before getHttpContent.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateOrCreateGroupRequest implements IHttpRequest {
	private String name;
	private String intro;
	// optional
	private String groupid;
	// optional
	private String address;
	// optional
	private double lon;
	private double lat;

	public UpdateOrCreateGroupRequest(String name, String intro) {
		this.name = name;
		this.intro = intro;
	}

	public void setLocation(String address, double lon, double lat) {
		this.address = address;
		this.lon = lon;
		this.lat = lat;
	}

	public void setGroupId(String groupid) {
		this.groupid = groupid;
	}

	private String getParameter() {
		JSONObject json = new JSONObject();
		try {
			// A missing id is sent as an empty string rather than left out, so groupid is always
			// present.
			if (TextUtils.isEmpty(groupid)) {
				json.put("groupid", "");
			} else {
				json.put("groupid", groupid);
			}
			json.put("gname", name);
			// Without setLocation the address is null and the key is dropped, while lon and lat go
			// out as 0.0.
			json.put("gaddr", address);
			json.put("gintro", intro);
			json.put("lon", lon);
			json.put("lat", lat);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public String getHttpContent() {
		StringBuilder sb = new StringBuilder();
		sb.append(
				NetUtil.urlEncodeParameter("userid", UserManager.getInstance()
						.getUserId())).append("&");
		sb.append(NetUtil.urlEncodeParameter("params", getParameter()));
		return sb.toString();
	}

}
