/*
 * Builds a form-encoded body holding only the team id under the parameter name teamid.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.utils.NetUtil;

public class TeamRequest implements IHttpRequest {
	private String teamid;

	public TeamRequest(String teamid) {
		this.teamid = teamid;
	}

	@Override
	public String getHttpContent() {
		StringBuilder builder = new StringBuilder();
		builder.append(NetUtil.urlEncodeParameter("teamid", teamid));
		return builder.toString();
	}

}
