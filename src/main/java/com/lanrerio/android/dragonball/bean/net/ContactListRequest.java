/*
 * Builds the form body for fetching the current user's contact list. It maps a contact type to the
 * relation and extrelation codes that are sent.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

public class ContactListRequest implements IHttpRequest {

	public enum ContactType {
		ALL, FRIEND, FOLLOW, FAN, BLACKER
	}

	private String userId;
	/**
	 * ALL keeps relation "0", while FRIEND, FOLLOW and FAN set it to "1", "2" and "3".
	 */
	private String relation = "0";
	private String extRelation = "";

	public ContactListRequest(ContactType contactType) {

		switch (contactType) {

		case FRIEND:
			relation = "1";
			break;
		case FOLLOW:
			relation = "2";
			break;
		case FAN:
			relation = "3";
			break;
		// BLACKER leaves relation at "0" and sets extrelation to "1" instead. Every other type
		// sends extrelation as an empty string.
		case BLACKER:
			extRelation = "1";
			break;
		default:

			break;
		}

		userId = UserManager.getInstance().getUserId();

	}

	@Override
	public String getHttpContent() {
		StringBuilder sb = new StringBuilder();
		sb.append(NetUtil.urlEncodeParameter("userid", userId)).append("&");
		sb.append(NetUtil.urlEncodeParameter("relation", relation)).append("&");
		sb.append(NetUtil.urlEncodeParameter("extrelation", extRelation));
		return sb.toString();
	}

}
