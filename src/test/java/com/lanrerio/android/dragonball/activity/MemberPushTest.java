/*
 * Checks that changes made on the backend by other members reach an open group or team chat. A
 * test opens the chat from the Contact tab, makes the change with a backend call, then waits for
 * the notice row in the message list and the new count or name in the title. Removing the
 * logged-in golfer drops the group from the app's group cache, and naming a vice-captain adds that
 * member to the team's cached admins.
 */
package com.lanrerio.android.dragonball.activity;


import android.widget.ListView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.service.MultiChatManager;

import java.util.Arrays;

import org.junit.Test;

import host.Host;

/** Members learn of others' changes to their group or team through the backend's pushes. */
public class MemberPushTest extends GroupScreens {
	/** From the group or team list (R.id.group or R.id.team), the chat of the one with this name. */
	ListView chat(int tab, String name) {
		// Groups and teams have separate list views, so the list id follows the header row that
		// was clicked.
		tap((ListView) fromContactTab(tab).findViewById(tab == R.id.group ? R.id.group_list : R.id.team_list), name);
		return (ListView) host.top(ChatActivity.class).findViewById(R.id.msg_list);
	}

	boolean title(String text) {
		// The top activity is fetched on each call, since the chat may be recreated while waiting.
		return Host.texts(host.top().findViewById(R.id.title)).contains(text);
	}

	@Test
	public void joinsLeavesAndARenameShowInTheGroupChatAndBeingRemovedDropsTheGroup() throws Exception {
		String me = golfer("13100000231", "Me");
		String o = golfer("13100000232", "Owen"), b = golfer("13100000233", "Bob");
		String g = group("g", o, "周末球会", me);
		logIn("13100000231");
		ListView msgs = chat(R.id.group, "周末球会");
		// The owner adds Bob on the backend, and the app learns of it only through the push.
		add(o, g, b);
		waitRow(msgs, "Bob加入了群组");
		host.waitFor("the count", () -> title("周末球会(3)"));
		// The count goes back from three to two when Bob is removed.
		Host.post("delgroupuserInterface", "groupid=" + g + "&userid=" + b);
		waitRow(msgs, "Bob退出了群组");
		host.waitFor("the count", () -> title("周末球会(2)"));
		// Posting a group id to the create call renames the existing group instead of making a new
		// one.
		Host.post("newgroup2Interface", "userid=" + o + "&params=" + enc("{\"groupid\":\"" + g
				+ "\",\"gname\":\"周日球会\",\"gintro\":\"周末打球\"}"));
		waitRow(msgs, "名称改为周日球会");
		host.waitFor("the new name", () -> title("周日球会(2)"));

		// Removing the logged-in golfer makes the app drop the group from its cache.
		Host.post("delgroupuserInterface", "groupid=" + g + "&userid=" + me);
		host.waitFor("the group dropped", () -> MultiChatManager.getInstance().getMultiChatInfo(g) == null);
	}

	@Test
	public void aNewViceCaptainShowsInTheTeamChatAndTheTeamsAdmins() throws Exception {
		String me = golfer("13100000241", "Me");
		String o = golfer("13100000242", "Owen"), b = golfer("13100000243", "Bob");
		String t = group("t", o, "飞鹰队", me, b);
		logIn("13100000241");
		ListView msgs = chat(R.id.team, "飞鹰队");
		// The owner names Bob vice-captain.
		Host.post("teamvcaptInterface", "userid=" + o + "&params=" + enc("{\"teamid\":\"" + t + "\",\"userid\":\"" + b + "\"}"));
		waitRow(msgs, "Bob成为副队长");
		host.waitFor("Bob as admin", () -> {
			// null while the service reloads the groups: a reload empties the cache first
			MultiChatInfo info = MultiChatManager.getInstance().getMultiChatInfo(t);
			return info != null && Arrays.asList(info.admins).contains(b);
		});
		// Bob removes himself, so the team is left with the owner and the logged-in golfer.
		Host.post("delteamuserInterface", "userid=" + b + "&params=" + enc("{\"teamid\":\"" + t + "\",\"userid\":\"" + b + "\"}"));
		waitRow(msgs, "Bob离开了球队");
		host.waitFor("the count", () -> title("飞鹰队(2)"));
	}
}
