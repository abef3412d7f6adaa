/*
 * Checks the long-press menu of message rows in a one-to-one chat against live peers: copying to
 * the clipboard, forwarding through the contact picker, deleting one row, and batch deleting or
 * forwarding. The first test copies a row, forwards it to a group, deletes one row and
 * batch-deletes the rest. The second covers the picker's recycled row views: when a row whose box
 * was ticked is reused for another target, tapping that box must tick the new target.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.SimpleContactListAdapter;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.xmpp.ChatTestBase;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import host.Host;

public class ForwardTest extends ChatTestBase {
	@Test
	public void aMessageIsCopiedForwardedToAGroupDeletedAndTheRestDeletedInBatch() throws Exception {
		String a = signIn("13000000061", "甲");
		Peer b = new Peer("13000000062", "乙");
		Peer c = new Peer("13000000063", "丙");
		ChatActivity chat = chatWith(b);
		// Peer c owns the group and so receives the forwarded copy, and the wait makes the group
		// known locally before the picker lists it.
		String gid = group(c, "转发群", a);
		host.waitFor("the group", () -> MultiChatManager.getInstance().getMultiChatInfo(gid) != null);
		b.send(a, Message.Type.chat, "好消息");
		b.send(a, Message.Type.chat, "第二条");
		b.send(a, Message.Type.chat, "第三条");
		ListView list = (ListView) chat.findViewById(R.id.msg_list);
		host.waitFor("three", () -> list.getChildCount() == 3);

		// Copy puts the text of the first row, the earliest message, on the clipboard.
		menu(list, list.getChildAt(0), R.id.menuitem_copy);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("好消息", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		menu(list, list.getChildAt(0), R.id.menuitem_forward);
		ContactSelectActivity picker = host.top(ContactSelectActivity.class);
		ListView targets = (ListView) picker.findViewById(R.id.contact_list);
		// Only the row showing the group's name is ticked, so the forward goes to that group
		// alone.
		for (int i = 0; i < targets.getChildCount(); i++) {
			if (Host.texts(targets.getChildAt(i)).contains("转发群")) {
				targets.getChildAt(i).findViewById(R.id.check).performClick();
			}
		}
		picker.findViewById(R.id.text_btn).performClick();
		host.pump();
		Message got = c.await("the copy", m -> "好消息".equals(m.getBody()));
		// A forward into a group carries a subject made of GROUPCHAT, the group id and the
		// sender's id in lower case, joined by bars.
		assertEquals("GROUPCHAT|" + gid + "|" + a.toLowerCase(), got.getSubject());

		// Deleting the third row leaves two rows; batch mode then ticks both, and delete empties
		// the thread.
		menu(list, list.getChildAt(2), R.id.menuitem_del);
		host.waitFor("two left", () -> list.getChildCount() == 2);
		menu(list, list.getChildAt(0), R.id.menuitem_batch);
		list.getChildAt(0).findViewById(R.id.check).performClick();
		list.getChildAt(1).findViewById(R.id.check).performClick();
		chat.findViewById(R.id.delete).performClick();
		host.waitFor("none left", () -> rows(chat).isEmpty());
		// The input panel showing again means batch mode ended after the delete.
		assertTrue(chat.findViewById(R.id.input_panel).isShown());
	}

	@Test
	public void aBatchForwardTicksTheTargetWhoseRowReusesTheTickedRowsBox() throws Exception {
		String a = signIn("13000000064", "甲");
		Peer b = new Peer("13000000065", "乙");
		ChatActivity chat = chatWith(b);
		String one = group(b, "群一", a), two = group(b, "群二", a);
		MultiChatManager groups = MultiChatManager.getInstance();
		host.waitFor("the groups", () -> groups.getMultiChatInfo(one) != null && groups.getMultiChatInfo(two) != null);
		b.send(a, Message.Type.chat, "一");
		b.send(a, Message.Type.chat, "二");
		ListView list = (ListView) chat.findViewById(R.id.msg_list);
		host.waitFor("two", () -> list.getChildCount() == 2);
		// Batch mode with both rows ticked sends them together through the forward button to the
		// picker.
		menu(list, list.getChildAt(0), R.id.menuitem_batch);
		list.getChildAt(0).findViewById(R.id.check).performClick();
		list.getChildAt(1).findViewById(R.id.check).performClick();
		chat.findViewById(R.id.forward).performClick();
		host.pump();

		ListView targets = (ListView) host.top(ContactSelectActivity.class).findViewById(R.id.contact_list);
		SimpleContactListAdapter adapter = (SimpleContactListAdapter) targets.getAdapter();
		View row = targets.getChildAt(0);
		row.findViewById(R.id.check).performClick();
		// scrolled away, the ticked row's view now shows the second target, which is tapped
		adapter.getView(1, row, targets).findViewById(R.id.check).performClick();
		assertTrue(((CheckBox) row.findViewById(R.id.check)).isChecked());
		// The tapped second target is the first entry of the adapter's selection.
		assertEquals(adapter.getItem(1), adapter.getSelectedContact().get(0));
	}
}
