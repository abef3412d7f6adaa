/*
 * Stores group-chat records in the multichat table through DataBaseManager, looking rows up by the
 * multichat_uid text column rather than the integer _id. Deleting a group also removes its member
 * rows through Contact2Dao. The member add and remove helpers adjust the member count on the info
 * held by MultiChatManager before writing the group back. Bulk update and bulk delete loop over
 * the single-item methods, while bulk insert passes all rows to DataBaseManager in one call.
 */
package com.lanrerio.android.dragonball.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;

import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.service.MultiChatManager;

import java.util.ArrayList;
import java.util.List;

public class MultiChatDao {
	
	private static final MultiChatDao INSTANCE = new MultiChatDao();
	
	private MultiChatDao() {
	}
	
	public static MultiChatDao getInstance() {
		return INSTANCE;
	}
	
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public void insertMultiChat(MultiChatInfo multiChatInfo) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		ContentValues contentValues = multiChatInfo.getContentValues();
		dataBaseManager.insertData(MultiChatColumns.TABLE_NAME, null,
													contentValues);
	}
	
	/**
	 * Converts each info to ContentValues first, then hands the whole list to DataBaseManager's
	 * list overload in a single call.
	 */
	public void bulkInsertMultiChat(List<MultiChatInfo> multiChatInfos) {
		List<ContentValues> contentValuesList = new ArrayList<ContentValues>();
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		for (MultiChatInfo mci : multiChatInfos) {
			contentValuesList.add(mci.getContentValues());
		}
		dataBaseManager.insertData(MultiChatColumns.TABLE_NAME, null,
										contentValuesList);
	}
	
	/**
	 * Issues one delete per item, and each delete also clears that group's contacts; items with a
	 * null groupid are skipped by deleteMultiChat.
	 */
	public void bulkDeleteMultiChat(List<MultiChatInfo> multiChatInfos) {
		int count = multiChatInfos.size();
		for (int i = 0; i < count; i++) {
			String uid = multiChatInfos.get(i).groupid;
			deleteMultiChat(uid);
		}
	}
	
	/**
	 * Deletes every row with this uid, then the group's member rows. A null uid does nothing.
	 */
	public void deleteMultiChat(String uid) {
		if (uid == null) {
			return;
		}
		
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		String selection = MultiChatColumns.MULTI_CHAT_UID + "=" + quote(uid);
		dataBaseManager.deleteData(MultiChatColumns.TABLE_NAME,
														selection, null);
		Contact2Dao.getInstance().deleteMultiChatContact(uid);
	}
	
	public void bulkUpdateMultiChat(List<MultiChatInfo> multiChatInfos) {
		int count = multiChatInfos.size();
		for (int i = 0; i < count; i++) {
			MultiChatInfo mci = multiChatInfos.get(i);
			updateMultiChat(mci);
		}
	}
	
	/**
	 * Overwrites the row matching groupid with all values from the info. If no row has that uid,
	 * nothing is written, since this is an update and not an insert.
	 */
	public void updateMultiChat(MultiChatInfo multiChatInfo) {
		if (multiChatInfo == null) {
			return;
		}
		
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		String selection = MultiChatColumns.MULTI_CHAT_UID + "=" 
								+ quote(multiChatInfo.groupid);
		ContentValues contentValues = multiChatInfo.getContentValues();
		dataBaseManager.updateData(MultiChatColumns.TABLE_NAME, contentValues,
															selection, null);
	}
	
	/**
	 * Returns all groups unfiltered, with columns in ALL_PROJECTION order. The caller must close
	 * the cursor.
	 */
	public Cursor queryMultiChat() {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		DaoQueryStructure dqs = new DaoQueryStructure();
		dqs.tableName = MultiChatColumns.TABLE_NAME;
		dqs.columns = MultiChatColumns.ALL_PROJECTION;
		return dataBaseManager.queryData(dqs);
	}
	
	public static final class MultiChatColumns implements BaseColumns {
		public static final String TABLE_NAME = "multichat";
		public static final String MULTI_CHAT_UID = "multichat_uid";
		public static final String MULTI_CHAT_NAME = "multichat_name";
		public static final String PHOTO = "photo";
		public static final String CONTACT_NUM = "contact_num";
		public static final String MULTI_CHAT_TYPE = "multichat_type";
		public static final String MULTI_CHAT_ADMIN = "multichat_admin";
		public static final String MULTICHAT_ADDR = "multichat_addr";
		public static final String MULTICHAT_LOCATION = "multichat_location";
		public static final String MULTICHAT_INTRO = "multichat_intro";
		public static final String MULTICHAT_STATE = "multichat_state";
	    public static final String SLOGAN = "slogan";
	    	    
		public static final int TYPE_ROOM = 1;
		public static final int TYPE_GROUP = 2;
		public static final int TYPE_TEAM = 3;

		public static final int STATE_FORBIT = 0;
		public static final int STATE_NORMAL = 1;
		public static final int STATE_HIDE = 2;
		
		/**
		 * Table column order differs from ALL_PROJECTION: multichat_type is last here but at 5
		 * there. Cursors from queryMultiChat follow the projection, so read them by the INDEX_*
		 * constants.
		 */
		public static final String SQL_CREATE = 
				"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ MultiChatColumns._ID + " INTEGER PRIMARY KEY, "
				+ MULTI_CHAT_UID + " TEXT, "
				+ MULTI_CHAT_NAME + " TEXT, "
				+ PHOTO + " TEXT, "
				+ CONTACT_NUM + " INTEGER, "
				+ MULTI_CHAT_ADMIN + " TEXT, " 
				+ MULTICHAT_ADDR + " TEXT, "
				+ MULTICHAT_LOCATION + " TEXT, "
				+ MULTICHAT_INTRO + " TEXT, "
				+ MULTICHAT_STATE + " INTEGER, "
				+ SLOGAN + " TEXT, "
				+ MULTI_CHAT_TYPE + " INTEGER "
				+ ")";
		
		public static final String ALL_PROJECTION[] = {
				_ID,					// 0
				MULTI_CHAT_UID, 		// 1
				MULTI_CHAT_NAME, 		// 2
				PHOTO,					// 3 
				CONTACT_NUM, 			// 4
				MULTI_CHAT_TYPE, 		// 5
				MULTI_CHAT_ADMIN,		// 6
				MULTICHAT_ADDR,			// 7
				MULTICHAT_LOCATION,		// 8
				MULTICHAT_INTRO,		// 9
				MULTICHAT_STATE,		// 10
				SLOGAN, 				// 11
				};
		
		public static final int INDEX_ID = 0;
		public static final int INDEX_MULTI_CHAT_UID = 1;
		public static final int INDEX_MULTI_CHAT_NAME = 2;
		public static final int INDEX_PHOTO = 3;
		public static final int INDEX_CONTACT_NUMBER = 4;
		public static final int INDEX_MULTI_CHAT_TYPE = 5;
		public static final int INDEX_MULTI_CHAT_ADMIN = 6;
		public static final int INDEX_MULTICHAT_ADDR = 7;
		public static final int INDEX_MULTICHAT_LOCATION = 8;
		public static final int INDEX_MULTICHAT_INTRO = 9;
		public static final int INDEX_MULTICHAT_STATE = 10;
		public static final int INDEX_SLOGAN = 11;
	}

	/**
	 * Decrements the member count on the info held by MultiChatManager by exactly one, for example
	 * from 10 to 9. It persists that info, then removes the member's contact row for this group.
	 */
	public void deleteContact(final String groupid, final MultichatContact contact) {
		MultiChatInfo multiChatInfo = MultiChatManager.getInstance().getMultiChatInfo(groupid);
		multiChatInfo.gnum--;
		updateMultiChat(multiChatInfo);
		Contact2Dao.getInstance().deleteContact(groupid, contact.userid);
	}

	/**
	 * Adds the number of given contacts to the member count, for example 10 plus 3 gives 13. It
	 * persists the info, then inserts or updates those contacts under this group id.
	 */
	public void addContact(String groupid, List<MultichatContact> contacts) {
		MultiChatInfo multiChatInfo = MultiChatManager.getInstance().getMultiChatInfo(groupid);
		multiChatInfo.gnum += contacts.size();
		updateMultiChat(multiChatInfo);
		Contact2Dao.getInstance().updateOrInsertContact(contacts, groupid);
	}
}
