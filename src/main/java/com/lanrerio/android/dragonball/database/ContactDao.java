/*
 * Reads and writes the contact table, which holds rows keyed by contact_uid with relation, profile
 * and blacklist fields. Queries are built as DaoQueryStructure objects and run by
 * DataBaseManager.queryData, which returns a cursor the caller must close. Writes turn ContactInfo
 * objects into ContentValues and go through insertData, updateData and deleteData.
 * updateOrInsertContact picks between updateContact and insertContact by first checking whether a
 * row with the same contact_uid exists.
 */
package com.lanrerio.android.dragonball.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;

import com.lanrerio.android.dragonball.bean.ContactInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 联系人数据操作类
 */
public class ContactDao {
    /**
     * Column names for the contact table. The INDEX_ constants follow ALL_PROJECTION, not the
     * CREATE order; for example, ext_relation is last in the table but index 7 in the projection.
     */
    public static final class ContactColumns implements BaseColumns {
        public static final String TABLE_NAME      = "contact";

        public static final String SQL_CREATE      = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                                                           + " (_id INTEGER PRIMARY KEY, contact_uid TEXT, contact_relation TEXT, alias_name TEXT, signature TEXT, photo TEXT, nick_name TEXT, handicap TEXT, age TEXT, class INTEGER, sex TEXT, ext_relation TEXT"
                                                           + " )";

        public static final String CONTACT_UID     = "contact_uid";
        public static final String CONTACT_RELATION = "contact_relation";
        public static final String ALIAS_NAME      = "alias_name";
        public static final String SIGNATURE       = "signature";
        public static final String PHOTO           = "photo";
        public static final String NICK_NAME       = "nick_name";
        public static final String HANDICAP        = "handicap";
        public static final String AGE        	   = "age";
        public static final String CLASS        	   = "class";
        public static final String SEX        	   = "sex";
        public static final String EXT_RELATION    = "ext_relation";

        /**
         * Values stored as text in contact_relation.
         */
        public static final String RELATION_FRIEND = "1";
        public static final String RELATION_FOLLOW = "2";
        public static final String RELATION_FAN   = "3";
        public static final String EXT_RELATION_BLACKER = "1";//黑名单关系
        
        
        public static final int    INDEX_ID        = 0;
        public static final int    INDEX_CONTACT_UID  = 1;
        public static final int    INDEX_CONTACT_RELATION         = 2;
        public static final int    INDEX_ALIAS_NAME = 3;
        public static final int    INDEX_SIGNATURE        = 4;
        public static final int    INDEX_PHOTO        = 5;
        public static final int    INDEX_NICK_NAME   = 6;
        public static final int    INDEX_EXT_RELATION   = 7;
        public static final int    INDEX_HANDICAP        = 8;
        public static final int    INDEX_AGE        = 9;
        public static final int    INDEX_CLASS        = 10;
        public static final int    INDEX_SEX        = 11;

        public static final String[] ALL_PROJECTION = new String[] {
            _ID, CONTACT_UID, CONTACT_RELATION, ALIAS_NAME, SIGNATURE, PHOTO, NICK_NAME, EXT_RELATION, HANDICAP, AGE, CLASS, SEX
        };

        public static final int CLASS_COACH = 1; 
    }

    /**
     * Single shared instance; all data lives in the database behind DataBaseManager.
     */
    private static final ContactDao INSTANCE            = new ContactDao();

    /**
     * private constructor
     */
    private ContactDao() {
    }

    /**
     * 获取实例
     */
    public static ContactDao getInstance() {
        return INSTANCE;
    }

