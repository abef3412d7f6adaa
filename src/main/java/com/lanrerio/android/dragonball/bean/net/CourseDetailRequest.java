/*
 * Builds the form body for a course detail query. The course id is always sent, and a JSON params
 * value with tdate and ttime is added when a date is set.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseDetailRequest implements IHttpRequest {

	private String courseId;
	private String date;
	private String time;

	public CourseDetailRequest(String courseId, String date, String time) {
		this.courseId = courseId;
		this.date = date;
		this.time = time;
	}
	
	/**
	 * With this constructor, date and time stay null, so only courseid is sent.
	 */
	public CourseDetailRequest(String courseId) {
		this.courseId = courseId;
	}

	private String getParameter() {
		JSONObject parameter = new JSONObject();
		try {
			// JSONObject.put with a null value removes the key, so a null time is simply absent
			// from params.
			parameter.put("tdate", date);
			parameter.put("ttime", time);

		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return parameter.toString();
	}

	@Override
	public String getHttpContent() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder
				.append(NetUtil.urlEncodeParameter("courseid", courseId));
		// params is added only when date is non-empty. A time given without a date is not sent.
		if(!TextUtils.isEmpty(date)){
			strBuilder.append("&").append(
					NetUtil.urlEncodeParameter("params", getParameter()));
		}
		return strBuilder.toString();
	}

}
