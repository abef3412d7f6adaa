/*
 * Describes an outgoing system message for the recipient named in to. toString serializes it to
 * the same JSON shape as SysMessage.toString. to is not part of that JSON, and params text that
 * does not parse makes toString return null.
 */
package com.lanrerio.android.dragonball.msgcenter;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SysMessageCommand {

	public int btype;

	public String title;

	public String content;

	public String to; //接受消息人

	public int level;

	public String otype;

	public String params;

	@Override
	public String toString() {
		String info = null;
		try {
			JSONObject json = new JSONObject();

			json.put("btype", btype);
			json.put("level", level);
			json.put("title", title);
			json.put("content", content);
			json.put("otype", otype);
			if (!TextUtils.isEmpty(params)) {
				JSONObject jsonParam = new JSONObject(params);
				json.put("params", jsonParam);
			}
			info = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
}
