/*
 * A member record with public fields. It exposes userid, uname and photo to the simple contact
 * list adapter as id, name and photo path, and parcels all four fields so a member can be passed
 * between screens.
 */
package com.lanrerio.android.dragonball.bean.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanrerio.android.dragonball.adapter.SimpleContactListAdapter;
import com.lanrerio.android.dragonball.build.UnProguardable;

/**
 * One member of an event, plan or group event, listed in the info responses' users.
 */
public class User implements SimpleContactListAdapter.SimpleContactSelectorAdapter, Parcelable,
		UnProguardable {
	public String userid;
	public String uname;
	public String photo;
	/**
	 * orderid is not part of the adapter interface; it is only carried in the parcel.
	 */
	public String orderid;

	@Override
	public String getId() {
		return userid;
	}

	@Override
	public String getName() {
		return uname;
	}

	@Override
	public String getPhotoPath() {
		return photo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is userid, uname, photo, orderid, and the creator reads them back in the
		// same order.
		dest.writeString(userid);
		dest.writeString(uname);
		dest.writeString(photo);
		dest.writeString(orderid);
	}

	public static final Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			User user = new User();
			user.userid = source.readString();
			user.uname = source.readString();
			user.photo = source.readString();
			user.orderid = source.readString();
			return user;
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
