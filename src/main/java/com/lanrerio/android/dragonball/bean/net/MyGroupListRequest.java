/*
 * Builds a request for the current user's groups or teams. It sends the userid pair from
 * UserManager and a params pair whose JSON holds etype and page.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGroupListRequest implements IHttpRequest {

    private String etype;

    /**
     * Defaults to 1, but the only constructor always overwrites it.
     */
    private int page = 1;

    // 查询 群:1, 查询 队:2
    public MyGroupListRequest(String etype, int page) {
        this.etype = etype;
        this.page = page;
    }

    // 查询 群:1 队:2
    public static final String TYPE_GROUP = "1";
    public static final String TYPE_TEAM = "2";

    /**
     * Produces JSON such as {"etype":"1","page":2}, where etype stays a string and page is a
     * number. A JSONException is printed, and whatever was put before it is still returned.
     */
    private String getParameter() {
        JSONObject json = new JSONObject();
        try {
            json.put("etype", etype);
            json.put("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.urlEncodeParameter("userid", UserManager.getInstance().getUserId()))
                .append("&").append(NetUtil.urlEncodeParameter("params", getParameter()));
        return sb.toString();
    }

}
