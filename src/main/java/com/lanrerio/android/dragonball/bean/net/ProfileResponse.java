/*
 * Holds a user profile and converts it to and from ContactInfo field by field. toContactInfo
 * prefers contactsid over userid as the contact's id, while fromContactInfo fills only userid, so
 * converting back yields the same id. userid and contactsid are package-private, which lets
 * SetProfileRequest in this package set userid.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.bean.ContactInfo;

public class ProfileResponse extends DBHttpResponse {
	public static final String SEX_MALE = "M";
	public static final String SEX_FEMALE = "F";
	String userid;
	String contactsid;
	public String aliasname;
	public String born;
	public String ballage;
	public String occupation;
	public String balllevel;
	public String sex;
	public String sign;
	public String photo;
	public String nickname;
	public String distance;
	public String relation;
	public String extrelation;
	public String star;
	public String coach;

	public ContactInfo toContactInfo() {
		ContactInfo contact = new ContactInfo();
		// With contactsid null or "" the profile's own userid is used; otherwise contactsid wins.
		if (TextUtils.isEmpty(contactsid)) {
			contact.userid = userid;
		} else {
			contact.userid = contactsid;
		}
		contact.aliasname = aliasname;
		contact.born = born;
		contact.occupation = occupation;
		contact.ballage = ballage;
		contact.balllevel = balllevel;
		contact.sign = sign;
		contact.photo = photo;
		contact.sex = sex;
		contact.nickname = nickname;
		contact.distance = distance;
		contact.relation = relation;
		contact.extrelation = extrelation;
		contact.coach = coach;
		contact.star = star;

		return contact;
	}
	
	public static ProfileResponse fromContactInfo(ContactInfo contact){
		ProfileResponse profile = new ProfileResponse();		
		// contactsid stays null here, so toContactInfo on the result falls back to this userid.
		profile.userid = contact.userid;	
		profile.aliasname = contact.aliasname;
		profile.born = contact.born;
		profile.occupation = contact.occupation;
		profile.ballage = contact.ballage;
		profile.balllevel = contact.balllevel;
		profile.sign = contact.sign;
		profile.photo = contact.photo;
		profile.sex = contact.sex;
		profile.nickname = contact.nickname;
		profile.distance = contact.distance;
		profile.relation = contact.relation;
		profile.extrelation = contact.extrelation;
		profile.coach = contact.coach;
		profile.star = contact.star;
		return profile;
	}
}
