/*
 * Group detail response. Its two helpers turn the raw parsed detail and users into the app's
 * MultiChatInfo and MultichatContact beans. Each helper builds new objects on every call, so
 * changing a result does not change this response.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailResponse extends DBHttpResponse {

    public MultichatDetail detail;
    /**
     * 人员模块
     */
    public List<MultichatUser> users;

    /**
     * Copies eleven fields from detail into a new MultiChatInfo; detail must not be null, or this
     * throws NullPointerException.
     */
    public MultiChatInfo getMultiChatInfo() {
        MultiChatInfo multiChatInfo = new MultiChatInfo();
        // Fields keep their names when copied; lat and lon stay strings, and gstate, gtype and
        // gnum stay ints.
        multiChatInfo.gaddr = detail.gaddr;
        multiChatInfo.gintro = detail.gintro;
        multiChatInfo.gname = detail.gname;
        multiChatInfo.groupid = detail.groupid;
        multiChatInfo.gstate = detail.gstate;
        multiChatInfo.lat = detail.lat;
        multiChatInfo.lon = detail.lon;
        multiChatInfo.picaddr = detail.picaddr;
        multiChatInfo.gtype = detail.gtype;
        multiChatInfo.gnum = detail.gnum;
        multiChatInfo.userid = detail.userid;

        return multiChatInfo;
    }

    /**
     * Never returns null: a missing users list gives an empty list, and otherwise the result has
     * one contact per user, in the same order.
     */
    public List<MultichatContact> getMultichatContacts() {
        List<MultichatContact> contacts = new ArrayList<>();
        if (users != null) {
            // Indexed loop with the size read once; the list is not changed inside the loop.
            for (int i = 0, size = users.size(); i < size; i++) {
                MultichatUser user = users.get(i);
                MultichatContact contact = new MultichatContact();
                // uname becomes aliasname and urole becomes userrole; photo and userid keep their
                // names.
                contact.aliasname = user.uname;
                contact.photo = user.photo;
                contact.userid = user.userid;
                contact.userrole = user.urole;
                contacts.add(contact);
            }
        }
        return contacts;
    }

    public class MultichatDetail {
        public String gname;
        public String lat;
        public String lon;
        public String gintro;
        public String gaddr;
        public String groupid;
        public String picaddr;
        public int gstate;
        public int gnum;
        public int gtype;
        public String userid;
    }

    public class MultichatUser {
        public String uname;
        public String urole;
        public String photo;
        public String userid;
    }
}
