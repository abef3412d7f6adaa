/*
 * Runs group chats against live peers. The first test sends a message that mentions a member
 * picked after typing @, and checks that every other member receives it with the group subject and
 * that the chat shows display names in place of ids. The second checks that a muted group raises
 * no notification for plain messages but does raise one, and counts it unread, when a message
 * mentions the user. The third checks that a chat opened by group id alone still brings up the
 * picker.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ChatThread;
import com.lanrerio.android.dragonball.xmpp.ChatTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import host.Host;

public class GroupChatTest extends ChatTestBase {
	@Test
	public void aGroupMessageWithAMentionReachesEveryOtherMemberAndTheirsShowWithTheirName() throws Exception {
		String a = signIn("13000000041", "甲");
		Peer b = new Peer("13000000042", "乙");
		Peer c = new Peer("13000000043", "丙");
		host.waitFor("online", ChatTestBase::xmppOnline);
		// Peer b creates the group with the user and peer c as the other members.
		String gid = group(b, "周末球友", a, c.id);
		// A group event posted for this group makes the chat show a banner with the event's name.
		Host.post("newgroupeventInterface", "userid=" + b.id + "&params=" + URLEncoder.encode("{\"gtid\":\"" + gid
				+ "\",\"ename\":\"月例赛\",\"etype\":1,\"cid\":\"\",\"bdate\":\"" + LocalDate.now().plusDays(3)
				+ "\",\"btime\":\"08:00\",\"pnum\":20}", StandardCharsets.UTF_8));
		ChatActivity chat = groupChat(gid);
		View banner = chat.findViewById(R.id.banner);
		host.waitFor("the banner", () -> banner.getVisibility() == View.VISIBLE);
		assertEquals("月例赛", ((TextView) banner.findViewById(R.id.name)).getText().toString());

		EditText edit = (EditText) chat.findViewById(R.id.text_edit);
		// Typing @ opens the member picker, and picking 乙 inserts a mention that is sent with b's
		// id in brackets but shown with the name.
		edit.getText().append("@");
		host.pump();
		ContactSelectActivity picker = host.top(ContactSelectActivity.class);
		ListView members = (ListView) picker.findViewById(R.id.contact_list);
		// All three members are listed, the sender included.
		assertEquals(3, members.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			if (Host.texts(members.getChildAt(i)).contains("乙")) {
				members.performItemClick(members.getChildAt(i), i, i);
			}
		}
		host.pump();
		edit.getText().append(" 好球");
		chat.findViewById(R.id.send).performClick();
		// Both other members must get the same body and the group subject built from the group id
		// and the lowercased sender.
		for (Peer p : new Peer[] {b, c}) {
			Message got = p.await("the copy", m -> m.getBody() != null && m.getBody().endsWith("好球"));
			assertEquals("@[" + b.id + "] 好球", got.getBody());
			assertEquals("GROUPCHAT|" + gid + "|" + a.toLowerCase(), got.getSubject());
		}
		host.waitFor("arrived", () -> shows(chat, "@[乙] 好球", 2));

		// An incoming mention of the user's id shows with the user's name, and its row names 乙 as
		// the sender.
		b.send(gid, Message.Type.groupchat, "@[" + a + "] 收到");
		host.waitFor("the reply", () -> row(chat, "@[甲] 收到") != null);
		assertEquals("乙", ((TextView) row(chat, "@[甲] 收到").findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void aMutedGroupIsNeitherNotifiedNorCountedUnlessAMessageMentionsMe() throws Exception {
		String a = signIn("13000000044", "甲");
		Peer b = new Peer("13000000045", "乙");
		host.waitFor("online", ChatTestBase::xmppOnline);
		String gid = group(b, "静音群", a);
		ChatActivity chat = groupChat(gid);
		// The image button opens the group's info, where the disturb box mutes the group before
		// the thread list is opened.
		chat.findViewById(R.id.image_btn).performClick();
		host.pump();
		host.top(GroupInfoActivity.class).findViewById(R.id.disturb_check).performClick();
		host.back();
		host.back();
		MainActivity main = tab(2);
		ListView list = (ListView) main.findViewById(R.id.thread_list);
		TextView dot = (TextView) main.findViewById(R.id.red_dot);
		NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);

		b.send(gid, Message.Type.groupchat, "大家好");
		host.waitFor("the row", () -> list.getCount() == 1
				&& "大家好".equals(((ChatThread) list.getItemAtPosition(0)).snippet));
		long thread = ((ChatThread) list.getItemAtPosition(0)).id;
		// Notification ids are the thread id plus 1000; a plain message in the muted group posts
		// none and marks the row as silenced.
		assertNull(shadowOf(nm).getNotification((int) thread + 1000));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.silence).getVisibility());

		// A mention overrides the mute: the thread counts one unread, a notification is posted,
		// and the row text gains the mention prefix.
		b.send(gid, Message.Type.groupchat, "@[" + a + "] 你来吗");
		host.waitFor("the mention", () -> ((ChatThread) list.getItemAtPosition(0)).snippet.endsWith("你来吗"));
		assertEquals(1, ((ChatThread) list.getItemAtPosition(0)).unreadCount);
		assertNotNull(shadowOf(nm).getNotification((int) thread + 1000));
		host.waitFor("its row", () -> "1".equals(dot.getText().toString())
				&& Host.texts(list.getChildAt(0)).contains(main.getString(R.string.at_pre) + "@[甲] 你来吗"));
	}

	@Test
	public void aGroupChatOpenedByItsIdAloneOpensTheMemberPickerOnAMention() throws Exception {
		String a = signIn("13000000046", "甲");
		Peer b = new Peer("13000000047", "乙");
		String gid = group(b, "新群", a);
		// Only the group id is given as the uid extra, with no other chat data.
		host.top().startActivity(new Intent(host.top(), ChatActivity.class).putExtra("uid", gid));
		host.pump();
		ChatActivity chat = host.top(ChatActivity.class);
		((EditText) chat.findViewById(R.id.text_edit)).getText().append("@");
		host.pump();
		assertNotNull(host.top(ContactSelectActivity.class));
	}
}
