/*
 * Update-check response: an int hasUpdate flag and, in vinfo, the version details.
 */
package com.lanrerio.android.dragonball.bean.net;

public class GetUpdateInfoResponse extends DBHttpResponse {

    /**
     * 是否需要更新
     */
    public int hasUpdate;

    public VersionInfo vinfo;

    public class VersionInfo {
        public String vdesc;
        /**
         * vforce, vbug and hasUpdate are ints, not booleans; vsize is a long.
         */
        public int vforce;//是否强制更新
        public int vbug;
        public int vnum; //对应版本号
        public int vcode;
        public String vname;
        public long vsize;
        public String utime;
        public String checksum;
        public String vurl;

    }
}
