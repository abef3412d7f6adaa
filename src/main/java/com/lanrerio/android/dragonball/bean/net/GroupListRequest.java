/*
 * Builds the group list query. The chosen type code goes into the params JSON, which follows the
 * signed-in user's id in the body.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupListRequest implements IHttpRequest {
    /**
     * Values for the constructor's type argument; any string is sent as given.
     */
    public static final String TYPE_ALL = "A";  //所有的桌子
    public static final String TYPE_ROOM = "L"; //所有的房间
    public static final String TYPE_HOST_GROUP = "I"; //我发起的
    public static final String TYPE_GUEST_GROUP = "P";//我参与的

    private String type;

    public GroupListRequest(String type) {
        this.type = type;
    }

    private String getParameter() {
        JSONObject json = new JSONObject();
        try {
            // A null type is dropped by JSONObject.put, leaving params as an empty object.
            json.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        sb.append(NetUtil.urlEncodeParameter("userid", UserManager.getInstance().getUserId()))
                .append("&")
                .append(NetUtil.urlEncodeParameter("params", getParameter()));

        return sb.toString();
    }
}
