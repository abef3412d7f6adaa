/*
 * Group event record used as GroupEventInfoResponse.detail and as the payload for
 * CreateGroupEventRequest, which sends eleven of its fields.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.build.UnProguardable;

public class GroupEventInfo implements UnProguardable {

    //活动类型 1 组局 2 桌子
    public static final int EVENT_TYPE_GROUP = 1;
    /**
     * These codes are the etype values; CreateGroupEventRequest sends etype as text, so 2 goes out
     * as "2".
     */
    public static final int EVENT_TYPE_TEAM = 2;

    /**
     * 活动id
     */
    public String geventid;

    /**
     * 用户id
     */
    public String userid;

    
    public String ename;


    public String cid;  //茶馆id
    public String gtid; //房间id
    public int anum; //参与人数
    public String cname;
    public String bdate; //活动日期
    public String fee; //参与金额
    public String btime; //活动时间
    public int pnum;//一桌好友数
    public String feecon;
    public String intro;
    /**
     * Stored as an int here but sent as a string when an event is created.
     */
    public int etype;
    public String award;
}
