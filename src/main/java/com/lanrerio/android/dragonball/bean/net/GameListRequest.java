/*
 * Builds the paged game list query. The constructor fixes the list type and the position. setPage
 * and setOrderType change the fields that getParameter reads each time getHttpContent runs. The
 * params JSON comes first in the body, followed by the user id only when one is available, so the
 * same request works with or without a signed-in user.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 球局列表
 */
public class GameListRequest implements IHttpRequest {

    /**
     * Sort codes for setOrderType, sent under the key ordertype.
     */
    public static final String ORDER_TYPE_POST = "1";
    public static final String ORDER_TYPE_START = "2";
    public static final String ORDER_TYPE_COURSE = "3";
    public static final String ORDER_TYPE_PRICE = "4";

    /**
     * Values for the type constructor argument; type is put into the JSON as given, and a null
     * type leaves the key out.
     */
    public static final String TYPE_ALL = "A";  //所有的球局
    public static final String TYPE_MY = "M";   //我的预定
    public static final String TYPE_HOST = "I"; //我发起的
    public static final String TYPE_GUEST = "P";//我参与的

    private String type;
    private String orderType;
    private double lon;
    private double lat;
    /**
     * Pages start at 1; setPage stores any int without a check.
     */
    private int page = 1;


    public GameListRequest(String type, double lon, double lat) {
        this.type = type;
        this.lon = lon;
        this.lat = lat;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    private String getParameter() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            // Coordinates are sent as strings, so 31.23 goes out as "31.23".
            json.put("lon", String.valueOf(lon));
            json.put("lat", String.valueOf(lat));
            json.put("page", page);
            // The ordertype key is present only when a non-empty order was set; null or "" omit
            // it.
            if (!TextUtils.isEmpty(orderType)) {
                json.put("ordertype", orderType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.urlEncodeParameter("params", getParameter()));

        // The user id is read at send time. When it is null or empty the body is just the params
        // pair; otherwise an & and the userid pair follow params.
        String userid = UserManager.getInstance().getUserId();
        if (!TextUtils.isEmpty(userid)) {
            sb.append("&")
              .append(NetUtil.urlEncodeParameter("userid", userid));
        }
        return sb.toString();
    }
}
