/*
 * Inserts chat messages straight through the DAOs. It checks that each thread keeps its message
 * and unread counts, and that the unread center reports the total to a listener, both after the
 * inserts and after one thread is marked read.
 */
package com.lanrerio.android.dragonball.database;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.bean.ChatMessage;
import com.lanrerio.android.dragonball.unread.UnreadCenter;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ChatStoreTest extends AppTest {
	private ChatMessage message(String from, String body, int read) {
		ChatMessage msg = new ChatMessage();
		msg.oppositeId = from;
		msg.contactId = from;
		msg.body = body;
		msg.read = read;
		msg.date = System.currentTimeMillis();
		// Both messages from 1002 share one thread, since getOrCreateThread returns the existing
		// thread for a known contact.
		msg.threadId = ThreadDao.getInstance().getOrCreateThread(from);
		return msg;
	}

	@Test
	public void insertedMessagesUpdateTheirThreadAndTheUnreadCount() {
		Map<Integer, Integer> unread = new HashMap<Integer, Integer>();
		// The listener keeps the latest count per type; type 1 carries the chat total.
		UnreadCenter.getInstance().registeUnreadListener(1, (type, count) -> unread.put(type, count));
		MessageDao.getInstance().insertMessage(message("1002", "hello", MessageDao.MessageColumns.UNREAD));
		MessageDao.getInstance().insertMessage(message("1002", "again", MessageDao.MessageColumns.UNREAD));
		MessageDao.getInstance().insertMessage(message("1003", "hi", MessageDao.MessageColumns.UNREAD));
		host.waitFor("3 unread", () -> Integer.valueOf(3).equals(unread.get(1)));

		long thread = ThreadDao.getInstance().getOrCreateThread("1002");
		try (Cursor threads = ThreadDao.getInstance().queryAllThread()) {
			// Three messages from two contacts make two threads.
			assertEquals(2, threads.getCount());
			while (threads.moveToNext()) {
				if (threads.getLong(0) == thread) {
					// Columns 3 and 4 both read 2 for 1002's thread, which holds two unread
					// messages.
					assertEquals(2, threads.getInt(3));
					assertEquals(2, threads.getInt(4));
				}
			}
		}
		ThreadDao.getInstance().markThreadReaded(thread, "1002");
		// Marking 1002's thread read leaves only the message from 1003 unread.
		host.waitFor("1 unread", () -> Integer.valueOf(1).equals(unread.get(1)));
	}
}
