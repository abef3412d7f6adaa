/*
 * Holds a team's detail and member list and converts them into the group chat types MultiChatInfo
 * and MultichatContact. getMultiChatInfo copies detail field by field, and getMultichatContacts
 * builds a new contact for each member.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;

import java.util.ArrayList;
import java.util.List;

public class TeamDetailResponse extends DBHttpResponse {
	public TeamDetail detail;
	public List<TeamUser> users;

	public class TeamDetail {
		public String teamid;
		public String tcapt;
		public String tname;
		public String vcapt;
		public String taddr;
		public String tintro;
		public String picaddr;
		public String lon;
		public String lat;
		public int anum;
		public int tstate;
		public String slogan;
	}

	public class TeamUser {
		public String userid;
		public String uname;
		public String urole;
		public String photo;
	}

	/**
	 * detail must be set before this is called, since every field is read from it.
	 */
	public MultiChatInfo getMultiChatInfo() {
		MultiChatInfo info = new MultiChatInfo();
		info.gaddr = detail.taddr;
		info.gintro = detail.tintro;
		info.gname = detail.tname;
		info.groupid = detail.teamid;
		info.gstate = detail.tstate;
		info.lat = detail.lat;
		info.lon = detail.lon;
		info.picaddr = detail.picaddr;
		// The group type is fixed to 3 for every team.
		info.gtype = 3;
		info.slogan = detail.slogan;
		info.userid = detail.tcapt;
		// The admin list always has exactly one entry, the vcapt value.
		info.admins = new String[1];
		info.admins[0] = detail.vcapt;
		info.gnum = detail.anum;
		return info;
	}

	public List<MultichatContact> getMultichatContacts() {
		List<MultichatContact> contacts = new ArrayList<MultichatContact>();
		// With no users list the result is an empty list rather than null.
		if (users != null) {
			int N = users.size();
			TeamUser user;
			MultichatContact contact;
			for (int i = 0; i < N; i++) {
				user = users.get(i);
				contact = new MultichatContact();
				contact.aliasname = user.uname;
				contact.photo = user.photo;
				contact.userid = user.userid;
				contact.userrole = user.urole;
				contacts.add(contact);
			}
		}
		return contacts;
	}
}
