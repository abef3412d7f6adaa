package com.lanrerio.android.dragonball.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanrerio.android.dragonball.msgcenter.SysMessage;

/**
 * Singleton DAO for the sysmessage table. Bit 0 of status marks a message unread.
 */
public class SystemMessageDao {
	private static final SystemMessageDao INSTANCE = new SystemMessageDao();
	private static final String TABLE_NAME = "sysmessage";

	private SystemMessageDao() {
	}

	public static SystemMessageDao getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores a received message as unread, dated now. A stored message of the same business type
	 * and parameters is replaced in place; otherwise a row is added.
	 */
	public void updateOrInsertMessage(SysMessage m) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		ContentValues values = m.getContentValues();
		values.put("status", m.status | 1);
		values.put("date", System.currentTimeMillis());
		String[] args = {String.valueOf(m.btype), m.params};
		synchronized (DataBaseManager.dbLock) {
			if (dataBaseManager.updateData(TABLE_NAME, values,
					"business_type=? AND parameters=?", args) == 0) {
				dataBaseManager.insertData(TABLE_NAME, null, values);
			}
		}
	}

	public void deleteMessage(SysMessage m) {
		DataBaseManager.getInstance().deleteData(TABLE_NAME, "_id=?",
				new String[] {String.valueOf(m.id)});
	}

	public void setRead(SysMessage m) {
		ContentValues values = new ContentValues();
		values.put("status", m.status & ~1);
		DataBaseManager.getInstance().updateData(TABLE_NAME, values, "_id=?",
				new String[] {String.valueOf(m.id)});
	}

	/**
	 * All columns in table order, as SysMessage.fromCursor reads them, newest first.
	 */
	public Cursor getAllMessage() {
		return DataBaseManager.getInstance().queryAll(TABLE_NAME, "date DESC");
	}
}
