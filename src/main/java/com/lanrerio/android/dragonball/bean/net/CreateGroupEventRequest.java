/*
 * Builds the form body that creates a group event. getParameter copies eleven GroupEventInfo
 * fields into JSON, and getHttpContent sends that JSON as the params pair after the current user's
 * id. The GroupEventInfo is read only at send time.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建新活动
 */
public class CreateGroupEventRequest implements IHttpRequest {
    /**
     * Read field by field in getParameter; it must not be null when getHttpContent is called.
     */
    private GroupEventInfo eventInfo;
    public CreateGroupEventRequest(GroupEventInfo eventInfo)  {
        this.eventInfo = eventInfo;
    }

    /**
     * On a JSONException the partly filled object is still returned. Null String fields are
     * dropped by JSONObject.put, so those keys are absent instead of null.
     */
    private String getParameter() {
        JSONObject json = new JSONObject();
        try {
            json.put("ename", eventInfo.ename);
            // etype is an int but goes out as decimal text, so EVENT_TYPE_TEAM (2) is sent as "2",
            // while pnum stays a JSON number.
            json.put("etype", String.valueOf(eventInfo.etype));
            json.put("gtid", eventInfo.gtid);
            json.put("cid", eventInfo.cid);
            json.put("bdate", eventInfo.bdate);
            json.put("btime", eventInfo.btime);
            json.put("pnum", eventInfo.pnum);
            json.put("fee", eventInfo.fee);
            json.put("feecon", eventInfo.feecon);
            json.put("award", eventInfo.award);
            json.put("intro", eventInfo.intro);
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
