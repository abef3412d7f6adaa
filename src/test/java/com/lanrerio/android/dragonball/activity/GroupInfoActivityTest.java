/*
 * Drives the group info screen end to end through the app and the backend. Each test sets up
 * golfers, friendships and a group directly on the backend with the GroupScreens helpers, logs one
 * golfer into the app, and opens the info screen. It then checks both what the screen shows and
 * what the backend stored. The owner edits name, place and avatar, and adds and removes members
 * while another member's XMPP connection collects the join and leave notices. A plain member finds
 * editing closed but can mute, pin and quit. A non-member applies, after which the app is switched
 * to the owner's account to approve the request.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;

import host.Host;

public class GroupInfoActivityTest extends GroupScreens {
	/** The group list, then the info screen of the group with this name, its photo wall showing member. */
	GroupInfoActivity info(String name, String member) {
		// The row's avatar, not the row itself, opens the info screen; tapping the row opens the
		// group's chat instead.
		ListView rows = (ListView) fromContactTab(R.id.group).findViewById(R.id.group_list);
		waitRow(rows, name).findViewById(R.id.avatar).performClick();
		host.pump();
		GroupInfoActivity info = host.top(GroupInfoActivity.class);
		// The photo wall fills after the screen opens, so waiting for a known member keeps later
		// lookups from seeing an empty wall.
		host.waitFor("the photo wall", () -> wall(info).contains(member));
		return info;
	}

	@Test
	public void ownerSeesTheNextEventAndEditsNamePlaceAndAvatar() throws Exception {
		String me = golfer("13100000131", "Me");
		String g = group("g", me, "周末球会", golfer("13100000132", "Ann"));
		// The event is posted before login with a far-off date, so it is the group's next event
		// when the info screen loads it.
		Host.post("newgroupeventInterface", "userid=" + me + "&params=" + enc("{\"ename\":\"月例赛\",\"etype\":\"1\",\"gtid\":\""
				+ g + "\",\"cid\":\"1001\",\"bdate\":\"2030-01-05\",\"btime\":\"08:00\",\"pnum\":\"8\",\"fee\":\"500\"}"));
		logIn("13100000131");
		GroupInfoActivity info = info("周末球会", "Ann");
		// The event field joins name, date with time, and the course name for cid 1001 with CRLF
		// line breaks.
		host.waitFor("the next event", () -> ((TextView) info.findViewById(R.id.event)).getText().toString()
				.equals("月例赛\r\n2030-01-05 08:00\r\n南山湖高尔夫球会"));
		// The name row is enabled for the owner; the member test checks the same row is disabled.
		assertTrue(info.findViewById(R.id.name).isEnabled());

		info.findViewById(R.id.name).performClick();
		host.pump();
		// An empty name is refused with a toast, and the row is clicked again before the valid
		// name is typed.
		edit(info, "");
		toast("请填写完整");
		info.findViewById(R.id.name).performClick();
		host.pump();
		edit(info, "周日球会");
		toast("设置成功");
		// The title shows the name with the member count in brackets: two here, the owner and Ann.
		host.waitFor("the new title", () -> Host.texts(info.findViewById(R.id.title)).contains("周日球会(2)"));
		// Reading the backend's copy proves the rename was sent, not only shown.
		assertEquals("周日球会", detail(g).get("gname").getAsString());

		info.findViewById(R.id.location).performClick();
		host.pump();
		// The map is tapped 100 pixels below its centre, and the address the place screen showed
		// must be the one the backend stored.
		String address = pickPlace(0, 100);
		toast("设置成功");
		assertEquals(address, detail(g).get("gaddr").getAsString());

		info.findViewById(R.id.avatar).performClick();
		host.pump();
		menu(info, 1);
		toast("设置成功");
		// After the menu's second entry, the group's stored picture path sits under the upload
		// folder for group g.
		assertTrue(detail(g).get("picaddr").getAsString().startsWith("upload/g/"));
	}

	@Test
	public void ownerAddsAFriendAndRemovesAMemberInDeleteMode() throws Exception {
		String me = golfer("13100000141", "Me");
		String a = golfer("13100000142", "Ann"), b = golfer("13100000143", "Bob");
		// Both friendships are needed so both golfers can be offered by the contact picker.
		friends(me, a);
		friends(me, b);
		String g = group("g", me, "周末球会", a);
		List<Message> got = new CopyOnWriteArrayList<Message>();
		// Ann's own connection stands in for her phone and gathers every message sent to her.
		phone(a, "13100000142", got);
		logIn("13100000141");
		GroupInfoActivity info = info("周末球会", "Ann");
		info.findViewById(R.id.aa).performClick();
		host.pump();
		ContactSelectActivity picker = host.top(ContactSelectActivity.class);
		waitRow((ListView) picker.findViewById(R.id.contact_list), "Bob");
		// Ann is already a member, so the picker lists Bob but leaves her out.
		assertNull(row((ListView) picker.findViewById(R.id.contact_list), "Ann"));
		pick(picker, "Bob");
		host.waitFor("Bob on the wall", () -> wall(info).contains("Bob"));
		// Exactly one notice reaches Ann for Bob's joining.
		host.waitFor("Ann told", () -> got.size() == 1);
		// Three members now: the owner, Ann and Bob.
		counts(info, g, "周末球会", 3);

		// In delete mode, tapping a member's photo removes that member.
		info.findViewById(R.id.delete).performClick();
		host.pump();
		waitRow(info.findViewById(R.id.photo_wall), "Bob").findViewById(R.id.photo).performClick();
		host.waitFor("Bob off the wall", () -> !wall(info).contains("Bob"));
		host.waitFor("Ann told", () -> got.size() == 2);
		counts(info, g, "周末球会", 2);
		// The notices arrive in order: the join first, then the leave.
		assertTrue(got.get(0).getBody().contains("Bob加入了群组") && got.get(1).getBody().contains("Bob退出了群组"));
	}

	@Test
	public void memberCannotEditButMutesPinsAndQuitsAfterAConfirm() throws Exception {
		String me = golfer("13100000151", "Me");
		// Owen owns the group and the logged-in golfer is only a member.
		String g = group("g", golfer("13100000152", "Owen"), "周末球会", me);
		logIn("13100000151");
		GroupInfoActivity info = info("周末球会", "Owen");
		// The wall starts with the owner's role label, then the owner, then the other members.
		assertEquals(Arrays.asList("群主", "Owen", "Me"), wall(info));
		assertFalse(info.findViewById(R.id.name).isEnabled());
		// A member's screen has no delete control at all, not just a disabled one.
		assertNull(info.findViewById(R.id.delete));

		((CheckBox) info.findViewById(R.id.disturb_check)).performClick();
		((CheckBox) info.findViewById(R.id.top_check)).performClick();
		SharedPreferences sp = SharedPreferencesManager.getInstance().getSharedPreferences();
		// Muting is stored under the group id as key, and pinning stores the group id under
		// "top_opposite_id".
		assertTrue(sp.getBoolean(g, false));
		assertEquals(g, sp.getString("top_opposite_id", ""));

		click("退出群组");
		// Cancelling the confirm dialog leaves the info screen on top, which the next line needs.
		click("取消");
		host.top(GroupInfoActivity.class);
		click("退出群组");
		click("确定");
		host.waitFor("the info screen closed", () -> !(host.top() instanceof GroupInfoActivity));
		host.waitFor("the group dropped", () -> MultiChatManager.getInstance().getMultiChatInfo(g) == null);
		// The backend is left with one member, the owner.
		assertEquals(1, detail(g).get("gnum").getAsInt());
	}

	@Test
	public void nonMemberAsksToJoinAndTheOwnerApprovesFromTheSystemMessageCentre() throws Exception {
		// The location is set before the golfers and the group are registered, so they all stand
		// at the same place; settle clears these properties after the test.
		System.setProperty("location.latitude", "31.23");
		System.setProperty("location.longitude", "121.47");
		String o = golfer("13100000161", "Owen");
		String g = group("g", o, "外滩球会");
		String me = golfer("13100000162", "Me");
		List<Message> got = new CopyOnWriteArrayList<Message>();
		phone(o, "13100000161", got);
		logIn("13100000162");
		// A non-member reaches the group through the Near tab's group list, not through the
		// contact list.
		tap(near("群组"), "外滩球会");
		GroupInfoActivity info = host.top(GroupInfoActivity.class);
		host.waitFor("the members", () -> wall(info).contains("Owen"));
		// The mute and pin settings stay hidden for a non-member.
		assertEquals(View.GONE, info.findViewById(R.id.disturb_setting_container).getVisibility());
		click("加入");
		toast("申请已发送，请等待审核");
		host.waitFor("the request at the owner's phone", () -> !got.isEmpty());
		String request = got.get(0).getBody();
		// The join request reaches the owner as a headline message.
		assertEquals(Message.Type.headline, got.get(0).getType());

		// The owner's app gets the same request: this app is now the owner's.
		host.back();
		// The app is logged out and logged in again as the owner, to play the owner's side of the
		// request.
		UserManager.getInstance().logout();
		host.pump();
		logIn("13100000161");
		// The owner's earlier copy went to a separate connection, so the applicant's connection
		// resends the captured request body to the owner's account.
		XMPPTCPConnection applicant = phone(me, "13100000162", new CopyOnWriteArrayList<Message>());
		Message again = new Message(o + "@203.0.113.1", Message.Type.headline);
		again.setBody(request);
		applicant.sendPacket(again);
		((TabView) host.top().findViewById(R.id.tab)).getChildAt(4).performClick();
		host.pump();
		click("系统消息");
		tap((ListView) host.top().findViewById(R.id.message_list), "Me申请加入群外滩球会");
		click("同意加入");
		// Approval makes the backend count two members: the owner and the applicant.
		host.waitFor("Me in the group", () -> detail(g).get("gnum").getAsInt() == 2);
	}
}
