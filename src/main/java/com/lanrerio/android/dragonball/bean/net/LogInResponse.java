/*
 * Login reply that adds the user id and a ContactInfo profile to DBHttpResponse.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.bean.ContactInfo;

public class LogInResponse extends DBHttpResponse {
    public String userId;
    public ContactInfo profile;
}
