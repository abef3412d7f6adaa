/*
 * Carries the list of Order rows next to the fields inherited from DBHttpResponse.
 */
package com.lanrerio.android.dragonball.bean.net;

import java.util.List;

public class OrderListResponse extends DBHttpResponse{
	public List<Order> rows;
}
