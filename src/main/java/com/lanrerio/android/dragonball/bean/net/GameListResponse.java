/*
 * Game list page response whose rows hold one GameItem per listed game, including its distance
 * text.
 */
package com.lanrerio.android.dragonball.bean.net;

import java.io.Serializable;
import java.util.List;

public class GameListResponse extends DBHttpResponse {

    public List<GameItem> rows;

    /**
     * Non-static inner class marked Serializable; each item is tied to an enclosing
     * GameListResponse instance.
     */
    public class GameItem implements Serializable {
        public String ctype;
        public String cid;
        public String ballid;
        public String fee;
        public int anum;
        public String bdate;
        public String bintro;
        public String btime;
        public String cname;
        public String userid;
        public int pnum;
        public String photo;
        public String distance;
    }

}
