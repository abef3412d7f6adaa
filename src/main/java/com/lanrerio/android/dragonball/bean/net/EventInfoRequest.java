/*
 * Builds a body holding only the url-encoded eventid pair; unlike most requests here it sends no
 * user id and no params JSON.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.utils.NetUtil;

/**
 * 活动详情
 */
public class EventInfoRequest implements IHttpRequest {

    private String eventId;

    public EventInfoRequest(String eventId){
        this.eventId = eventId;
    }

    @Override
    public String getHttpContent() {
        return NetUtil.urlEncodeParameter("eventid", eventId);
    }
}
