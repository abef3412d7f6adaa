/*
 * Builds the form body for a paged course list. The body holds a type code for a plain or discount
 * listing and a JSON params value with the position, optional sort order, province, date and page
 * number. The constructor fixes the type and position and starts at page 1. The setters change the
 * other fields before getHttpContent is called, and getHttpContent reads the province afresh on
 * each call.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.constant.LocationConstant;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseListRequest implements IHttpRequest {

	public enum CourseListType {
		COURSE, DISCOUNT
	}

	public enum OrderType {
		DISTANCE, PRICE
	}

	/**
	 * Both enums map to the codes "1" and "2", but each enum keeps its own pair of constants.
	 */
	private static final String TYPE_COURSE = "1";
	private static final String TYPE_DISCOUNT = "2";

	private static final String TYPE_DISTANCE = "1";
	private static final String TYPE_PRICE = "2";

	private String type;
	private String orderType;
	private double lon;
	private double lat;
	private int page;
	private String date;

	public CourseListRequest(CourseListType courseListType, double lon,
			double lat) {
		// Starts at the first page, and setPage moves to later ones.
		this.page = 1;
		// A null courseListType throws NullPointerException in this switch. COURSE and DISCOUNT
		// are the only constants, so type is always set otherwise.
		switch (courseListType) {
		case COURSE:
			this.type = TYPE_COURSE;
			break;
		case DISCOUNT:
			this.type = TYPE_DISCOUNT;
			break;

		default:
			break;
		}
		this.lon = lon;
		this.lat = lat;
	}

	/**
	 * If this is never called, orderType stays null and getParameter leaves out the ordertype key.
	 */
	public void setOrderType(OrderType orderType) {
		switch (orderType) {
		case DISTANCE:
			this.orderType = TYPE_DISTANCE;
			break;
		case PRICE:
			this.orderType = TYPE_PRICE;
			break;

		default:
			break;
		}
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setPage(int page) {
		this.page = page;
	}

	private String getParameter() {
		JSONObject parameter = new JSONObject();
		try {
			// Coordinates are sent as strings, so lon 121.5 becomes "121.5".
			parameter.put("lon", String.valueOf(lon));
			parameter.put("lat", String.valueOf(lat));

			if (!TextUtils.isEmpty(orderType)) {
				parameter.put("ordertype", orderType);
			}
			// The province is read from LocationConstant on every call rather than stored, so it
			// follows the latest value there.
			String province = LocationConstant.getInstance().getProvinceid();
			if (!TextUtils.isEmpty(province)) {
				parameter.put("province", province);
			}

			if (!TextUtils.isEmpty(date)) {
				parameter.put("tdate", date);
			}

			// page is put as a JSON number, unlike lon and lat.
			parameter.put("page", page);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return parameter.toString();
	}

	@Override
	public String getHttpContent() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(NetUtil.urlEncodeParameter("type", type)).append("&");
		strBuilder.append(NetUtil.urlEncodeParameter("params", getParameter()));
		return strBuilder.toString();
	}

}
