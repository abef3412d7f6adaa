/*
 * Holds one system message and converts it between three forms: a pushed JSON body (fromBody), a
 * database row (getContentValues writes it, fromCursor reads it) and JSON text (toString). The
 * constructor is private, so instances come only from the two factories. btype holds one of the
 * TYPE_ constants, which the provider classes use to pick a handler.
 */
package com.lanrerio.android.dragonball.msgcenter;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SysMessage implements Serializable {
	
	public static final int TYPE_RESERVE_SUCCESS = 1;
	
	public static final int TYPE_RESERVE_FAILED =2;
	
	public static final int TYPE_EVENT_SUCCESS = 3;
	
	public static final int TYPE_EVENT_FAILED = 4; 
	
	public static final  int TYPE_JOIN_GAME = 5;
	
	public static final  int TYPE_QUIT_GAME = 6;
	
	public static final int TYPE_CANCEL_GAME = 7;

	public static final int TYPE_NEW_GROUP_MEMBER = 8;
	
	public static final int TYPE_GROUP_MEMBER_QUIT = 9;
	
	public static final int TYPE_GROUP_NAME_CHANGED = 10;
	
	public static final int TYPE_GROUP_ADMIN_CHANGED =11;
	
	public static final int TYPE_APPROVE_GROUP_MEMBER = 12;
	
	public static final int TYPE_NEW_TEAM_MEMBER = 13;
	
	public static final int TYPE_TEAM_MEMBER_QUIT = 14;
	
	public static final int TYPE_TEAM_NAME_CHANGED = 15;
	
	public static final int TYPE_APPROVE_TEAM_MEMBER = 16;
	
	public static final int TYPE_TEAM_VCAPTAIN_CHANGED = 17;
	
	public static final int TYPE_EVENT_CANCEL =18;
	
    public static final  int TYPE_PLAN_SUCCESS = 19;
	
	public static final  int TYPE_PLAN_FAILED = 20;
	
	public static final int TYPE_MULTICHAT_EVENT_JOIN =21;
	
	public static final int TYPE_MULTICHAT_EVENT_QUIT = 22;
	
	public static final int TYPE_MULTICHAT_EVENT_CANCEL = 23;
	
	private SysMessage() {
	}

	public int id;
	
	public int btype;

	public String title;

	public String content;
	
	public int level;

	public String otype;
	
	public String params;
	
	public int status;
	
	/**
	 * Only fromCursor sets id and date, so a message built by fromBody keeps id, status and date
	 * at 0.
	 */
	public long date;
	

	/**
	 * id and date are left out of these values.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("business_type", btype);
		cv.put("title", title);
		cv.put("content", content);
		cv.put("operation_type", otype);
		cv.put("level", level);
		cv.put("parameters", params);
		cv.put("status", status);
		return cv;
	}

	// Column order: id, business_type, title, content, level, operation_type, parameters, status, date
	public static SysMessage fromCursor(Cursor cursor) {
		SysMessage msg = new SysMessage();
		// Columns are read by position, so the query projection must follow the order above or the
		// fields get mixed up.
		msg.btype = cursor
				.getInt(1);
		msg.content = cursor.getString(3);
		msg.level = cursor.getInt(4);
		msg.otype = cursor
				.getString(5);
		msg.params = cursor.getString(6);
		msg.title = cursor.getString(2);
		msg.status = cursor.getInt(7);
		msg.id = cursor.getInt(0);
		msg.date = cursor.getLong(8);
		return msg;
	}

	/**
	 * Any missing key, wrong value type or non-object params makes this return null rather than a
	 * half-filled message, so callers must check the result. Example: params {"a":1} is stored as
	 * the text {"a":1}.
	 */
	public static SysMessage fromBody(String body) {
		SysMessage msg = new SysMessage();
		try {
			JSONObject json = new JSONObject(body);
			msg.btype = json.getInt("btype");
			msg.level = json.getInt("level");
			msg.title = json.getString("title");
			msg.content = json.getString("content");
			msg.otype = json.getString("otype");
			msg.params = json.getJSONObject("params").toString();
		} catch (JSONException e) {
			e.printStackTrace();
			msg = null;
		}
		return msg;
	}

	/**
	 * Writes the same keys fromBody reads, so the text parses back. id, status and date are left
	 * out, and params is nested only when non-empty. Params text that does not parse makes the
	 * whole result null.
	 */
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
