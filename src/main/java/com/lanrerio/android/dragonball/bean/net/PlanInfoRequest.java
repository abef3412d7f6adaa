/*
 * Builds a form-encoded body holding only the plan id, sent under the parameter name packid.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.utils.NetUtil;

public class PlanInfoRequest implements IHttpRequest {
	private String planId;

	public PlanInfoRequest(String planId) {
		this.planId = planId;
	}

	@Override
	public String getHttpContent() {
		StringBuilder builder = new StringBuilder();
		builder.append(NetUtil.urlEncodeParameter("packid", planId));

		return builder.toString();
	}

}
