/*
 * Builds a form-encoded body asking for one of four relation changes toward another user. The
 * constructor maps the OperationType to its single-letter code and reads the current user id at
 * construction time. getHttpContent then sends both ids and the code.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

public class RelationRequest implements IHttpRequest {
	private String userId;
	private String oppositeUid;
	private String operation;
	
	public RelationRequest(String opUid, OperationType type){
		oppositeUid = opUid;
		userId = UserManager.getInstance().getUserId();
		
		// Each of the four enum values has its own case, so operation is set for every non-null
		// type.
		switch(type){
		case FOLLOW:
			operation = OPERATION_TYPE_FOLLOW;
			break;
		case CFOLLOW:
			operation = OPERATION_TYPE_CANCEL_FOLLOW;
			break;
		case BLOCK:
			operation = OPERATION_TYPE_BLOCK;
			break;
		case CBLOCK:
			operation = OPERATION_TYPE_CANCEL_BLOCK;
			break;
		}
	}
	
	@Override
	public String getHttpContent() {
		StringBuilder builder = new StringBuilder();
		builder.append(NetUtil.urlEncodeParameter("userid", userId)).append("&")
			.append(NetUtil.urlEncodeParameter("followUserId", oppositeUid))
			.append("&")
			.append(NetUtil.urlEncodeParameter("type", operation));
		return builder.toString();
	}
	
	public static enum OperationType{
		FOLLOW, CFOLLOW,BLOCK, CBLOCK
	}
	
	private static final String OPERATION_TYPE_FOLLOW = "A";
	private static final String OPERATION_TYPE_CANCEL_FOLLOW = "B";
	private static final String OPERATION_TYPE_BLOCK = "C";
	private static final String OPERATION_TYPE_CANCEL_BLOCK = "D";
}
