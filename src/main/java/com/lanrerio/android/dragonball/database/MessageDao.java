/*
 * Persists chat messages and their attachment rows in two SQLite tables, message and mime, through
 * the shared DataBaseManager, and keeps the thread table in step through ThreadDao. A message is
 * written only after insertMime has found or created its mime row, and messages refer to that row
 * by mime_id; the joined list query and the single-message delete both rely on that link. Mime
 * rows are shared: a stored row with the same URL, or the same local path when there is no URL, is
 * reused. A mime row is removed only when the last message pointing at it is deleted. Text values
 * from callers are escaped with quote or bound as arguments, while numeric ids are concatenated
 * directly.
 */
package com.lanrerio.android.dragonball.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lanrerio.android.dragonball.bean.ChatMessage;
import com.lanrerio.android.dragonball.bean.MessageMime;
import com.lanrerio.android.dragonball.utils.LogUtil;

import java.util.List;

public class MessageDao {
	/**
	 * Eager singleton. The DAO holds no per-instance state, and every method fetches
	 * DataBaseManager.getInstance() on each call.
	 */
	private static final MessageDao INSTANCE = new MessageDao();
	private static final String TAG = MessageDao.class.getSimpleName();
	private MessageDao() {
		
	}
	
	public static MessageDao getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Escapes and single-quotes a value for use inside a selection string, so O'Neil becomes
	 * 'O''Neil'. String.valueOf turns a null argument into the text null, so quote(null) gives
	 * 'null', which matches that literal text and not SQL NULL.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	
	/**
	 * Order matters: insertMime runs first so that msg.mime has its id set when getContentValues
	 * is called. On a non-negative insert id the generated key is written back into msg.id and the
	 * thread summary is refreshed; a negative id leaves msg.id unchanged and the thread untouched.
	 */
	public void insertMessage(ChatMessage msg) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		insertMime(msg);// 根据messagemime检查mime表中是否存在相同的mime
		ContentValues contentValues = msg.getContentValues();
		long insertid = dataBaseManager.insertData(
				MessageColumns.TABLE_NAME, null, contentValues);
		if (insertid >= 0) {
			msg.id = insertid;
			ThreadDao.getInstance().updateThreadWhenInsertMessage(msg);
		}
	}
	
	/**
	 * Resolves msg.mime to a stored mime row, inserting one if needed, and updates msg.mime in
	 * place. A mime with a positive id is taken as already stored and is skipped. A message with
	 * no mime gets a placeholder whose url is nomime, so text messages share one mime row and
	 * still pass the inner join in queryMessagList.
	 */
	private void insertMime(ChatMessage msg) {
		if (msg.mime != null && msg.mime.id > 0) {
			return;
		}
		
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		if (msg.mime == null) {
			msg.mime = new MessageMime();
			msg.mime.url = "nomime";
		}
		
		String selection;
		String value;
		// The URL is the lookup key when present; the local path is used only when the URL is
		// empty. If localPath is also null, quote makes the selection match the text null.
		if (!TextUtils.isEmpty(msg.mime.url)) {
			value = msg.mime.url;
			selection = 
					MessageMimeColumns.MIME_URL + "=" + quote(value); 
		} else {
			value = msg.mime.localPath;
			selection =
					MessageMimeColumns.MIME_LOCAL_PATH + "=" + quote(value);
		}
		// find out whether the new mime message 
		// has been already existed database
		
		DaoQueryStructure qs = new DaoQueryStructure();
		qs.tableName = MessageMimeColumns.TABLE_NAME;
		qs.columns = MessageMimeColumns.ALL_PROJECTION;
		qs.selection = selection;
		Cursor cursor = null;
		try {
			cursor = dataBaseManager.queryData(qs);	
			// Only the first match is used. On a match, msg.mime is replaced by the stored row, so
			// any fields set on the caller's new mime object give way to the database values.
			if (cursor.moveToFirst()) {
				// mime exist
				msg.mime = MessageMime.fromCursor(cursor);
			} else {
				// insert a new mime
				ContentValues contentValues = msg.getMimeContentValues();
				long id = dataBaseManager.insertData(MessageMimeColumns.TABLE_NAME, null, contentValues);
				msg.mime.id = id;
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, so insertMessage still inserts the message with
			// whatever msg.mime holds at that point.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Writes all of the mime's values back to the row with its id. It then notifies the message
	 * table rather than the mime table; queryMessagList reads mime columns through its join.
	 */
	public void updateMime(MessageMime mime) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		ContentValues contentValues = mime.getContentValues();
		String selection = MessageMimeColumns._ID + "=" + mime.id;
		dataBaseManager.updateData(MessageMimeColumns.TABLE_NAME, contentValues, selection, null);
		dataBaseManager.notifyDataChange(MessageColumns.TABLE_NAME);
	}
	
	/**
	 * Returns the first mime row whose URL equals url. It returns null when nothing matches or
	 * when the query throws.
	 */
	public MessageMime getMimeByUrl(String url) {
		MessageMime mime = null;
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		String selection = MessageMimeColumns.MIME_URL + "=" + quote(url);
		DaoQueryStructure dqs = new DaoQueryStructure();
		dqs.tableName = MessageMimeColumns.TABLE_NAME;
		dqs.columns = MessageMimeColumns.ALL_PROJECTION;
		dqs.selection = selection;
		Cursor cursor = null;
		try {
			cursor = dataBaseManager.queryData(dqs);
			if (cursor.moveToFirst()) {
				mime = MessageMime.fromCursor(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mime;
	}
	
	/**
	 * Updates every message row with this packet id, but reads the current status from the first
	 * row only; when no row matches, nothing changes. Example: stored 2 (arrived) with new 1
	 * (sent) leaves the row alone, while stored 0 (sending) with new 1 is written.
	 */
	public void updateMessageStatus(String packetId, int status) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		DaoQueryStructure dqs = new DaoQueryStructure();
		dqs.tableName = MessageColumns.TABLE_NAME; 
		// Only the status column is projected, so getInt(0) below reads it.
		dqs.columns = new String[]{MessageColumns.STATUS};
		dqs.selection = MessageColumns.PACKETID + "=" + quote(packetId);		
		Cursor cursor = null;
		try {
			cursor = dataBaseManager.queryData(dqs);
			LogUtil.d(TAG, "count:" + cursor.getCount());
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int sta = cursor.getInt(0);
				// an arrived message is not set back to sent
				if (!(status == MessageColumns.STATUS_SENT && 
					sta == MessageColumns.STATUS_ARRIVED)) {
					ContentValues contentValues = new ContentValues();
					contentValues.put(MessageColumns.STATUS, status);
					int re = dataBaseManager.updateData(
							MessageColumns.TABLE_NAME, contentValues, 
							dqs.selection, null);
					
					if (re < 1) {
						return;
					}
					
				}
			} else {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Updates by row id and also stores the packet id. It skips the arrived-versus-sent check that
	 * the packet-id overload applies.
	 */
	public void updateMessageStatus(long messageId, String packetId, int status) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		String selection = MessageColumns._ID + "=" + messageId;
		ContentValues contentValues = new ContentValues();
		contentValues.put(MessageColumns.STATUS, status);
		contentValues.put(MessageColumns.PACKETID, packetId);
		dataBaseManager.updateData(MessageColumns.TABLE_NAME, contentValues,
				selection, null);
	}
	
	/**
	 * Sets the status by row id unconditionally.
	 */
	public void updateMessageStatus(long messageId, int status) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		String selection = MessageColumns._ID + "=" + messageId;
		ContentValues contentValues = new ContentValues();
		contentValues.put(MessageColumns.STATUS, status);
		dataBaseManager.updateData(MessageColumns.TABLE_NAME, contentValues,
				selection, null);
	}
	
	/**
	 * Builds one joined query for a conversation: every message whose opposite_id equals uid,
	 * together with its mime columns, oldest date first. Because of the INNER JOIN, only messages
	 * with a matching mime row appear. The caller owns the returned cursor and must close it.
	 */
	public Cursor queryMessagList(String uid) {   
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();	
		StringBuilder sb = new StringBuilder("SELECT");
		// Column order here defines the MessageColumns INDEX_* values 0 to 16: message columns at
		// 0 to 10, the five mime columns at 11 to 15, and contact_id at 16. Reordering this list
		// means changing those constants.
		sb.append(" ").append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns._ID).append(", ")
			.append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.PACKETID).append(", ")
			.append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.DATE).append(", ")
			.append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.THREAD_ID).append(", ")
			.append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.OPPOSITE_ID).append(", ")
			.append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.STATUS).append(", ")
			.append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.READ).append(", ")
			.append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.BODY).append(", ")
			.append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.TYPE).append(", ")
			.append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.MIME_TYPE).append(", ")
			.append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.MIME_ID).append(", ")
			.append(MessageMimeColumns.TABLE_NAME).append(".").append(MessageMimeColumns.MIME_URL).append(", ")
			.append(MessageMimeColumns.TABLE_NAME).append(".").append(MessageMimeColumns.MIME_LOCAL_PATH).append(", ")
			.append(MessageMimeColumns.TABLE_NAME).append(".").append(MessageMimeColumns.MIME_PERCENT).append(", ")
			.append(MessageMimeColumns.TABLE_NAME).append(".").append(MessageMimeColumns.MIME_STATUS).append(", ")
			.append(MessageMimeColumns.TABLE_NAME).append(".").append(MessageMimeColumns.MIME_DURATION).append(", ")
			.append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.CONTACT_ID)
			.append(" FROM ").append(MessageColumns.TABLE_NAME)
			.append(" INNER JOIN ")
			.append(MessageMimeColumns.TABLE_NAME).append(" ON ")
			.append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.MIME_ID).append(" = ")
			.append(MessageMimeColumns.TABLE_NAME).append(".").append(MessageMimeColumns._ID)
			.append(" WHERE ")
			.append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.OPPOSITE_ID).append("=?")
			.append(" ORDER BY ").append(MessageColumns.TABLE_NAME).append(".").append(MessageColumns.DATE);
			
		// uid is bound to the ? placeholder rather than concatenated into the SQL.
		String [] selectionArgs = {uid};
		
		return dataBaseManager.queryData(sb.toString(), selectionArgs);
	}
	
	/**
	 * Deletes one message by msg.id. Only when a row was actually removed does it clean up the
	 * mime row and refresh the thread.
	 */
	public void deleteMessage(ChatMessage msg) {
		if (msg == null) {
			return;
		}
		
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		String selection = MessageColumns._ID + "=" + msg.id;
		int re = dataBaseManager.deleteData(MessageColumns.TABLE_NAME,
												selection, null);
		
		if (re >= 1) {
			if (msg.mime != null) {
				selection = MessageColumns.MIME_ID + "=" + msg.mime.id;
				DaoQueryStructure dqs = new DaoQueryStructure();
				dqs.tableName = MessageColumns.TABLE_NAME;
				dqs.columns = MessageColumns.ALL_PROJECTION;
				dqs.selection = selection;
				Cursor cursor = null;
				try {
					cursor = dataBaseManager.queryData(dqs);
					// The mime row is deleted only when no remaining message refers to it, because
					// mime rows are shared by URL or local path. For example, two messages with
					// the same image URL keep the row until both are gone; the shared nomime row
					// follows the same rule.
					if (cursor.getCount() == 0) {
						selection = MessageMimeColumns._ID + "=" + msg.mime.id;
						dataBaseManager.deleteData(MessageMimeColumns.TABLE_NAME, selection, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			
			// The thread is refreshed by opposite id even if the mime cleanup above threw.
			ThreadDao.getInstance().updateThreadWhenDeleteMessage(
					msg.oppositeId);
		}
	}
	/**
	 * Deletes a batch by id in one statement. Only the thread of the first message in the list is
	 * refreshed, so the list is expected to hold a single conversation.
	 */
	public void deleteMessage(List<ChatMessage> messageList) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		StringBuilder sb = new StringBuilder(MessageColumns._ID).append(" IN ( ");
		int count = messageList.size();
		for (int i = 0; i < count; i ++) {
			sb.append(messageList.get(i).id).append(",");
		}
		// Drops the trailing comma: ids 3 and 5 give _id IN ( 3,5, and then _id IN ( 3,5 before
		// the closing bracket is added.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		
		int re = dataBaseManager.deleteData(MessageColumns.TABLE_NAME,
				sb.toString(), null);
		if (re >= 1) {
			ThreadDao.getInstance().updateThreadWhenDeleteMessage(
					messageList.get(0).oppositeId);
		}
	}

	/**
	 * Removes every message exchanged with uid. Unlike the other delete overloads, it does not
	 * update the thread table.
	 */
	public void deleteMessage(String uid) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		String selection = MessageColumns.OPPOSITE_ID + "= " + quote(uid);
		int re = dataBaseManager.deleteData(MessageColumns.TABLE_NAME,
				selection, null);
		if (re < 1) {
		}
	}

	/**
	 * Marks every message with this opposite id as read. The stored values run opposite to a
	 * boolean reading: READED is 0 and UNREAD is 1.
	 */
	public void markThreadReaded(String uid) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		ContentValues contentValues = new ContentValues();
		contentValues.put(MessageColumns.READ, MessageColumns.READED);
		String selection = MessageColumns.OPPOSITE_ID + "= " + quote(uid);
		dataBaseManager.updateData(MessageColumns.TABLE_NAME, contentValues,
				selection, null);
	}

	/**
	 * Counts a contact's unread messages by fetching only their ids and taking the cursor's row
	 * count.
	 */
	public int getUnreadCount(String opposite) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		DaoQueryStructure dqs = new DaoQueryStructure();
		dqs.tableName = MessageColumns.TABLE_NAME;
		dqs.columns = new String[]{MessageColumns._ID};
		dqs.selection = MessageColumns.OPPOSITE_ID + "=" + quote(opposite) + " AND "
				+ MessageColumns.READ + "=" + MessageColumns.UNREAD;
		Cursor cursor = dataBaseManager.queryData(dqs);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Gives the same count keyed by thread id, which is concatenated as a number.
	 */
	public int getUnreadCount(long threadId) {
		DataBaseManager dataBaseManager = DataBaseManager.getInstance();
		DaoQueryStructure dqs = new DaoQueryStructure();
		dqs.tableName = MessageColumns.TABLE_NAME;
		dqs.columns = new String[]{MessageColumns._ID};
		dqs.selection = MessageColumns.THREAD_ID + "=" + threadId + " AND "
				+ MessageColumns.READ + "=" + MessageColumns.UNREAD;
		Cursor cursor = dataBaseManager.queryData(dqs);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	public static final class MessageColumns implements BaseColumns {
		public static final String TABLE_NAME = "message";
		public static final String PACKETID = "packet_id";
		public static final String DATE = "date";
		public static final String THREAD_ID = "thread_id";
		public static final String OPPOSITE_ID = "opposite_id";
		
		public static final String CONTACT_ID= "contact_id"; 
		
		/**
		 * Failure codes are negative (-1 to -3), and the other codes run from 0 to 3;
		 * updateMessageStatus(String, int) compares against SENT and ARRIVED.
		 */
		public static final String STATUS = "status";
		public static final int STATUS_UPLOAD_FAILED = -2;
		public static final int STATUS_SEND_FAILED = -1;
		public static final int STATUS_SENDING = 0;
		public static final int STATUS_SENT = 1;
		public static final int STATUS_ARRIVED = 2;
		public static final int STATUS_DOWNLOADING = 3;
		public static final int STATUS_DOWNLOAD_FAILED = -3;
		
		public static final String TYPE = "type";
		public static final int TYPE_INBOX = 0;
		public static final int TYPE_OUTBOX = 1;
		public static final int TYPE_NOTIFICATION = 2;
		
		public static final String READ = "read";
		public static final int UNREAD = 1;
		public static final int READED = 0;
		
		public static final String BODY = "body";
		
		public static final String MIME_TYPE = "mime_type";
		public static final int MIME_TYPE_TEXT  = 0;
		public static final int MIME_TYPE_IMAGE = 1;
		public static final int MIME_TYPE_AUDIO = 2;
		
		public static final String MIME_ID = "mime_id";
		
		public static final String SQL_CREATE = 
			"CREATE TABLE IF NOT EXISTS " 
				+ TABLE_NAME + " ("
				+ _ID + " INTEGER PRIMARY KEY, "
				+ PACKETID + " TEXT, "
				+ DATE + " LONG, "
				+ THREAD_ID + " INTEGER, "
				+ OPPOSITE_ID + " TEXT, "
				+ CONTACT_ID + " TEXT, "
				+ STATUS + " INTEGER, "
				+ TYPE + " INTEGER, "
				+ READ + " INTEGER, "
				+ MIME_TYPE + " INTEGER, "
				+ MIME_ID + " INTEGER, "
				+ BODY + " TEXT "
			+ ")";
		
		/**
		 * Projection for single-table queries. Its positions match INDEX_ID through INDEX_MIME_ID,
		 * but contact_id sits at 11 here, while INDEX_CONTACT_ID is 16, its position in the joined
		 * query.
		 */
		public static final String[] ALL_PROJECTION= {
			_ID,			//0
			PACKETID,		//1
			DATE,			//2
			THREAD_ID,		//3
			OPPOSITE_ID,	//4
			STATUS,			//5
			READ,			//6
			BODY,			//7
			TYPE,			//8
			MIME_TYPE,		//9
			MIME_ID,		//10
			CONTACT_ID		//11
		};
		
		public static final int INDEX_ID 			= 0;
		public static final int INDEX_PACKETID 		= 1;
		public static final int INDEX_DATE 			= 2;
		public static final int INDEX_THREAD_ID 	= 3;
		public static final int INDEX_OPPOSITE_ID 	= 4;
		public static final int INDEX_STATUS 		= 5;
		public static final int INDEX_READ 			= 6;
		public static final int INDEX_BODY 			= 7;
		public static final int INDEX_TYPE	 		= 8;
		public static final int INDEX_MIME_TYPE 	= 9;
		public static final int INDEX_MIME_ID 		= 10;
		/**
		 * Indexes 11 to 16 apply only to cursors returned by queryMessagList.
		 */
		public static final int INDEX_MIME_URL 		= 11;
		public static final int INDEX_MIME_LOCAL_PATH = 12;
		public static final int INDEX_MIME_PERCENT 	= 13;
		public static final int INDEX_MIME_STATUS 	= 14;
		public static final int INDEX_MIME_DURATION = 15;
		public static final int INDEX_CONTACT_ID	= 16;
	}
	
	public static final class MessageMimeColumns implements BaseColumns {
		public static final String TABLE_NAME = "mime";
		public static final String MIME_URL = "mime_url";
		public static final String MIME_LOCAL_PATH = "mime_local_path";
		public static final String MIME_PARAM = "mime_param";
		public static final String MIME_TYPE = "mime_type";
		public static final String MIME_PERCENT = "mime_percent";
		public static final String MIME_STATUS = "mime_status";	
		public static final String MIME_DURATION = "mime_duration";
		
		public static final String SQL_CREATE = 
			"CREATE TABLE IF NOT EXISTS " 
			+ TABLE_NAME + " ("
			+ _ID + " INTEGER PRIMARY KEY, "
			+ MIME_URL + " TEXT, "
			+ MIME_LOCAL_PATH + " TEXT, "
			+ MIME_PERCENT + " INTEGER, "
			+ MIME_DURATION + " INTEGER, "
			+ MIME_STATUS + " INTEGER "
		+ ")";
		
		/**
		 * Positions match the INDEX_* constants below, and this is the column layout
		 * MessageMime.fromCursor receives from the lookups above.
		 */
		public static final String[] ALL_PROJECTION = {
			_ID,					//0
			MIME_URL,				//1
			MIME_LOCAL_PATH,		//2
			MIME_PERCENT,			//3
			MIME_STATUS,			//4
			MIME_DURATION			//5	
		};
		
		public static final int INDEX_ID = 0;
		public static final int INDEX_MIME_URL = 1;
		public static final int INDEX_MIME_LOCAL_PATH = 2;
		public static final int INDEX_MIME_PERCENT = 3;
		public static final int INDEX_MIME_STATUS = 4;
		public static final int INDEX_MIME_DURATION = 5;
	}
}
