/*
 * Checks the group list under the Contact tab. A group created on the backend for the logged-in
 * golfer appears under its header, and its row opens the chat while its avatar opens the info
 * screen. Picking two friends from the add menu makes a discussion room listed under its own
 * header, while picking one friend opens a one-to-one chat.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lanrerio.android.dragonball.R;

import java.util.Arrays;

import org.junit.Test;

import host.Host;

public class GroupListActivityTest extends GroupScreens {
	@Test
	public void aGroupThatTakesMeInShowsUnderItsHeaderAndOpensItsChatAndInfo() throws Exception {
		String me = golfer("13100000101", "Me");
		String o = golfer("13100000102", "Owen");
		logIn("13100000101");
		ListView rows = (ListView) fromContactTab(R.id.group).findViewById(R.id.group_list);
		// The group is made after the list is open, so its row has to arrive while the screen
		// shows.
		group("g", o, "周末球会", me);
		// The row shows the header label, the name, the member count and the intro that the group
		// helper always sets.
		assertEquals(Arrays.asList("群组", "周末球会", "2", "周末打球"), Host.texts(waitRow(rows, "周末球会")));

		tap(rows, "周末球会");
		assertTrue(Host.texts(host.top(ChatActivity.class).findViewById(R.id.title)).contains("周末球会(2)"));
		host.back();
		row(rows, "周末球会").findViewById(R.id.avatar).performClick();
		host.pump();
		GroupInfoActivity info = host.top(GroupInfoActivity.class);
		host.waitFor("the members", () -> wall(info).contains("Owen"));
	}

	@Test
	public void twoFriendsPickedMakeARoomUnderItsHeaderAndOnePickedOpensAChatWithHer() throws Exception {
		String me = golfer("13100000111", "Me");
		String a = golfer("13100000112", "Ann"), b = golfer("13100000113", "Bob");
		friends(me, a);
		friends(me, b);
		logIn("13100000111");
		GroupListActivity list = (GroupListActivity) fromContactTab(R.id.group);
		// The title button opens a menu whose second entry leads to the contact picker.
		list.findViewById(R.id.image_btn).performClick();
		host.pump();
		menu(list, 1);
		pick(host.top(ContactSelectActivity.class), "Ann", "Bob");
		host.waitFor("the room's chat", () -> host.top() instanceof ChatActivity);
		// A room with no name of its own is titled by its members' names joined with 、, then the
		// count.
		assertTrue(Host.texts(host.top().findViewById(R.id.title)).contains("Me、Ann、Bob(3)"));
		host.back();
		// Rooms show under the "讨论组" header, apart from the groups.
		assertEquals("讨论组", Host.texts(waitRow((ListView) list.findViewById(R.id.group_list), "Me、Ann、Bob")).get(0));

		list.findViewById(R.id.image_btn).performClick();
		host.pump();
		menu(list, 1);
		pick(host.top(ContactSelectActivity.class), "Ann");
		// One picked friend gives a plain chat titled by her name alone, with no count.
		assertEquals(Arrays.asList("Ann"), Host.texts(host.top(ChatActivity.class).findViewById(R.id.title)));
	}
}
