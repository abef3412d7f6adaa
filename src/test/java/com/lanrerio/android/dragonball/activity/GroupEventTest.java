/*
 * Covers the event screens of groups and teams, opened from the info screen of either. The helpers
 * group and event seed data by posting to the server interfaces as a phone would. The helper
 * events opens the event list once the group is known locally. The tests create an event through
 * each form check, join and quit a team event and learn of its cancelling from a system message,
 * check the disabled button on full and overdue events, and check that a join that fills an event
 * can still be undone.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.GroupEventListResponse.GroupEvent;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.msgcenter.SysMessage;
import com.lanrerio.android.dragonball.service.MultiChatManager;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class GroupEventTest extends PlayTest {
	/** A group ("g") or team ("t") that this golfer creates, as their phone does; returns its id. */
	static String group(String owner, String kind) throws Exception {
		// The kind letter prefixes the name and intro keys and picks the id key and endpoint, so
		// "t" sends tname and tintro to newteamInterface with an empty teamid and reads the new
		// teamid from the reply.
		JsonObject p = new JsonObject();
		p.addProperty(kind.equals("t") ? "teamid" : "groupid", "");
		p.addProperty(kind + "name", "周末球友");
		p.addProperty(kind + "intro", "一起打球");
		p.addProperty("slogan", "加油");
		return Host.post(kind.equals("t") ? "newteamInterface" : "newgroup2Interface", "userid=" + owner + "&params="
				+ GameTest.encode(p.toString())).get(kind.equals("t") ? "teamid" : "groupid").getAsString();
	}

	/** An event of a group or team that a member creates, as their phone does; returns its id. */
	static String event(String creator, String gtid, String name, LocalDate day, int members) throws Exception {
		// etype is 2 when the id starts with t and 1 otherwise; the new id is read from row 0 of
		// the group's event list, taken to be the event just posted.
		JsonObject p = new JsonObject();
		p.addProperty("ename", name);
		p.addProperty("etype", gtid.startsWith("t") ? "2" : "1");
		p.addProperty("gtid", gtid);
		p.addProperty("cid", "1001");
		p.addProperty("bdate", day.toString());
		p.addProperty("btime", "08:00");
		p.addProperty("pnum", members);
		p.addProperty("fee", "100");
		p.addProperty("award", "");
		p.addProperty("intro", "活动");
		Host.post("newgroupeventInterface", "userid=" + creator + "&params=" + GameTest.encode(p.toString()));
		return Host.post("groupeventlistInterface", "userid=" + creator + "&params="
				+ GameTest.encode("{\"gtid\":\"" + gtid + "\",\"page\":1}")).getAsJsonArray("rows").get(0).getAsJsonObject()
				.get("geventid").getAsString();
	}

	/** The info screen of a group or team of the user, opened as the group list does, then its events. */
	private GroupEventListActivity events(String gtid, Class<? extends android.app.Activity> info) {
		// The info screen needs the locally known group as its extra, so this waits until the
		// manager holds it.
		host.waitFor("the group synchronised", () -> MultiChatManager.getInstance().getMultiChatInfo(gtid) != null);
		click(open(info, new Intent().putExtra("multichat_info", MultiChatManager.getInstance().getMultiChatInfo(gtid))),
				R.id.event);
		return host.top(GroupEventListActivity.class);
	}

	/**
	 * Submits the form and checks that only the given toast appears, with the create screen still
	 * on top.
	 */
	private void expectToast(CreateGroupEventActivity create, int text) {
		click(create, R.id.text_btn);
		assertEquals(create.getString(text), ShadowToast.getTextOfLatestToast());
		assertEquals(create, host.top());
	}

	private void pickDate(CreateGroupEventActivity create, LocalDate day) {
		click(create, R.id.event_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	@Test
	public void anEventCreatedOnItsScreenAfterItsChecksHeadsTheReloadedList() throws Exception {
		String me = golfer("13200000301"), gid = group(me, "g");
		// Eleven events, one more than a page of ten, so pushing up loads an eleventh row.
		for (int i = 0; i < 11; i++) {
			event(me, gid, "活动" + i, LocalDate.now().plusDays(5), 4);
		}
		me("13200000301", me);
		GroupEventListActivity screen = events(gid, GroupInfoActivity.class);
		assertEquals(screen.getString(R.string.group_event), text(screen, R.id.title_text));
		ListView list = (ListView) screen.findViewById(R.id.event_list);
		rows(list, 10);
		pushUp(list);
		rows(list, 11);

		click(screen, R.id.text_btn);
		CreateGroupEventActivity create = host.top(CreateGroupEventActivity.class);
		// Each missing or bad field raises a toast and keeps the form open; a date of yesterday
		// gets its own tip, while an eleven-digit count or a price that is not a number gets the
		// generic one.
		expectToast(create, R.string.login_input_empty);
		((EditText) create.findViewById(R.id.event_name)).setText("月例赛");
		expectToast(create, R.string.login_input_empty);
		click(create, R.id.course);
		ListView courses = (ListView) host.top(CourseSearchActivity.class).findViewById(R.id.result);
		rows(courses, 5);
		tap(courses, 0);
		assertEquals("南山湖高尔夫球会", text(create, R.id.course));
		pickDate(create, LocalDate.now().minusDays(1));
		expectToast(create, R.string.date_error_tip);
		pickDate(create, LocalDate.now().plusDays(2));
		expectToast(create, R.string.login_input_empty);
		((EditText) create.findViewById(R.id.event_member_count)).setText("99999999999");
		expectToast(create, R.string.login_input_empty);
		((EditText) create.findViewById(R.id.event_member_count)).setText("8");
		((EditText) create.findViewById(R.id.price)).setText("2百");
		expectToast(create, R.string.login_input_empty);
		((EditText) create.findViewById(R.id.price)).setText("200");
		click(create, R.id.price_detail);
		ShadowDialog.getLatestDialog().findViewById(R.id.pay_for_meal).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		expectToast(create, R.string.login_input_empty);
		((EditText) create.findViewById(R.id.description)).setText("每月一次");
		click(create, R.id.text_btn);
		// The reloaded list must be headed by the new event and hold no id twice.
		host.waitFor("the reloaded list", () -> host.top() == screen && ((GroupEvent) items(list).get(0)).ename.equals("月例赛"));
		Set<String> ids = new HashSet<String>();
		for (GroupEvent e : this.<GroupEvent>items(list)) {
			assertEquals(true, ids.add(e.geventid));
		}

		tap(list, 0);
		GroupEventInfoActivity info = host.top(GroupEventInfoActivity.class);
		// The price shows the fee and the chosen detail joined by a slash, and the number reads
		// members over the limit, 1/8 with only the creator.
		host.waitFor("the detail", () -> text(info, R.id.price).equals("200/餐饮"));
		assertEquals(List.of("1/8", info.getString(R.string.cancel_game)),
				List.of(text(info, R.id.number), text(info, R.id.btn)));
	}

	@Test
	public void aMemberJoinsAndQuitsATeamEventAndLearnsWhenItsCreatorCancelsIt() throws Exception {
		String owner = golfer("13200000311"), tid = group(owner, "t"), me = golfer("13200000312");
		// The owner adds the user to the team, so the user sees the event as a member.
		Host.post("addteamuserInterface", "userid=" + owner + "&params="
				+ GameTest.encode("{\"teamid\":\"" + tid + "\",\"users\":[{\"userid\":\"" + me + "\"}]}"));
		String geid = event(owner, tid, "队内赛", LocalDate.now().plusDays(3), 6);
		me("13200000312", me);
		GroupEventListActivity screen = events(tid, TeamInfoActivity.class);
		assertEquals(screen.getString(R.string.team_event), text(screen, R.id.title_text));
		ListView list = (ListView) screen.findViewById(R.id.event_list);
		rows(list, 1);
		tap(list, 0);
		GroupEventInfoActivity info = host.top(GroupEventInfoActivity.class);
		ViewGroup members = (ViewGroup) info.findViewById(R.id.photo_wall);
		host.waitFor("the members", () -> members.getChildCount() == 1);
		assertEquals(info.getString(R.string.join_game), text(info, R.id.btn));
		click(info, R.id.btn);
		host.waitFor("the join", () -> members.getChildCount() == 2 && text(info, R.id.number).equals("2/6"));
		assertEquals(info.getString(R.string.quit_event), text(info, R.id.btn));
		click(info, R.id.btn);
		confirm();
		host.waitFor("the quit", () -> members.getChildCount() == 1);
		assertEquals(info.getString(R.string.join_game), text(info, R.id.btn));
		click(info, R.id.btn);
		host.waitFor("the join", () -> members.getChildCount() == 2);

		// The owner cancels through the server while the user is in; three backs close the detail,
		// the event list and the team info.
		Host.post("cancelgroupeventInterface", "userid=" + owner + "&geventid=" + geid);
		host.back();
		host.back();
		host.back();
		((TabView) host.top().findViewById(R.id.tab)).getChildAt(4).performClick();
		host.pump();
		click(host.top(), R.id.sys_msg);
		ListView messages = (ListView) host.top().findViewById(R.id.message_list);
		host.waitFor("the push", () -> messages.getAdapter().getCount() > 0
				&& ((SysMessage) messages.getAdapter().getItem(0)).content.equals("队内赛已取消"));
		tap(messages, 0);
		GroupEventInfoActivity cancelled = host.top(GroupEventInfoActivity.class);
		host.waitFor("the detail", () -> text(cancelled, R.id.number).length() > 0);
		assertFalse(cancelled.findViewById(R.id.btn).isEnabled());
		assertEquals(info.getString(R.string.event_canceled), text(cancelled, R.id.btn));
	}

	@Test
	public void aFullOrOverdueGroupEventShowsADisabledButton() throws Exception {
		String owner = golfer("13200000321"), gid = group(owner, "g");
		// A limit of one is filled by the creator alone, while the second event is dated
		// yesterday.
		String full = event(owner, gid, "满员", LocalDate.now().plusDays(3), 1);
		String old = event(owner, gid, "过期", LocalDate.now().minusDays(1), 6);
		launch();
		int[] texts = { R.string.event_full, R.string.event_overdue };
		String[] ids = { full, old };
		for (int i = 0; i < 2; i++) {
			GroupEventInfoActivity info = open(GroupEventInfoActivity.class, new Intent().putExtra("uid", ids[i]));
			host.waitFor("the detail", () -> text(info, R.id.number).length() > 0);
			assertFalse(info.findViewById(R.id.btn).isEnabled());
			assertEquals(info.getString(texts[i]), text(info, R.id.btn));
		}
	}

	@Test
	public void aMemberWhoseJoinFillsTheEventCanStillQuitIt() throws Exception {
		String owner = golfer("13200000313"), tid = group(owner, "t"), me = golfer("13200000314");
		Host.post("addteamuserInterface", "userid=" + owner + "&params="
				+ GameTest.encode("{\"teamid\":\"" + tid + "\",\"users\":[{\"userid\":\"" + me + "\"}]}"));
		event(owner, tid, "双人赛", LocalDate.now().plusDays(3), 2);
		me("13200000314", me);
		ListView list = (ListView) events(tid, TeamInfoActivity.class).findViewById(R.id.event_list);
		rows(list, 1);
		tap(list, 0);
		GroupEventInfoActivity info = host.top(GroupEventInfoActivity.class);
		host.waitFor("the detail", () -> text(info, R.id.number).equals("1/2"));
		click(info, R.id.btn);
		// Joining brings the count to the limit of two, yet the button must stay enabled and offer
		// to quit.
		host.waitFor("the join", () -> text(info, R.id.number).equals("2/2"));
		assertEquals(info.getString(R.string.quit_event), text(info, R.id.btn));
		assertTrue(info.findViewById(R.id.btn).isEnabled());
	}
}
