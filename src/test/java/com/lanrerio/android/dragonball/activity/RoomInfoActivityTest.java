/*
 * Drives one member through a discussion room's info screen, end to end. Another user creates the
 * room through the host's newgroupInterface call. The member then logs in, opens the room from the
 * contact tab's group list, renames it, adds a third person, turns on do-not-disturb and leaves.
 * Each step is checked against the room's detail from the host, and the steps must run in this
 * order because each member count builds on the one before.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;

import java.util.List;

import org.junit.Test;

import host.Host;

public class RoomInfoActivityTest extends GroupScreens {
	@Test
	public void memberRenamesAddsAFriendMutesAndQuits() throws Exception {
		String me = golfer("13100000171", "Me");
		String a = golfer("13100000172", "Ann"), b = golfer("13100000173", "Bob");
		friends(me, a);
		friends(me, b);
		// Ann creates the room with Me as the one invited user, so the row title joins both names.
		// The returned group id keys every later check.
		String r = Host.post("newgroupInterface", "userid=" + a + "&params=" + enc("{\"users\":[{\"userid\":\"" + me
				+ "\"}]}")).get("groupid").getAsString();
		logIn("13100000171");
		ListView rows = (ListView) fromContactTab(R.id.group).findViewById(R.id.group_list);
		// The wait passes only once the row exists and its avatar is shown, since the next steps
		// tap that avatar.
		host.waitFor("the room's members", () -> row(rows, "Ann、Me") != null
				&& row(rows, "Ann、Me").findViewById(R.id.complex_avatar).isShown());
		assertEquals("讨论组", Host.texts(row(rows, "Ann、Me")).get(0));
		row(rows, "Ann、Me").findViewById(R.id.complex_avatar).performClick();
		host.pump();
		RoomInfoActivity info = host.top(RoomInfoActivity.class);
		host.waitFor("the members", () -> wall(info).containsAll(List.of("Ann", "Me")));

		info.findViewById(R.id.room_name).performClick();
		host.pump();
		edit(info, "周末约球");
		toast("设置成功");
		assertEquals("周末约球", detail(r).get("gname").getAsString());

		info.findViewById(R.id.aa).performClick();
		host.pump();
		pick(host.top(ContactSelectActivity.class), "Bob");
		host.waitFor("Bob on the wall", () -> wall(info).contains("Bob"));
		// Ann, Me and Bob make three members, the count the host must now report.
		assertEquals(3, detail(r).get("gnum").getAsInt());

		((CheckBox) info.findViewById(R.id.disturb_check)).performClick();
		// The do-not-disturb switch is stored in shared preferences under the room id itself, and
		// reads false when absent.
		assertTrue(SharedPreferencesManager.getInstance().getSharedPreferences().getBoolean(r, false));

		click("退出讨论组");
		click("确定");
		host.waitFor("the room dropped", () -> info.isDestroyed() && MultiChatManager.getInstance().getMultiChatInfo(r) == null);
		// Leaving takes the count from three back to two.
		assertEquals(2, detail(r).get("gnum").getAsInt());
	}
}
