package com.lanrerio.android.dragonball.bean.net;

import java.io.Serializable;
import java.util.List;

/**
 * Event list page response whose rows hold one EventItem per listed event.
 */
public class EventListResponse extends DBHttpResponse {


    public List<EventItem> rows;

    /**
     * Static and Serializable, so an item stands alone and can be written through Java
     * serialization without its response.
     */
    public static class EventItem implements Serializable{


        public String eventid;
        public String orderid;
        public int priority;
        public String ename;
        public String etype;
        /**
         * price is text here, unlike the float price in EventInfoResponse.
         */
        public String price;
        public String edate;
        public String picaddr;
        public String etime;
        public String eintro;
        public int anum;
        public int pnum;

    }

}
