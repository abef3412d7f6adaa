/*
 * Builds the form body for cancelling an order. It carries the current user id captured at
 * construction, the order id and an optional type code.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

public class CancelOrderRequest implements IHttpRequest {

	public static final int TYPE_PAYED = 3;
	public static final int TYPE_TO_COMFIRM = 1;
	public static final int TYPE_TO_PAY = 2;

	private String orderId;
	private String type;
	private String userId;

	public CancelOrderRequest(int type, String orderId) {
		// Only 1, 2 or 3 are kept. Any other value leaves type null, and getHttpContent then omits
		// the type pair, so type 5 sends only userid and orderid.
		if (type > 0 && type < 4) {
			this.type = String.valueOf(type);
		}
		this.orderId = orderId;
		// The user id is read once here, so a request built before the user changes still carries
		// the earlier id.
		this.userId = UserManager.getInstance().getUserId();
	}

	@Override
	public String getHttpContent() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(NetUtil.urlEncodeParameter("userid", userId))
				.append("&")
				.append(NetUtil.urlEncodeParameter("orderid", orderId));
		if (type != null) {
			strBuilder.append("&").append(
					NetUtil.urlEncodeParameter("type", type));
		}
		return strBuilder.toString();
	}

}
