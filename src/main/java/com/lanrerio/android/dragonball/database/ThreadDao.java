package com.lanrerio.android.dragonball.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ChatMessage;
import com.lanrerio.android.dragonball.bean.ChatThread;
import com.lanrerio.android.dragonball.database.MessageDao.MessageColumns;

/**
 * Singleton DAO for the thread table: one row per conversation, keyed by the opposite id, holding
 * the date and snippet of its newest message and its message, unread and failed counts.
 */
public class ThreadDao {
	private static final ThreadDao INSTANCE = new ThreadDao();
	private static final String TABLE_NAME = "thread";

	private ThreadDao() {
	}

	public static ThreadDao getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the id of the thread with this opposite id, creating an empty one if there is none.
	 */
	public long getOrCreateThread(String oppositeId) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		// Looked up and created under one lock, so concurrent callers never create two threads
		// for one opposite id.
		synchronized (DataBaseManager.dbLock) {
			Cursor cursor = dataBaseManager.queryData(
					"SELECT _id FROM thread WHERE opposite_id=?", new String[] {oppositeId});
			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
			ChatThread thread = new ChatThread();
			thread.oppositeId = oppositeId;
			thread.date = System.currentTimeMillis();
			ContentValues values = thread.getContentValues();
			values.put("message_count", 0);
			values.put("error", 0);
			return dataBaseManager.insertData(TABLE_NAME, null, values);
		}
	}

	/**
	 * Deletes the thread together with its messages.
	 */
	public void deleteThreadByThreadId(long threadId) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		String[] args = {String.valueOf(threadId)};
		Cursor cursor = dataBaseManager.queryData(
				"SELECT opposite_id FROM thread WHERE _id=?", args);
		try {
			if (cursor.moveToFirst()) {
				MessageDao.getInstance().deleteMessage(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		dataBaseManager.deleteData(TABLE_NAME, "_id=?", args);
	}

	/**
	 * Marks every message of the conversation read and clears the thread's unread count.
	 */
	public void markThreadReaded(long threadId, String oppositeId) {
		MessageDao.getInstance().markThreadReaded(oppositeId);
		ContentValues values = new ContentValues();
		values.put("unread_message_count", 0);
		DataBaseManager.getInstance().updateData(TABLE_NAME, values, "_id=?",
				new String[] {String.valueOf(threadId)});
	}

	public void updateThreadWhenInsertMessage(ChatMessage msg) {
		updateThread(msg.oppositeId);
	}

	public void updateThreadWhenDeleteMessage(String oppositeId) {
		updateThread(oppositeId);
	}

	/**
	 * Columns in the order ChatThread.fromCursor reads them, newest thread first.
	 */
	public Cursor queryAllThread() {
		DaoQueryStructure dqs = new DaoQueryStructure();
		dqs.tableName = TABLE_NAME;
		dqs.columns = new String[] {"_id", "opposite_id", "date", "message_count",
				"unread_message_count", "error", "read", "snippet"};
		dqs.orderBy = "date DESC";
		return DataBaseManager.getInstance().queryData(dqs);
	}

	/**
	 * Rebuilds the thread from the messages it still has. With none left the snippet is empty,
	 * the counts are 0 and the date stays.
	 */
	private void updateThread(String oppositeId) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		String[] args = {oppositeId};
		ContentValues values = new ContentValues();
		// Read and written under one lock, so concurrent updates cannot store stale counts.
		synchronized (DataBaseManager.dbLock) {
			// SQLite takes the bare columns body and mime_type from the row holding max(date).
			Cursor cursor = dataBaseManager.queryData("SELECT max(date), body, mime_type,"
					+ " count(*), sum(status < 0) FROM message WHERE opposite_id=?", args);
			try {
				cursor.moveToFirst();
				if (!cursor.isNull(0)) {
					values.put("date", cursor.getLong(0));
				}
				values.put("snippet", getSnippet(cursor.getInt(2), cursor.getString(1)));
				values.put("message_count", cursor.getInt(3));
				values.put("error", cursor.getInt(4));
			} finally {
				cursor.close();
			}
			values.put("unread_message_count",
					MessageDao.getInstance().getUnreadCount(oppositeId));
			dataBaseManager.updateData(TABLE_NAME, values, "opposite_id=?", args);
		}
	}

	/**
	 * Media messages show a placeholder; text shows its body, never null.
	 */
	private static String getSnippet(int mimeType, String body) {
		switch (mimeType) {
		case MessageColumns.MIME_TYPE_IMAGE:
			return DragonBallApplication.getInstance().getString(R.string.image_message);
		case MessageColumns.MIME_TYPE_AUDIO:
			return DragonBallApplication.getInstance().getString(R.string.audio_message);
		default:
			return body == null ? "" : body;
		}
	}
}
