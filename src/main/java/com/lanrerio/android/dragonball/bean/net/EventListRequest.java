/*
 * Builds the paged event list query. lon and lat are fixed in the constructor, and page and etype
 * can be changed before getHttpContent, which reads them each time it runs. The body is only a
 * params pair and carries no user id.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.utils.NetUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动列表
 */
public class EventListRequest implements IHttpRequest {

    /**
     * Codes for setEtyp; any other string is sent as given.
     */
    public static final String TYPE_TRY = "4";
    public static final String TYPE_TRAVEL = "5";
    public static final String TYPE_MATCH = "3";

    private double lon;
    private double lat;
    private String etype;
    /**
     * Pages start at 1 unless setPage is called; the value is not checked, so 0 or negative
     * numbers are sent as they are.
     */
    private int page = 1;

    public EventListRequest(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setEtyp(String etype) {
        this.etype = etype;
    }

    private String getParameter() {
        JSONObject json = new JSONObject();
        try {
            // lon and lat go out as strings, for example 121.47 becomes "121.47". This also keeps
            // JSONObject.put from rejecting NaN or infinite doubles.
            json.put("lon", String.valueOf(lon));
            json.put("lat", String.valueOf(lat));
            json.put("page", page);
            // TextUtils.isEmpty is true for both null and "", so the etype key is left out
            // entirely until a non-empty type is set.
            if (!TextUtils.isEmpty(etype)) {
                json.put("etype", etype);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getHttpContent() {
        return NetUtil.urlEncodeParameter("params", getParameter());
    }
}
