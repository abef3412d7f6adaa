/*
 * Builds a lon and lat body for a location lookup, with the coordinates turned into text once, in
 * the constructor.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.utils.NetUtil;

public class GetLocationRequest implements IHttpRequest {

    private String lon;
    private String lat;

    public GetLocationRequest(double lon, double lat){
        // String.valueOf gives Java's double text, for example 116.4 becomes "116.4"; the text is
        // fixed here and not recomputed later.
        this.lon = String.valueOf(lon);
        this.lat = String.valueOf(lat);
    }

    @Override
    public String getHttpContent() {
        StringBuilder sb = new StringBuilder();
        // Two plain pairs joined by &, with no params JSON and no user id.
        sb.append(NetUtil.urlEncodeParameter("lon", lon))
                .append("&")
                .append(NetUtil.urlEncodeParameter("lat", lat));

        return sb.toString();
    }
}
