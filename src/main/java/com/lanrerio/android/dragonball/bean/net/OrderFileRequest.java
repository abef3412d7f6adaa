/*
 * Builds a form-encoded body that sends the current user id, a file type code and a JSON list of
 * file names with their order values. The constructor maps the FileType to its code and reads the
 * user id once, so a later change of user is not seen. getHttpContent then cuts each path down to
 * the part after its last slash.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.bean.AvatarInfo;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderFileRequest implements IHttpRequest {
	private List<AvatarInfo> list;
	private String userid;
	/**
	 * Image type
	 */
	private String fileType;

	public OrderFileRequest(FileType type, List<AvatarInfo> list) {
		switch (type) {
		case AVATAR:
			fileType = TYPE_AVATAR;
			break;
		}
		this.list = list;
		userid = UserManager.getInstance().getUserId();
	}

	@Override
	public String getHttpContent() {
		JSONObject json = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			int N = list.size();
			for (int i = 0; i < N; i++) {
				JSONObject subObj = new JSONObject();
				AvatarInfo avatar = list.get(i);
				// For "a/b/c.jpg" pos is 3, so "c.jpg" is sent; a path with no slash is sent
				// whole.
				int pos = avatar.path.lastIndexOf("/");
				if(pos == -1){
					subObj.put("pname", avatar.path);
				}else{
					subObj.put("pname", avatar.path.substring(pos + 1));
				}
				subObj.put("order", avatar.order);
				array.put(subObj);
			}
			json.put("rows", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringBuilder builder = new StringBuilder();
		builder.append(NetUtil.urlEncodeParameter("userid", userid))
				.append("&")
				.append(NetUtil.urlEncodeParameter("filetype", fileType))
				.append("&")
				.append(NetUtil.urlEncodeParameter("params", json.toString()));
		return builder.toString();
	}

	public enum FileType {
		AVATAR
	}

	private static final String TYPE_AVATAR = "H";
}
