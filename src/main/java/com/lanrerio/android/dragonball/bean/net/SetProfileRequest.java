/*
 * Sends a whole profile as Gson JSON in the personProfie parameter.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;
import com.google.gson.Gson;

public class SetProfileRequest implements IHttpRequest {
	ProfileResponse profile;
	public SetProfileRequest(ProfileResponse profile){
		this.profile = profile;
		// This overwrites the userid of the caller's profile object with the current user's, so
		// the passed object is changed too.
		this.profile.userid = UserManager.getInstance().getUserId();
	}
	@Override
	public String getHttpContent() {
		Gson gson = new Gson();
		String json = gson.toJson(profile);
		String content = "";
		content += NetUtil.urlEncodeParameter("personProfie", json);
		return content;
	}

}
