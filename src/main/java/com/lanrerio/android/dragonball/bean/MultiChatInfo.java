/*
 * Maps a chat group between a database row and a Java object, and compares two copies field by
 * field. getContentValues stores fields under column names, while fromCursor reads them back by
 * fixed column position, so the table's column order must match the indexes used there. The owner
 * id and the admin ids share one column, joined with commas, and the longitude and latitude share
 * another. Both methods join and split these in the same way. isAdmin and isMainAdmin answer
 * permission checks from those same owner and admin fields.
 */
package com.lanrerio.android.dragonball.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanrerio.android.dragonball.adapter.SimpleContactListAdapter;

import java.io.Serializable;

public class MultiChatInfo implements Serializable, SimpleContactListAdapter.SimpleContactSelectorAdapter {
	public MultiChatInfo() {
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();

		values.put("multichat_name", gname); // 群组名称
		values.put("multichat_uid", groupid); // 群组唯一ID号
		values.put("photo", picaddr); // 图标地址
		values.put("contact_num", gnum); // 群组成员数量
		// 群主id在前，其余管理员以逗号分隔
		StringBuilder strBuilder = new StringBuilder(userid);
		if (admins != null) {
			for (int i = 0; i < admins.length; i++) {
				strBuilder.append(",").append(admins[i]);
			}
		}
		values.put("multichat_admin", strBuilder.toString());
		values.put("multichat_type", gtype); // 群类型
		values.put("multichat_addr", gaddr); // 群位置
		values.put("multichat_intro", gintro); // 群介绍
		// String.valueOf turns a null lon into "null", so this column is never null. For example,
		// lon "121.4" and lat "31.2" give "121.4,31.2".
		StringBuilder loca = new StringBuilder(String.valueOf(lon));
		loca.append(",").append(String.valueOf(lat));
		values.put("multichat_location", loca.toString()); // 群位置对应的经纬度坐标
		values.put("multichat_state", gstate); // 群状态
		values.put("slogan", slogan); // 口号
		return values;
	}

	public static MultiChatInfo fromCursor(Cursor cursor) {
		MultiChatInfo info = new MultiChatInfo();
		info.groupid = cursor.getString(1);
		info.gname = cursor.getString(2); 
		info.picaddr = cursor.getString(3); 
		info.gnum = cursor.getInt(4); 
		String admint = cursor.getString(6);
		info.userid = admint; 
		if (admint != null) {
			// Reverses the join: "u1,u2,u3" gives owner "u1" and admins {"u2","u3"}. A value with
			// no comma gives an empty admins array.
			String[] admin = admint.split(",");
			if (admin.length > 0) {
				info.userid = admin[0];
				info.admins = new String[admin.length - 1];
				for (int i = 1; i < admin.length; i++) {
					info.admins[i - 1] = admin[i];
				}
			}
		}
		// Column 5 holds the group type as text, and it is parsed to an int here.
		info.gtype = Integer.valueOf(cursor.getString(5)); 
		info.gaddr = cursor.getString(7); 
		info.gintro = cursor.getString(9); 
		info.gstate = cursor.getInt(10); 
		info.slogan = cursor.getString(11); 
		String loca = cursor.getString(8);
		if (loca != null) {
			String[] strs = loca.split(",");
			// The location is applied only when it splits into exactly two parts. Otherwise lon
			// and lat stay null.
			if (strs.length == 2) {
				info.lon = strs[0]; 
				info.lat = strs[1]; 
			}
		}
		return info;
	}

	/**
	 * groupid is compared with plain equals, and the other strings go through isSameString, so
	 * null and "" count as equal. gtype is not part of the comparison.
	 */
	public boolean isSame(MultiChatInfo another) {
		return groupid.equals(another.groupid)
				&& isSameString(gname, another.gname)
				&& isSameString(gaddr, another.gaddr) && gnum == another.gnum
				&& isSameString(picaddr, another.picaddr)
				&& isSameString(lon, another.lon)
				&& isSameString(lat, another.lat)
				&& isSameString(gintro, another.gintro)
				&& gstate == another.gstate
				&& isSameString(userid, another.userid)
				&& isSameString(slogan, another.slogan)
				&& isSameArray(admins, another.admins);
	}

	private boolean isSameString(String s1, String s2) {
		// An empty string and null are treated as the same value, so a field stored as "" and read
		// back as null still matches.
		return TextUtils.isEmpty(s1) ? TextUtils.isEmpty(s2) : s1.equals(s2);
	}

	/**
	 * The arrays match only if both are null, or if they have the same length and each position
	 * matches under isSameString. Order matters.
	 */
	private boolean isSameArray(String[] s1, String[] s2) {
		if (s1 == null) {
			return s2 == null;
		} else {
			if (s2 == null) {
				return false;
			}

			if (s1.length != s2.length) {
				return false;
			}

			for (int i = 0; i < s1.length; i++) {
				if (!isSameString(s1[i], s2[i])) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * True when id is the owner or appears in admins. A null or empty id is never an admin.
	 */
	public boolean isAdmin(String id) {
		if (!TextUtils.isEmpty(id)) {
			if (id.equals(this.userid)) {
				return true;
			} else if (admins != null) {
				for (int i = 0; i < admins.length; i++) {
					if (id.equals(admins[i])) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only the owner counts here. Other admins return false.
	 */
	public boolean isMainAdmin(String id) {
		return !TextUtils.isEmpty(id) && id.equals(this.userid);
	}

	public String gaddr; //: 群位置
	public String gname; //: 群名称
	public String groupid; //: 群id（唯一）
	/**
	 * Holds the admins other than the owner. The owner is kept separately in userid.
	 */
	public String[] admins;
	public String userid; //: 群主id
	public String picaddr; //: 群头像地址
	public int gnum; //: 群成员数
	public int gtype; // : 群类型
	public String gintro; // : 群介绍
	public int gstate; //: 群状态
	public String lon; // : 群位置经纬度
	public String lat;
	public String slogan;

	@Override
	public String getPhotoPath() {
		return picaddr;
	}

	@Override
	public String getName() {
		return gname;
	}

	@Override
	public String getId() {
		return groupid;
	}
}
