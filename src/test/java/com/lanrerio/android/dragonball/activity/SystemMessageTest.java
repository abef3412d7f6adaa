/*
 * Checks the system message center. A group notice and a join request arrive as pushes, and the
 * badge on the fifth tab counts them. The list shows the newest first. Opening a row marks it read
 * and leads to the group chat or the requester's profile. Deleting a row through its context menu
 * removes it and hides the badge.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.msgcenter.SysMessage;
import com.lanrerio.android.dragonball.xmpp.ChatTestBase;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

public class SystemMessageTest extends ChatTestBase {
	/**
	 * Rows are read as their adapter items so the SysMessage fields can be compared directly.
	 */
	private static SysMessage item(ListView list, int position) {
		return (SysMessage) list.getItemAtPosition(position);
	}

	@Test
	public void pushesAreListedNewestFirstCountedOpenWhatTheyPointAtAndDelete() throws Exception {
		String a = signIn("13000000071", "甲");
		Peer b = new Peer("13000000072", "乙");
		Peer c = new Peer("13000000073", "丙");
		host.waitFor("online", ChatTestBase::xmppOnline);
		MainActivity main = tab(4);
		TextView badge = (TextView) main.findViewById(R.id.unread);
		String gid = group(b, "球友会", a);
		// Waiting for the badge to read 1 fixes the order of the two pushes, and so the list order
		// checked below.
		host.waitFor("the first", () -> "1".equals(badge.getText().toString()));
		// A headline message with btype 12, carrying c's id and the group id, is the join request
		// that the list shows first.
		c.send(a, Message.Type.headline, "{\"btype\":12,\"level\":1,\"title\":\"入群申请\",\"content\":\"丙申请加入\","
				+ "\"otype\":\"\",\"params\":{\"userid\":\"" + c.id + "\",\"gtid\":\"" + gid + "\"}}");
		host.waitFor("2 unread", () -> "2".equals(badge.getText().toString()));

		main.findViewById(R.id.sys_msg).performClick();
		host.pump();
		ListView list = (ListView) host.top(SystemMessageCenterActivity.class).findViewById(R.id.message_list);
		host.waitFor("two rows", () -> list.getChildCount() == 2);
		// Newest first: the join request, sent second, is at position 0 and the group notice is at
		// position 1.
		assertEquals(12, item(list, 0).btype);
		assertEquals("甲加入了群组", item(list, 1).content);
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.icon_unread).getVisibility());

		list.performItemClick(list.getChildAt(1), 1, 1);
		host.pump();
		assertEquals(gid, ((MultiChatInfo) host.top(ChatActivity.class).getIntent().getSerializableExtra("multichat_info"))
				.groupid);
		host.back();
		// Bit 0 of status is the unread flag. After coming back from the chat it must be clear and
		// the badge must drop to 1.
		host.waitFor("read", () -> (item(list, 1).status & 1) == 0 && "1".equals(badge.getText().toString()));
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.icon_unread).getVisibility());

		list.performItemClick(list.getChildAt(0), 0, 0);
		host.pump();
		// The join request opens the requester's profile with its approve button visible.
		assertEquals(View.VISIBLE, host.top(ProfileActivity.class).findViewById(R.id.approve).getVisibility());
		host.back();
		menu(list, list.getChildAt(0), R.id.menuitem_del);
		// Deleting the remaining unread message leaves one row and hides the badge.
		host.waitFor("one row", () -> list.getCount() == 1 && !badge.isShown());
	}
}
