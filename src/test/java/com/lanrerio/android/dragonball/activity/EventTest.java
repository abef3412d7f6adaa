/*
 * Exercises the event screens reached from the discover tab. The first test filters the list by
 * type and opens the detail screen that each type leads to. The second joins an event as a guest
 * who must log in midway, then views the members and quits. The last checks the disabled entry
 * button on full, overdue and cancelled events. The helpers find a row by event type and apply a
 * type through the dialog that the title button opens.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.EventListResponse.EventItem;
import com.lanrerio.android.dragonball.bean.net.User;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class EventTest extends PlayTest {
	/**
	 * Returns the first position whose etype matches and fails the test when none does, so later
	 * taps never fall back to a wrong row.
	 */
	private int row(ListView list, String etype) {
		List<EventItem> items = items(list);
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).etype.equals(etype)) {
				return i;
			}
		}
		throw new AssertionError("no event of type " + etype);
	}

	/**
	 * Opens the filter dialog from the title button, clicks the given position in its list, then
	 * pumps the host so work queued by the click runs.
	 */
	private void filter(EventListActivity screen, int item) {
		click(screen, R.id.text_btn);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, item, 0);
		host.pump();
	}

	@Test
	public void theListFiltersByTypeAndEachTypeOpensItsScreenWithItsDetail() {
		EventListActivity screen = (EventListActivity) discover(R.id.event);
		ListView list = (ListView) screen.findViewById(R.id.event_list);
		rows(list, 3);
		// Position 2 narrows the three rows to the single trial event, and the title button then
		// shows that type's label.
		filter(screen, 2);
		rows(list, 1);
		assertEquals("体验", text(screen, R.id.text_btn));
		tap(list, 0);
		EventTryInfoActivity trial = host.top(EventTryInfoActivity.class);
		host.waitFor("the try detail", () -> text(trial, R.id.course).equals("松岗湖畔高尔夫球场"));
		assertEquals("1/1", text(trial, R.id.pic_num));
		host.back();

		// Position 0 brings all three rows back, and rows are then found by etype rather than by a
		// fixed order.
		filter(screen, 0);
		rows(list, 3);
		tap(list, row(list, "3"));
		EventMatchInfoActivity match = host.top(EventMatchInfoActivity.class);
		host.waitFor("the match detail", () -> text(match, R.id.vendor).equals("南山湖球会官方"));
		assertEquals("07:30签到，08:00同时开球", text(match, R.id.scheduling));
		assertTrue(text(match, R.id.price).contains("200"));
		host.back();
		tap(list, row(list, "5"));
		EventTravelInfoActivity travel = host.top(EventTravelInfoActivity.class);
		host.waitFor("the travel detail", () -> text(travel, R.id.scheduling).equals("每天一场18洞"));
		assertEquals("海边球场", text(travel, R.id.pic_intro));
	}

	@Test
	public void aGuestJoinsAfterLoggingInThenSeesHimselfAmongTheMembersAndQuits() throws Exception {
		String other = golfer("13200000102");
		// Another golfer joins first through the server, so the member grid later holds someone
		// besides the user, and the loop below must find both.
		Host.post("joineventInterface", "userid=" + other + "&params="
				+ GameTest.encode("{\"eventid\":\"3001\",\"pnum\":1,\"uname\":\"李四\",\"tel\":\"1\"}"));
		EventListActivity screen = (EventListActivity) discover(R.id.event);
		ListView list = (ListView) screen.findViewById(R.id.event_list);
		rows(list, 3);
		tap(list, row(list, "3"));
		EventMatchInfoActivity info = host.top(EventMatchInfoActivity.class);
		host.waitFor("the detail", () -> text(info, R.id.vendor).length() > 0);
		// Entry is tapped while no one is logged in, and the order screen is on top only after the
		// login, with the phone number prefilled from that account.
		click(info, R.id.entry);
		String me = golfer("13200000101");
		logIn("13200000101");
		EventOrderActivity order = host.top(EventOrderActivity.class);
		assertEquals("13200000101", text(order, R.id.phone));
		click(order, R.id.reserve_confirm);
		// The first confirm carries no player name and only raises the no-player toast; the second
		// one closes both the order and the detail and returns to the list.
		assertEquals(order.getString(R.string.no_player_tip), ShadowToast.getTextOfLatestToast());
		((EditText) order.findViewById(R.id.player_name)).setText("张三");
		click(order, R.id.reserve_confirm);
		host.waitFor("the order and the event closed", () -> host.top() == screen);

		tap(list, row(list, "3"));
		EventMatchInfoActivity again = host.top(EventMatchInfoActivity.class);
		// The quit label shows that the reopened detail now counts the user as a member.
		host.waitFor("the quit button", () -> text(again, R.id.entry).equals(again.getString(R.string.quit_event)));
		click(again, R.id.p_num);
		EventMemberActivity members = host.top(EventMemberActivity.class);
		GridView grid = (GridView) members.findViewById(R.id.member_grid);
		assertEquals(members.getString(R.string.event_member, grid.getAdapter().getCount()), text(members, R.id.title_text));
		// Only the two known members are clicked: the user's own cell opens the settings profile,
		// while the other golfer's opens the public one, and any other cells are skipped.
		int seen = 0;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			String id = ((User) grid.getAdapter().getItem(i)).userid;
			if (id.equals(me) || id.equals(other)) {
				grid.performItemClick(null, i, 0);
				host.pump();
				assertEquals(id.equals(me) ? ProfileSettingActivity.class : ProfileActivity.class, host.top().getClass());
				host.back();
				seen++;
			}
		}
		assertEquals(2, seen);
		host.back();

		click(again, R.id.entry);
		// Quitting asks for a confirm, after which the detail closes back to the list with a
		// success toast.
		confirm();
		host.waitFor("the quit", () -> host.top() == screen);
		assertEquals(again.getString(R.string.operation_success), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens the trial detail directly with a prepared item whose limit is fixed at 12, so an anum
	 * of 12 fills it, while the canceled extra marks it as called off.
	 */
	private EventTryInfoActivity opened(EventItem item, boolean canceled) {
		item.eventid = "3002";
		item.pnum = 12;
		EventTryInfoActivity info = open(EventTryInfoActivity.class,
				new Intent().putExtra("event_item", item).putExtra("canceled", canceled));
		host.waitFor("the detail", () -> text(info, R.id.vendor).length() > 0);
		return info;
	}

	@Test
	public void aFullOverdueOrCancelledEventShowsADisabledButton() {
		// The three cases line up with the expected labels: attendance equal to the limit, a date
		// of yesterday, and the canceled extra.
		EventItem full = new EventItem();
		full.anum = 12;
		EventItem overdue = new EventItem();
		overdue.edate = LocalDate.now().minusDays(1).toString();
		int[] texts = { R.string.event_full, R.string.event_overdue, R.string.event_canceled };
		EventTryInfoActivity[] screens = { opened(full, false), opened(overdue, false), opened(new EventItem(), true) };
		for (int i = 0; i < 3; i++) {
			assertFalse(screens[i].findViewById(R.id.entry).isEnabled());
			assertEquals(screens[i].getString(texts[i]), text(screens[i], R.id.entry));
		}
	}
}
