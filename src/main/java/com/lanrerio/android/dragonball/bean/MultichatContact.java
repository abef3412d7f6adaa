/*
 * Holds a contact shown in group member lists, converted to and from a database row or built from
 * a ContactInfo. Identity is by userid alone: equals ignores the alias, photo and group ids.
 */
package com.lanrerio.android.dragonball.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanrerio.android.dragonball.adapter.SimpleContactListAdapter;

import java.io.Serializable;

public class MultichatContact implements SimpleContactListAdapter.SimpleContactSelectorAdapter, Serializable{
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("alias_name", aliasname); // 联系人的别名
		values.put("contact_uid", userid); // 联系人的唯一ID号
		values.put("photo", photo); // 联系人头像
		// group_ids is put only when it is non-empty, so otherwise the values carry no group_ids
		// key at all.
		if (!TextUtils.isEmpty(groupIds)) {
			values.put("group_ids", groupIds); // 该联系人加入的群组ID,以逗号分隔
		}
		return values;
	}

	/**
	 * Columns are read by position: 1 is the user id, 2 the group ids, 3 the alias and 4 the
	 * photo. Column 0 is not read.
	 */
	public static MultichatContact fromCursor(Cursor cursor) {
		MultichatContact contact = new MultichatContact();
		contact.photo = cursor.getString(4);
		contact.aliasname = cursor.getString(3);
		contact.userid = cursor.getString(1);
		contact.groupIds = cursor.getString(2);
		return contact;
	}
	
	/**
	 * Copies only the photo, alias and user id. groupIds and userrole stay null.
	 */
	public static MultichatContact fromContactInfo(ContactInfo info) {
		MultichatContact contact = new MultichatContact();
		contact.photo = info.photo;
		contact.aliasname = info.aliasname;
		contact.userid = info.userid;
		return contact;
	}
	
	@Override
	public boolean equals(Object o) {
		if ((o instanceof MultichatContact)) {
			MultichatContact other = (MultichatContact) o;
			// A contact whose userid is null equals nothing, not even itself.
			if (other.userid == null) {
				return false;
			}
			return other.userid.equals(this.userid);
		} else {
			return false;
		}
	}

	public String userid; // : 好友id
	public String aliasname; // : 好友别名
	public String photo; // : 好友头像
	public String userrole; // : 角色
	//extra value
	public String groupIds;

	@Override
	public String getPhotoPath() {
		return photo;
	}

	@Override
	public String getName() {
		return aliasname;
	}

	@Override
	public String getId() {
		return userid;
	}
}
