/*
 * Builds a form-encoded body with the current user id and a params JSON of team id, name, address,
 * intro, slogan and coordinates. The value given to setGroupId is sent as teamid, and setLocation
 * is optional; both must run before getHttpContent.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateOrCreateTeamRequest implements IHttpRequest {
	private String name;
	private String intro;
	private String slogan;
	// optional
	private String groupid;
	// optional
	private String address;
	// optional
	private double lon;
	private double lat;

	public UpdateOrCreateTeamRequest(String name, String intro, String slogan) {
		this.name = name;
		this.intro = intro;
		this.slogan = slogan;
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
			// A null or empty id is still sent, as an empty string, so teamid is always present.
			if (TextUtils.isEmpty(groupid)) {
				json.put("teamid", "");
			} else {
				json.put("teamid", groupid);
			}
			json.put("tname", name);
			json.put("taddr", address);
			json.put("tintro", intro);
			json.put("slogan", slogan);
			// A NaN or infinite coordinate makes put throw JSONException; the catch only prints
			// it, so any key after that one is missing.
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
