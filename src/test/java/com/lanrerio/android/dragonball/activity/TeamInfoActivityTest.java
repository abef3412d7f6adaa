/*
 * Covers teams through their info screen under each role. A new team is created with a photo,
 * texts and a place. The captain edits the slogan and names a vice-captain, and a vice-captain
 * removes a member. A plain member introduces a friend and quits, and a non-member finds a team on
 * the near tab and asks to join. Teams are set up on the host with group("t", ...), and messages
 * reaching the captain are gathered by phone into a list that the tests poll. After each action
 * the tests check both the screen and the host's detail record.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.service.MultiChatManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

import host.Host;

public class TeamInfoActivityTest extends GroupScreens {
	/** The team list, then the info screen of the team with this name, its photo wall showing member. */
	TeamInfoActivity info(String name, String member) {
		ListView rows = (ListView) fromContactTab(R.id.team).findViewById(R.id.team_list);
		waitRow(rows, name).findViewById(R.id.avatar).performClick();
		host.pump();
		TeamInfoActivity info = host.top(TeamInfoActivity.class);
		// Waiting for a named member on the wall means the members have loaded before the caller
		// acts.
		host.waitFor("the photo wall", () -> wall(info).contains(member));
		return info;
	}

	@Test
	public void teamWithAvatarAndPlaceOpensItsChatAndIsListed() throws Exception {
		golfer("13100000181", "Me");
		logIn("13100000181");
		TeamListActivity list = (TeamListActivity) fromContactTab(R.id.team);
		list.findViewById(R.id.image_btn).performClick();
		host.pump();
		CreateTeamActivity create = host.top(CreateTeamActivity.class);
		create.findViewById(R.id.avatar).performClick();
		host.pump();
		// Picks entry 1 of the menu that the avatar tap opened.
		menu(create, 1);
		((EditText) create.findViewById(R.id.team_name_edit)).setText("飞鹰队");
		((EditText) create.findViewById(R.id.introduce_edit)).setText("每周六打球");
		((EditText) create.findViewById(R.id.slogan_edit)).setText("一杆进洞");
		create.findViewById(R.id.location).performClick();
		host.pump();
		// Chooses a place in the place picker; the taddr asserted at the end records this choice
		// as N22.54000 E114.05900.
		pickPlace(-100, 0);
		create.findViewById(R.id.text_btn).performClick();
		host.waitFor("the team's chat", () -> host.top() instanceof ChatActivity);
		// A new team opens its chat straight away, titled with its name and a member count of 1.
		assertTrue(Host.texts(host.top().findViewById(R.id.title)).contains("飞鹰队(1)"));
		host.back();
		assertEquals(Arrays.asList("飞鹰队", "队长", "1"),
				Host.texts(waitRow((ListView) list.findViewById(R.id.team_list), "飞鹰队")));
		String t = MultiChatManager.getInstance().getTeamList().get(0).groupid;
		// The photo upload ends after the team exists, so the test waits for picaddr to take its
		// upload path.
		host.waitFor("the avatar", () -> detail(t).get("picaddr").getAsString().startsWith("upload/t/"));
		assertEquals("N22.54000 E114.05900", detail(t).get("taddr").getAsString());
	}

	@Test
	public void captainEditsTheSloganAndNamesAViceCaptainWhoComesSecond() throws Exception {
		String me = golfer("13100000191", "Me");
		String a = golfer("13100000192", "Ann"), b = golfer("13100000193", "Bob");
		String t = group("t", me, "飞鹰队", a, b);
		logIn("13100000191");
		TeamInfoActivity info = info("飞鹰队", "Bob");
		// The btn view stays hidden for the captain.
		assertEquals(View.GONE, info.findViewById(R.id.btn).getVisibility());
		info.findViewById(R.id.slogan).performClick();
		host.pump();
		edit(info, "稳中求胜");
		toast("设置成功");
		assertEquals("稳中求胜", detail(t).get("slogan").getAsString());

		info.findViewById(R.id.vcaptain_setting).performClick();
		host.pump();
		pick(host.top(ContactSelectActivity.class), "Bob");
		host.waitFor("Bob as vice-captain", () -> "Bob".equals(((TextView) info.findViewById(R.id.vcaptain_setting)).getText().toString()));
		assertEquals(b, detail(t).get("vcapt").getAsString());
		// The wall is ordered by role: the captain label and name, the vice-captain label and
		// name, then the rest.
		host.waitFor("the wall sorted", () -> wall(info).equals(Arrays.asList("队长", "Me", "副队长", "Bob", "Ann")));
	}

	@Test
	public void viceCaptainRemovesAMemberButNamesNoViceCaptain() throws Exception {
		String me = golfer("13100000201", "Me");
		String o = golfer("13100000202", "Owen"), b = golfer("13100000203", "Bob");
		String t = group("t", o, "飞鹰队", me, b);
		// Owen, the captain, makes me vice-captain on the host before login, so the screen opens
		// in that role.
		Host.post("teamvcaptInterface", "userid=" + o + "&params=" + enc("{\"teamid\":\"" + t + "\",\"userid\":\"" + me + "\"}"));
		logIn("13100000201");
		TeamInfoActivity info = info("飞鹰队", "Bob");
		// A vice-captain cannot name another vice-captain, so that row is gone, but can still
		// rename the team.
		assertEquals(View.GONE, info.findViewById(R.id.vcaptain_setting_container).getVisibility());
		assertTrue(info.findViewById(R.id.name).isEnabled());
		// Puts the wall in delete mode, where tapping a member's photo removes the member.
		info.findViewById(R.id.delete).performClick();
		host.pump();
		waitRow(info.findViewById(R.id.photo_wall), "Bob").findViewById(R.id.photo).performClick();
		host.waitFor("Bob off the wall", () -> !wall(info).contains("Bob"));
		// With Bob gone, Owen and Me make two.
		counts(info, t, "飞鹰队", 2);
		host.back();
		assertTrue(Host.texts(waitRow((ListView) host.top().findViewById(R.id.team_list), "飞鹰队")).contains("2"));
	}

	@Test
	public void memberIntroducesAFriendToTheCaptainAndQuits() throws Exception {
		String me = golfer("13100000211", "Me");
		String o = golfer("13100000212", "Owen"), a = golfer("13100000213", "Ann");
		friends(me, a);
		String t = group("t", o, "飞鹰队", me);
		List<Message> got = new CopyOnWriteArrayList<Message>();
		// got is a CopyOnWriteArrayList so it can be filled while the test polls it.
		phone(o, "13100000212", got);
		logIn("13100000211");
		TeamInfoActivity info = info("飞鹰队", "Owen");
		assertFalse(info.findViewById(R.id.name).isEnabled());
		// A plain member cannot rename and gets no delete view at all.
		assertNull(info.findViewById(R.id.delete));
		info.findViewById(R.id.aa).performClick();
		host.pump();
		pick(host.top(ContactSelectActivity.class), "Ann");
		toast("申请已发送，请等待审核");
		host.waitFor("the introduction at the captain's phone", () -> !got.isEmpty());
		assertTrue(got.get(0).getBody().contains("Me邀请Ann加入球队飞鹰队"));
		// anum stays 2 (Owen and Me), because Ann joins only once the captain approves.
		assertEquals(2, detail(t).get("anum").getAsInt());

		click("退出球队");
		click("确定");
		host.waitFor("the team dropped", () -> info.isDestroyed() && MultiChatManager.getInstance().getMultiChatInfo(t) == null);
		// Quitting leaves the captain alone, so anum drops to 1.
		assertEquals(1, detail(t).get("anum").getAsInt());
	}

	@Test
	public void nonMemberFromTheNearTabAsksTheCaptainToJoin() throws Exception {
		// The location is set before any screen starts, so the near tab searches around this fix.
		System.setProperty("location.latitude", "31.24");
		System.setProperty("location.longitude", "121.48");
		String o = golfer("13100000221", "Owen");
		group("t", o, "外滩队");
		golfer("13100000222", "Me");
		List<Message> got = new CopyOnWriteArrayList<Message>();
		phone(o, "13100000221", got);
		logIn("13100000222");
		tap(near("球队"), "外滩队");
		TeamInfoActivity info = host.top(TeamInfoActivity.class);
		host.waitFor("the members", () -> wall(info).contains("Owen"));
		// A non-member gets no top-thread option.
		assertEquals(View.GONE, info.findViewById(R.id.top_thread_container).getVisibility());
		click("加入");
		toast("申请已发送，请等待审核");
		host.waitFor("the request at the captain's phone", () -> !got.isEmpty());
		// The request reaches the captain as a push whose body carries btype 16.
		assertTrue(got.get(0).getBody().contains("\"btype\":16"));
	}
}
