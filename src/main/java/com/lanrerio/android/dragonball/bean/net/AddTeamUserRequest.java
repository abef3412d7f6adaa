/*
 * Builds the form body for a request that adds users to a team. The body holds the current user's
 * id and a JSON params value containing the team id and one object per added user id.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddTeamUserRequest implements IHttpRequest {

	private String teamid;
	private String[] userIdArray;

	public AddTeamUserRequest(String teamid, String[] userIdArray) {
		this.teamid = teamid;
		this.userIdArray = userIdArray;
	}

	private String getParameter() {
		JSONObject params = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so a null teamid leaves "teamid"
			// out of params.
			params.put("teamid", teamid);
			// users becomes an array of objects such as [{"userid":"a"},{"userid":"b"}]. An empty
			// userIdArray gives [].
			JSONArray paramUser = new JSONArray();
			JSONObject temp;
			for (int i = 0; i < userIdArray.length; i++) {
				temp = new JSONObject();
				temp.put("userid", userIdArray[i]);
				paramUser.put(temp);
			}
			params.put("users", paramUser);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return params.toString();
	}

	/**
	 * Body is userid=<current user>&params=<JSON>, with each pair built by
	 * NetUtil.urlEncodeParameter.
	 */
	@Override
	public String getHttpContent() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(
				NetUtil.urlEncodeParameter("userid", UserManager.getInstance()
						.getUserId())).append("&");
		strBuilder.append(NetUtil.urlEncodeParameter("params", getParameter()));
		return strBuilder.toString();
	}

}
