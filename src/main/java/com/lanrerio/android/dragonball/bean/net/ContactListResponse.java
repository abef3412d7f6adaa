/*
 * A response whose rows carry the contact list as ContactInfo items.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.bean.ContactInfo;

import java.util.List;

public class ContactListResponse extends DBHttpResponse {

	public List<ContactInfo> rows;
}
