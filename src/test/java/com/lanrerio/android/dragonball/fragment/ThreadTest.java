/*
 * Checks the message tab's thread list as two peers send chat messages to the signed-in user over
 * XMPP. Each chat gets one row showing its last message and unread count, and the red dot sums the
 * unread counts. Opening a row clears its count, and the long-press menu pins a row to the top or
 * deletes it together with its messages.
 */
package com.lanrerio.android.dragonball.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.ChatActivity;
import com.lanrerio.android.dragonball.activity.MainActivity;
import com.lanrerio.android.dragonball.bean.ChatThread;
import com.lanrerio.android.dragonball.xmpp.ChatTestBase;

import java.util.Arrays;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import host.Host;

public class ThreadTest extends ChatTestBase {
	/**
	 * Reads the ChatThread bean behind a row, not its view, so counts and ids are checked without
	 * depending on rendering.
	 */
	private static ChatThread thread(ListView list, int position) {
		return (ChatThread) list.getItemAtPosition(position);
	}

	@Test
	public void oneRowPerChatWithItsLastMessageAndUnreadCountClearedByOpeningPinnedAndDeleted() throws Exception {
		String a = signIn("13000000051", "甲");
		Peer b = new Peer("13000000052", "乙");
		Peer c = new Peer("13000000053", "丙");
		// Messages are only sent once the XMPP session is online, so none of them is lost.
		host.waitFor("online", ChatTestBase::xmppOnline);
		MainActivity main = tab(2);
		ListView list = (ListView) main.findViewById(R.id.thread_list);
		TextView dot = (TextView) main.findViewById(R.id.red_dot);
		b.send(a, Message.Type.chat, "你好");
		b.send(a, Message.Type.chat, "在吗");
		// Two messages from b make one row with an unread count of 2, not two rows.
		host.waitFor("b's row", () -> list.getCount() == 1 && thread(list, 0).unreadCount == 2);
		c.send(a, Message.Type.chat, "hi");
		// c's message adds a second row, and the red dot shows the total unread, 2 from b plus 1
		// from c.
		host.waitFor("3 unread", () -> list.getCount() == 2 && "3".equals(dot.getText().toString()));
		// The most recent chat comes first, so c is at 0 and b at 1.
		assertEquals(c.id, thread(list, 0).oppositeId);
		assertEquals("在吗", thread(list, 1).snippet);
		// The row view catches up with the bean later, once b's name has been looked up, so it is
		// waited for.
		host.waitFor("b's name", () -> Host.texts(list.getChildAt(1)).containsAll(Arrays.asList("乙", "在吗", "2")));

		// Opening b's chat must show both messages and, after going back, leave only c's 1 unread
		// on the dot.
		list.performItemClick(list.getChildAt(1), 1, 0);
		host.pump();
		ChatActivity chat = host.top(ChatActivity.class);
		host.waitFor("b's messages", () -> rows(chat).size() == 2);
		host.back();
		host.waitFor("1 unread", () -> "1".equals(dot.getText().toString()) && thread(list, 1).unreadCount == 0);

		// Pinning b moves it above c, even though c's message is newer.
		menu(list, list.getChildAt(1), R.id.menuitem_top_thread);
		host.waitFor("b on top", () -> b.id.equals(thread(list, 0).oppositeId));
		// After the pin, row 1 is c's; deleting it leaves one row and hides the dot, since b has
		// no unread messages.
		menu(list, list.getChildAt(1), R.id.menuitem_del);
		host.waitFor("c's row gone", () -> list.getCount() == 1 && !dot.isShown());
		// Reopening c's chat must find an empty history once its cursor has loaded, so the delete
		// also removed the messages.
		ListView messages = (ListView) chatWith(c).findViewById(R.id.msg_list);
		host.waitFor("c's chat loaded", () -> ((CursorAdapter) messages.getAdapter()).getCursor() != null);
		assertEquals(0, messages.getCount());
	}
}