    // Quotes a value as an escaped SQL string literal
    private static String quote(String value) {
        // A null value becomes the text "null" through String.valueOf, so it matches the literal
        // 'null', not SQL NULL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * 查询所有联系人
     */
    public Cursor queryAllContact() {
    	// There is no selection, so the cursor covers every row in ALL_PROJECTION order, and the
    	// caller must close it.
    	DataBaseManager dbManager = DataBaseManager.getInstance();
    	DaoQueryStructure queryStr = new DaoQueryStructure();
    	queryStr.tableName = ContactColumns.TABLE_NAME;
    	queryStr.columns = ContactColumns.ALL_PROJECTION;
        Cursor cur = dbManager.queryData(queryStr);
    	
    	return cur;
    }
    
    public void deleteContact(String userId) {
		// Deletes the user's row only when its relation lies outside 1 to 4, giving e.g.
		// contact_uid='u1' AND (contact_relation NOT BETWEEN  1 AND 4 ).
		String where = ContactColumns.CONTACT_UID + "=" + quote(userId) +   
		" AND (" +
		ContactColumns.CONTACT_RELATION +
		" NOT BETWEEN  " +
		ContactColumns.RELATION_FRIEND + " AND " + 4 +
		" )"; 
		
		DataBaseManager dbManager = DataBaseManager.getInstance();
		dbManager.deleteData(ContactColumns.TABLE_NAME, where, null);	
    }

    /**
     * collection must be non-null; all rows go to the database in one insertData call.
     */
    public void bulkInsertContact(Collection<ContactInfo> collection) {
    	List<ContentValues> valuesList = new ArrayList<ContentValues>();
    	DataBaseManager dbManager = DataBaseManager.getInstance();
    	
    	Iterator<ContactInfo> iterator = collection.iterator();
    	while(iterator.hasNext()) {
    		ContactInfo contact = iterator.next();
    		ContentValues values = contact.getContentValues();
    		valuesList.add(values);
    	}
    	
    	dbManager.insertData(ContactColumns.TABLE_NAME, null, valuesList);
    }
    
    public Cursor queryContact(String account) {
    	DataBaseManager dbManager = DataBaseManager.getInstance();
    	DaoQueryStructure queryStr = new DaoQueryStructure();
    	queryStr.tableName = ContactColumns.TABLE_NAME;
    	queryStr.columns = ContactColumns.ALL_PROJECTION;
    	// Escaped literal match on contact_uid; the caller owns and closes the cursor.
    	queryStr.selection = ContactColumns.CONTACT_UID + "=" + quote(account);
    	Cursor cur = dbManager.queryData(queryStr);
    	return cur;
    }
    
    /**
     * Performs no existence check of its own; updateOrInsertContact does that before calling it.
     */
    public void insertContact(ContactInfo selectedContact) {
    	DataBaseManager dbManager = DataBaseManager.getInstance();
    	ContentValues values = selectedContact.getContentValues();
    	
		dbManager.insertData(ContactColumns.TABLE_NAME, null, values);
    }
    
    public void updateContact(ContactInfo selectedContact) {
    	DataBaseManager dbManager = DataBaseManager.getInstance();
    	ContentValues values = selectedContact.getContentValues();
    	// Every row with this contact_uid gets all values from getContentValues.
    	String where = ContactColumns.CONTACT_UID + "=" + quote(selectedContact.userid);
		dbManager.updateData(ContactColumns.TABLE_NAME, values , where, null);
    }
    
    /**
     * Inserts the contact if no row has its contact_uid yet, and otherwise updates the existing
     * rows.
     */
    public void updateOrInsertContact(ContactInfo selectedContact) {
    	Cursor cursor = null;
    	DataBaseManager dbManager = DataBaseManager.getInstance();
    	DaoQueryStructure queryStr = new DaoQueryStructure();
    	queryStr.tableName = ContactColumns.TABLE_NAME;
    	// Only _id is fetched, because the row count alone decides between update and insert.
    	queryStr.columns = new String[]{"_id"};
    	queryStr.selection = ContactColumns.CONTACT_UID + "=" + quote(selectedContact.userid);
		try {
			cursor = dbManager.queryData(queryStr);
			
			// Example: a count of 1 for uid u1 calls updateContact, and a count of 0 calls
			// insertContact.
			if(cursor.getCount() > 0) {
				updateContact(selectedContact);
			} else {
				insertContact(selectedContact);
			}
		} catch (Exception e) {
			// Errors are only logged, so a failed query writes nothing and the caller is not told.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
    	
    }
}
