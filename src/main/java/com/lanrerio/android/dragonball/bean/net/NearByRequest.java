/*
 * Builds a nearby search body. The NearByType enum is mapped to a one-letter code sent as type,
 * and position, page and optional extra filters go into a JSON params string. The caller's id is
 * read from UserManager at construction. When it is present, it appears both as its own pair and
 * inside the JSON.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.NetUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NearByRequest implements IHttpRequest {

    public enum NearByType {
        USER, GROUP, TEAM, ALL
    };

    private static final String TYPE_USER = "U";
    private static final String TYPE_GROUP = "G";
    private static final String TYPE_TEAM = "T";
    private static final String TYPE_ALL = "A";

    /**
     * Extra search keys collected by addFilter and merged into the params JSON.
     */
    private HashMap<String, String> filterMap = new HashMap<String, String>();

    private double lon;
    private double lat;
    private String userId;
    private String type;
    private int page;

    public NearByRequest(NearByType type, double lon, double lat, int page) {
        // USER, GROUP, TEAM and ALL map to U, G, T and A. A null type throws NullPointerException
        // at the switch.
        switch (type) {
        case USER:
            this.type = TYPE_USER;
            break;
        case GROUP:
            this.type = TYPE_GROUP;
            break;
        case TEAM:
            this.type = TYPE_TEAM;
            break;
        case ALL:
            this.type = TYPE_ALL;
            break;
        }
        this.lon = lon;
        this.lat = lat;
        this.page = page;
        // Captured once here, so a request built before login carries no user id.
        this.userId = UserManager.getInstance().getUserId();
    }

    /**
     * Filters are merged after the fixed keys. A filter named userid, lon, lat or page therefore
     * replaces that value, and a repeated key keeps its last value.
     */
    public void addFilter(String key, String value) {
        filterMap.put(key, value);
    }

    private String getParameter() {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(userId)) {
                json.put("userid", userId);
            }
            // Coordinates and page are sent as strings. For example, lon 121.5 becomes "121.5" and
            // page 2 becomes "2".
            json.put("lon", String.valueOf(lon));
            json.put("lat", String.valueOf(lat));
            json.put("page", String.valueOf(page));

            // Filter order follows HashMap iteration, not the order in which addFilter was called.
            for (Iterator<Map.Entry<String, String>> iter = filterMap.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<String, String> entry = iter.next();
                json.put(entry.getKey(), entry.getValue());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        // A missing user id omits the pair and its ampersand, so the body then starts with the
        // type pair.
        if (!TextUtils.isEmpty(userId)) {
            sb.append(NetUtil.urlEncodeParameter("userid", userId)).append("&");
        }
        sb.append(NetUtil.urlEncodeParameter("type", type)).append("&")
                .append(NetUtil.urlEncodeParameter("params", getParameter()));
        return sb.toString();
    }

}
