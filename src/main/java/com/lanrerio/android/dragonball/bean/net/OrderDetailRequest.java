/*
 * Builds an order detail body with the current user's id, the order id and an order type code.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

public class OrderDetailRequest implements IHttpRequest {

    private String orderid;

    /**
     * Same names and values as the ORDER_TYPE constants in Order.
     */
    public static final int ORDER_TYPE_RESERVE = 0;
    public static final int ORDER_TYPE_DISCOUNT = 1;
    public static final int ORDER_TYPE_PLAN = 2;
    public static final int ORDER_TYPE_MATCH = 3;
    public static final int ORDER_TYPE_TRY = 4;
    public static final int ORDER_TYPE_TRAVEL = 5;

    /**
     * Stays -1 unless setType is called, and in that case it is sent as the text -1.
     */
    private int orderType = -1;

    public OrderDetailRequest(String orderid) {
        this.orderid = orderid;
    }

    public void setType(int type) {
        this.orderType = type;
    }

    @Override
    public String getHttpContent() {
        // The user id is read when the body is built, not when the request is created.
        String userid = UserManager.getInstance().getUserId();

        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.urlEncodeParameter("userid", userid)).append("&")
                .append(NetUtil.urlEncodeParameter("orderid", orderid)).append("&")
                .append(NetUtil.urlEncodeParameter("ordertype", String.valueOf(orderType)));

        return sb.toString();
    }

}
