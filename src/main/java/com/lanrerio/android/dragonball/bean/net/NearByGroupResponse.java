/*
 * Nearby-groups reply holding a page of group rows. Each row has ids, a name, two counts, the
 * distance as text, a picture address and an intro.
 */
package com.lanrerio.android.dragonball.bean.net;

import java.util.List;

public class NearByGroupResponse extends DBHttpResponse {
    public class NearByGroupInfo {
        public String userid;
        public String groupid;
        public String gname;
        public int tnum;
        public String distance;
        public String picaddr;
        public String gintro;
        public int anum;
    }

    public List<NearByGroupInfo> rows;
}
