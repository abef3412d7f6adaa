/*
 * Group event list response whose rows hold one GroupEvent per event.
 */
package com.lanrerio.android.dragonball.bean.net;

import java.io.Serializable;
import java.util.List;

/**
 * 桌子活动
 */
public class GroupEventListResponse extends DBHttpResponse {

    public List<GroupEvent> rows;

    /**
     * Static and Serializable, so an event item can be written on its own, without its response.
     */
    public static class GroupEvent implements Serializable {


        public String geventid;
        public String userid;
        public int anum;
        public String cname;
        public String cid;
        public String bdate;
        public String btime;
        public String fee;
        public String feecon;
        public String award;
        public String ename;
        public String intro;
        public String picaddr;
        /**
         * etype is an int here, matching GroupEventInfo.
         */
        public int etype;
        public int pnum;

    }
}
