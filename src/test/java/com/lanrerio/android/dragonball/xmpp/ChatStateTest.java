/*
 * Checks the status values that the chat screen's rows move through. A message to an offline peer
 * stays 0 until the peer's receipt brings it to 2. A group message sent after the user is removed
 * gets -1 and the failed mark, then reaches 2 after a resend from the row menu. A picture sent
 * with no network gets -2 and never reaches the peer, and a normal-type message is not listed
 * while the chat message after it is.
 */
package com.lanrerio.android.dragonball.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.ChatActivity;
import com.lanrerio.android.dragonball.service.MultiChatManager;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import host.Host;

/** The states of a sent message: sending, arrived by the receipt, failed by a bounce or an upload. */
public class ChatStateTest extends ChatTestBase {
	/**
	 * Types into the edit box and taps send, the same path a user takes.
	 */
	private static void say(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.text_edit)).setText(text);
		chat.findViewById(R.id.send).performClick();
	}

	/** True once the row of this text (a picture has none) shows the failed mark. */
	private static boolean failed(ChatActivity chat, String text) {
		// Gives false rather than failing while the row is not on screen yet, so waitFor can poll
		// it.
		View row = row(chat, text);
		return row != null && row.findViewById(R.id.icon_failed).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aMessageToAnOfflineUserStaysSendingUntilTheirPhoneAcknowledgesIt() throws Exception {
		String a = signIn("13000000081", "甲");
		Peer b = new Peer("13000000082", "乙");
		Peer c = new Peer("13000000083", "丙");
		// b goes offline first, so the server keeps the message for later.
		b.online(false);
		ChatActivity chat = chatWith(b);
		say(chat, "在吗");
		host.waitFor("stored", () -> rows(chat).size() == 1);
		ChatActivity other = chatWith(c);
		say(other, "你好");
		// c getting a later message shows that sending works, so the first row's 0 afterwards is a
		// waiting state and not a slow send.
		c.await("the later message", m -> "你好".equals(m.getBody()));
		host.back();
		assertEquals(0, rows(chat).get(0).status);

		b.online(true);
		b.await("the stored message", m -> "在吗".equals(m.getBody()));
		// b sends receipts automatically, so the row should reach 2 once b has the message.
		host.waitFor("arrived", () -> rows(chat).get(0).status == 2);
	}

	@Test
	public void aGroupMessageBouncedAfterRemovalFailsAndIsResentFromItsMenuOnceBackIn() throws Exception {
		String a = signIn("13000000084", "甲");
		Peer b = new Peer("13000000085", "乙");
		host.waitFor("online", ChatTestBase::xmppOnline);
		String gid = group(b, "试验群", a);
		ChatActivity chat = groupChat(gid);
		// a is removed from the group on the server while its group chat screen stays open.
		Host.post("delgroupuserInterface", "userid=" + a + "&groupid=" + gid);
		host.waitFor("removed", () -> MultiChatManager.getInstance().getMultiChatInfo(gid) == null);
		say(chat, "还在吗");
		// -1 marks the bounced message; the failed mark on its row follows it.
		host.waitFor("bounced", () -> shows(chat, "还在吗", -1));
		host.waitFor("its failed mark", () -> failed(chat, "还在吗"));

		add(b, gid, a);
		host.waitFor("back in", () -> MultiChatManager.getInstance().getMultiChatInfo(gid) != null);
		// The resend comes from the row's context menu, only after the app knows the group again.
		menu((ListView) chat.findViewById(R.id.msg_list), row(chat, "还在吗"), R.id.menuitem_resend);
		b.await("the resent message", m -> "还在吗".equals(m.getBody()));
		host.waitFor("arrived", () -> shows(chat, "还在吗", 2));
	}

	@Test
	public void aPictureWhoseUploadFailsIsMarkedAndNotSent() throws Exception {
		signIn("13000000086", "甲");
		Peer b = new Peer("13000000087", "乙");
		ChatActivity chat = chatWith(b);
		ConnectivityManager cm = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the picture upload fails; the saved NetworkInfo is put back after
		// the row shows -2.
		shadowOf(cm).setActiveNetworkInfo(null);
		chat.findViewById(R.id.multimedia).performClick();
		chat.findViewById(R.id.camera).performClick();
		host.pump();
		host.waitFor("the failed upload", () -> rows(chat).size() == 1 && rows(chat).get(0).status == -2);
		shadowOf(cm).setActiveNetworkInfo(network);
		// A picture row has no text, so it is found by the empty string.
		host.waitFor("its failed mark", () -> failed(chat, ""));
		// b got nothing, because a picture whose upload failed is not sent.
		assertTrue(b.got.isEmpty());
	}

	@Test
	public void aPlainMessageWithoutAReceiptIsSkippedAndTheNextChatMessageShows() throws Exception {
		String a = signIn("13000000088", "甲");
		Peer b = new Peer("13000000089", "乙");
		ChatActivity chat = chatWith(b);
		b.send(a, Message.Type.normal, "通知");
		b.send(a, Message.Type.chat, "在吗");
		// The normal-type message went first, so a single row holding the chat body shows that it
		// was skipped.
		host.waitFor("the chat message", () -> rows(chat).size() == 1 && "在吗".equals(rows(chat).get(0).body));
	}
}
