/*
 * Stores multi-chat member contacts in the contact2 table, with one row per contact_uid and a
 * group_ids text listing each group id followed by SEPARATOR. Queries are built as
 * DaoQueryStructure objects and run by DataBaseManager.queryData, and writes go through
 * insertData, updateData and deleteData. The membership methods read matching rows and add or
 * strip a group id in memory. They then sort each contact into an update list or a delete list,
 * and close the cursor before running the bulk writes.
 */
package com.lanrerio.android.dragonball.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;

import com.lanrerio.android.dragonball.bean.MultichatContact;

import java.util.ArrayList;
import java.util.List;

public class Contact2Dao {
    /**
     * Schema and column names for contact2. The INDEX_ constants are positions in ALL_PROJECTION,
     * so they only hold for cursors queried with that projection.
     */
    public static final class Contact2Columns implements BaseColumns {
        public static final String TABLE_NAME      = "contact2";

        public static final String SQL_CREATE      = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                                                           + " (_id INTEGER PRIMARY KEY, contact_uid TEXT, group_ids TEXT, alias_name TEXT, photo TEXT"
                                                           + " )";

        public static final String CONTACT_UID     = "contact_uid";
        /**
         * Holds the groups a contact belongs to as ids, each followed by SEPARATOR, for example
         * "g1,g2,".
         */
        public static final String GROUP_IDS       = "group_ids";
        public static final String ALIAS_NAME      = "alias_name";
        public static final String PHOTO           = "photo";

        public static final int    INDEX_ID        = 0;
        public static final int    INDEX_CONTACT_UID  = 1;
        public static final int    INDEX_GROUP_IDS         = 2;
        public static final int    INDEX_ALIAS_NAME = 3;
        public static final int    INDEX_PHOTO        = 4;

        public static final String[] ALL_PROJECTION = new String[] {
            _ID, CONTACT_UID, GROUP_IDS, ALIAS_NAME, PHOTO,
        };

    }

    /**
     * Single shared instance; the class keeps no state of its own, and all storage goes through
     * DataBaseManager.
     */
    private static final Contact2Dao INSTANCE            = new Contact2Dao();
    /**
     * Follows each group id inside group_ids. Removal matches groupId + SEPARATOR, so every write
     * in this class appends it after the id.
     */
    private static final String SEPARATOR = ",";
    /**
     * private constructor
     */
    private Contact2Dao() {
    }

    /**
     * 获取实例
     */
    public static Contact2Dao getInstance() {
        return INSTANCE;
    }

