/*
 * Event detail response: the detail record, its users, course entries and event pictures, each
 * filled from the matching JSON key.
 */
package com.lanrerio.android.dragonball.bean.net;

import java.util.List;

public class EventInfoResponse extends DBHttpResponse {

    /**
     * 活动详情
     */
    public EventInfo detail;
    public List<User> users;
    public List<CourseInfo> course;
    public List<EventPic> epic;

    /**
     * Non-static inner class, so each instance is tied to an enclosing EventInfoResponse.
     */
    public class EventInfo {
        public String ename;
        public String regdate;
        public String regtime;
        public String eintro;
        public String vname;
        public String eventid;
        public int pnum;
        public String plan;
        public String tel;
        public int anum;
        /**
         * price and olprice are floats here, while EventListResponse.EventItem carries price as a
         * String.
         */
        public float price;
        public String pintro;
        public String vid;
        public float olprice;
        public String edate;
        public String etime;
    }
}
