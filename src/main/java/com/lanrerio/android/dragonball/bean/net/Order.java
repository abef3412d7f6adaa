/*
 * Order record filled from server replies, Serializable so it can be passed whole. Its constants
 * give the codes that otype and ostate hold.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.build.UnProguardable;

import java.io.Serializable;

public class Order implements Serializable , UnProguardable{

    /**
     * Type codes for otype, numbered 0 to 5. OrderDetailRequest repeats the same values.
     */
    public static final int ORDER_TYPE_RESERVE = 0;
    public static final int ORDER_TYPE_DISCOUNT = 1;
    public static final int ORDER_TYPE_PLAN = 2;
    public static final int ORDER_TYPE_MATCH = 3;
    public static final int ORDER_TYPE_TRY = 4;
    public static final int ORDER_TYPE_TRAVEL = 5;

    /* 0:全部 1:预定 2:完成 3:缺席 4:取消 5:待确认 */
    public static final int ORDER_STATE_ALL = 0;
    public static final int ORDER_STATE_RESERVED = 1;
    public static final int ORDER_STATE_COMPLETE = 2;
    public static final int ORDER_STATE_ABSENT = 3;
    public static final int ORDER_STATE_CANCEL = 4;
    public static final int ORDER_STATE_TO_CONFIRM = 5;
    /**
     * Codes 6 to 8 go beyond the range listed in the comment above, which stops at 5.
     */
    public static final int ORDER_STATE_TO_PAY = 6;
    public static final int ORDER_STATE_REFUNDING = 7;
    public static final int ORDER_STATE_REFUNDED = 8;

    public String otime;
    public int otype;// 预定，优惠，带课，赛事，体验类型
    public int ostate;
    public String orderid;
    public String vid;
    public String vname;
    public String vtel;
    public String cid;
    public String caddr;
    public String cname;
    public String picaddr;
    public String ttime;
    public String tdate;
    /**
     * Both prices are floats, so decimal amounts are stored approximately.
     */
    public float oprice; // 原价
    public float tprice; // 特价
    public int pnum;
    public String feecon;
    public String hnum;
    public String linkman;
    public String linktel;
    public String unames;
    public String paytype;
}
