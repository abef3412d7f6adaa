/*
 * Sorts contacts for an indexed list: nulls first, then "@" letters before all others and "#"
 * after all others, then by sort letter, then by nickname or alias name.
 */
package com.lanrerio.android.dragonball.customview.indexlist;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.bean.ContactInfo;

import java.util.Comparator;

/**
 * Orders contacts by their sort letter ("@" first, "#" last), then by display name.
 */
public class PinyinComparator implements Comparator<ContactInfo> {

	@Override
	public int compare(ContactInfo o1, ContactInfo o2) {
		// Two nulls are equal, and a null sorts before a non-null, so compare(null, x) is -1.
		if (o1 == null && o2 == null) {
			return 0;
		} else if ((o1 == null || o2 == null)) {
			return o1 != null ? 1 : -1;
		} else if ((o1.sortLetters.equals("@") && !o2.sortLetters.equals("@")) || (o2.sortLetters.equals("#") && !o1.sortLetters.equals("#"))) {
			return -1;
		} else if ((o1.sortLetters.equals("#") && !o2.sortLetters.equals("#")) || (o2.sortLetters.equals("@") && !o1.sortLetters.equals("@"))) {
			return 1;
		} else {
			int re = o1.sortLetters.compareTo(o2.sortLetters);
			if(re == 0) {
				// same letter: compare by nickname, falling back to alias name
				String name1, name2 ;
				if(!TextUtils.isEmpty(o1.nickname)) {
					name1 = o1.nickname;
				} else {
					name1 = o1.aliasname;
				}
				
				if(!TextUtils.isEmpty(o2.nickname)) {
					name2 = o2.nickname;
				} else {
					name2 = o2.aliasname;
				}
				
				if(name1 != null && name2 != null) {
					return name1.compareTo(name2);
				}
				
				// A null name sorts first, and two null names are equal.
				return name1 != null ? 1 : (name2 != null ? -1 : 0);
			}
			return re;
		}
	}

}
