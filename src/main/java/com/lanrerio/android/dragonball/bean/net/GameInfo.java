/*
 * Game record read from responses as GameInfoResponse.detail and also filled in as the payload for
 * CreateGameRequest. CreateGameRequest copies only some of these fields.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.build.UnProguardable;

public class GameInfo implements UnProguardable {

    /**
     * 球局模块
     */
    public int anum;
    public String bdate;
    public String photo;
    public String cid;
    public String feecon;
    public String ctype;
    public String btime;
    public String bintro;
    public String fee;
    public String cname;
    public String ballid;
    public String feetype;
    public String userid;
    public String breq;
    public int pnum;
    public String brule;

}
