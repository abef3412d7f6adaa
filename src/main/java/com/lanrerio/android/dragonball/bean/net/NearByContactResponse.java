/*
 * Nearby-users reply with a total count and one page of ContactInfo rows.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.bean.ContactInfo;

import java.util.List;

public class NearByContactResponse extends DBHttpResponse {

    public int total;

    public List<ContactInfo> rows;
}