    // Quotes a value as an escaped SQL string literal
    private static String quote(String value) {
        // String.valueOf turns a null into the text "null", so a null id matches the literal
        // 'null' rather than SQL NULL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
 
    /**
     * Removes groupId from every row whose group_ids contains it, then deletes rows left with no
     * group. Example: "g1,g2," without g1 becomes "g2," and is updated, while "g1," becomes "" and
     * is deleted.
     */
    public void deleteMultiChatContact(String groupId) {
    	List<MultichatContact> updataList = new ArrayList<MultichatContact>();
    	List<MultichatContact> deleteList = new ArrayList<MultichatContact>();
    	Cursor cursor = null;
    	try {
			cursor = queryContactByGroupId(groupId);
			while(cursor.moveToNext()) {
				MultichatContact contactInfo = MultichatContact.fromCursor(cursor);
				contactInfo.groupIds = contactInfo.groupIds.replace(groupId + SEPARATOR, "");
				if(contactInfo.groupIds.trim().isEmpty()) {
					deleteList.add(contactInfo);
				} else {
					updataList.add(contactInfo);
				}
			}
		} catch (Exception e) {
			// A query failure is only logged, and the bulk writes below still run with whatever
			// rows were read before it.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    	// These writes run after the cursor is closed; updates are keyed by contact_uid, deletes
    	// by an IN list.
    	bulkUpdateContact(updataList);
    	bulkDeleteContact(deleteList);
    }
    
    /**
     * 查询群成员信息
     */
    public Cursor queryContactByGroupId(String groupId) {
    	DataBaseManager dbManager = DataBaseManager.getInstance();
    	DaoQueryStructure queryStr = new DaoQueryStructure();
    	queryStr.tableName = Contact2Columns.TABLE_NAME;
    	queryStr.columns = Contact2Columns.ALL_PROJECTION;
        // Matches any group_ids text containing groupId, with the pattern built as an escaped
        // literal, e.g. group_ids LIKE '%g1%'.
        queryStr.selection = Contact2Columns.GROUP_IDS + " LIKE " + quote("%" + groupId + "%");
        Cursor cur = dbManager.queryData(queryStr);
    	return cur;
    }
    
    /**
     * 查询联系人信息
     */
    public Cursor queryContact(String contactId) {
    	DataBaseManager dbManager = DataBaseManager.getInstance();
    	DaoQueryStructure queryStr = new DaoQueryStructure();
    	queryStr.tableName = Contact2Columns.TABLE_NAME;
    	queryStr.columns = Contact2Columns.ALL_PROJECTION;
    	queryStr.selection = Contact2Columns.CONTACT_UID + "=" + quote(contactId);
    	Cursor cur = dbManager.queryData(queryStr);
    	return cur;
    }
    
    /**
     * 查询多个联系人是否存在
     */
    public Cursor queryContact(List<MultichatContact> allContacts) {
    	// Returns null for a null or empty list, so callers must check before reading the cursor.
    	if(allContacts == null || allContacts.size() == 0) {
    		return null;
    	}
    	
    	DataBaseManager dbManager = DataBaseManager.getInstance();
    	DaoQueryStructure queryStr = new DaoQueryStructure();
    	queryStr.tableName = Contact2Columns.TABLE_NAME;
    	queryStr.columns = Contact2Columns.ALL_PROJECTION;
    	StringBuilder builder = new StringBuilder();
		// Builds contact_uid IN ('a', 'b'), with a comma between quoted ids and none after the
		// last.
		builder.append(Contact2Columns.CONTACT_UID + " IN (");
		int count = allContacts.size();
		for (int i = 0; i < count; i++) {
			builder.append(quote(allContacts.get(i).userid));
			if (i < count - 1) {
				builder.append(", ");
			}
		}
		builder.append(")");
    	queryStr.selection = builder.toString();
    	Cursor cur = dbManager.queryData(queryStr);
    	return cur;
    }
    
    /**
     * Rewrites group_ids on each passed contact to just groupId + SEPARATOR, so the caller's
     * objects change. It then inserts all rows through one insertData call.
     */
    public void bulkInsertContact(List<MultichatContact> insertList, String groupId) {
    	if(insertList == null || insertList.size() == 0) {
    		return;
    	}
    	
    	List<ContentValues> valuesList = new ArrayList<ContentValues>();
    	DataBaseManager dbManager = DataBaseManager.getInstance();
    	
    	int count = insertList.size();
    	for(int i = 0; i < count; i++) {
    		MultichatContact contact = insertList.get(i);
    		contact.groupIds = groupId + SEPARATOR;
    		ContentValues values = contact.getContentValues();
    		valuesList.add(values);
    	}
    	
    	dbManager.insertData(Contact2Columns.TABLE_NAME, null, valuesList);
    }
    
    public void insertContact(MultichatContact insertContact, String groupId) {
    	DataBaseManager dbManager = DataBaseManager.getInstance();
    	// Any earlier group_ids on the object are replaced, so the new row belongs to this group
    	// only.
    	insertContact.groupIds = groupId + SEPARATOR;
    	ContentValues values = insertContact.getContentValues();
    	dbManager.insertData(Contact2Columns.TABLE_NAME, null, values);
    }
    
    /**
     * Builds three parallel lists with one entry per contact at the same index: its values, the
     * clause contact_uid=? and its userid as the argument.
     */
    public void bulkUpdateContact(List<MultichatContact> updateList) {
    	if(updateList == null || updateList.size() == 0) {
    		return;
    	}
    	
    	List<ContentValues> valuesList = new ArrayList<ContentValues>();
    	List<String> whereClauses = new ArrayList<String>();
    	List<String[]> whereArgs = new ArrayList<String[]>();
    	DataBaseManager dbManager = DataBaseManager.getInstance();
    	
    	int count = updateList.size();
    	String where = Contact2Columns.CONTACT_UID + "=?";
    	for(int i = 0; i < count; i++) {
    		MultichatContact contact = updateList.get(i);
    		ContentValues values = contact.getContentValues();
    		valuesList.add(values);
    		whereClauses.add(where);
    		whereArgs.add(new String[] { contact.userid });
    	}
    	
    	dbManager.updateData(Contact2Columns.TABLE_NAME, valuesList, whereClauses, whereArgs);
    }
    
    /**
     * A null or empty list returns without touching the database.
     */
    public void bulkDeleteContact(List<MultichatContact> deleteList) {
    	if(deleteList == null || deleteList.size() == 0) {
    		return;
    	}
    	
    	DataBaseManager dbManager = DataBaseManager.getInstance();
    	StringBuilder builder = new StringBuilder();
		builder.append(Contact2Columns.CONTACT_UID + " IN (");
		int count = deleteList.size();
		for (int i = 0; i < count; i++) {
			builder.append(quote(deleteList.get(i).userid));
			if (i < count - 1) {
				builder.append(", ");
			}
		}
		builder.append(")");
    	dbManager.deleteData(Contact2Columns.TABLE_NAME, builder.toString(), null);
    }

    /**
     * Stores a group's members: contacts already in the table get groupId appended to their stored
     * group_ids and are updated, and the rest are inserted with groupId alone.
     */
    public void updateOrInsertContact(List<MultichatContact> allContacts, String groupId) {
    	if(allContacts == null || allContacts.size() == 0) {
    		return;
    	}
    	
    	Cursor cursor = null;
    	// A copy, so removing found contacts leaves the caller's list intact; the contact objects
    	// themselves are shared and get new group_ids.
    	List<MultichatContact> insertList = new ArrayList<MultichatContact>(allContacts);
    	List<MultichatContact> updateList = new ArrayList<MultichatContact>();
		try {
			cursor = queryContact(insertList);
			while(cursor.moveToNext()) {
				MultichatContact contactInfo = MultichatContact.fromCursor(cursor);
				// indexOf relies on MultichatContact.equals to pair a stored row with a passed
				// contact.
				int index = insertList.indexOf(contactInfo);
				if(index != -1) {
					MultichatContact insertContact = insertList.get(index);
					// Example: stored "g1," joining g2 gives "g1,g2,". If groupId already appears
					// in the text, the stored value is kept.
					if(!contactInfo.groupIds.contains(groupId)) {
						insertContact.groupIds = contactInfo.groupIds + groupId + SEPARATOR;
					} else {
						insertContact.groupIds = contactInfo.groupIds;
					}
					updateList.add(insertContact);
					// Removing the match leaves insertList holding only contacts with no stored
					// row.
					insertList.remove(index);
				}
			}
			
			// Both writes sit inside the try, so an exception while reading skips them and is only
			// logged.
			bulkInsertContact(insertList, groupId);
			bulkUpdateContact(updateList);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
    }

	/**
	 * Finds rows tagged with groupId whose contact_uid is not among allcontacts, strips the group
	 * from each and deletes those left with none. allcontacts must be non-null.
	 */
	public void clearDirtyContact(List<MultichatContact> allcontacts, String groupId) {
		DataBaseManager dbManager = DataBaseManager.getInstance();
		DaoQueryStructure queryStr = new DaoQueryStructure();
		queryStr.tableName = Contact2Columns.TABLE_NAME;
		queryStr.columns = Contact2Columns.ALL_PROJECTION;
		StringBuilder builder = new StringBuilder();
		builder.append(Contact2Columns.CONTACT_UID + " NOT IN (");
		int count = allcontacts.size();
		for (int i = 0; i < count; i++) {
			builder.append(quote(allcontacts.get(i).userid));
			if (i < count - 1) {
				builder.append(", ");
			}
		}
		builder.append(")");
		// Example selection: contact_uid NOT IN ('a', 'b') AND group_ids LIKE '%g1%'.
		builder.append(" AND " + Contact2Columns.GROUP_IDS + " LIKE " + quote("%" + groupId + "%"));
		queryStr.selection = builder.toString();
		List<MultichatContact> updataList = new ArrayList<MultichatContact>();
		List<MultichatContact> deleteList = new ArrayList<MultichatContact>();
		Cursor cursor = null;
		try {
			cursor = dbManager.queryData(queryStr);
			while (cursor.moveToNext()) {
				MultichatContact contactInfo = MultichatContact.fromCursor(cursor);
				contactInfo.groupIds = contactInfo.groupIds.replace(groupId + SEPARATOR, "");
				if (contactInfo.groupIds.trim().isEmpty()) {
					deleteList.add(contactInfo);
				} else {
					updataList.add(contactInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		bulkUpdateContact(updataList);
		bulkDeleteContact(deleteList);
	}

	/**
	 * Takes groupid off one contact's group_ids and deletes its row when no group remains, the
	 * same way deleteMultiChatContact does for a whole group.
	 */
	public void deleteContact(String groupid, String contactid) {
		
    	List<MultichatContact> updataList = new ArrayList<MultichatContact>();
    	List<MultichatContact> deleteList = new ArrayList<MultichatContact>();
    	Cursor cursor = null;
    	try {
			cursor = queryContact(contactid);
			while(cursor.moveToNext()) {
				MultichatContact contactInfo = MultichatContact.fromCursor(cursor);
				contactInfo.groupIds = contactInfo.groupIds.replace(groupid + SEPARATOR, "");
				if(contactInfo.groupIds.trim().isEmpty()) {
					deleteList.add(contactInfo);
				} else {
					updataList.add(contactInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    	bulkUpdateContact(updataList);
    	bulkDeleteContact(deleteList);
    }
}
