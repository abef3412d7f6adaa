/*
 * Checks the My Events screen, which lists games, events and group and team events that the user
 * took part in, each on its own tab. The setup creates a game, joins event 3002, and creates one
 * team event and eleven group events, so the group tab needs a second page. Cancelling a group
 * event from its info screen returns to the list and reloads it from the first page without the
 * cancelled event. After a rotation, the screen holds a single fragment and still shows the game.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;
import android.widget.ListView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.EventListResponse.EventItem;
import com.lanrerio.android.dragonball.bean.net.GameListResponse.GameItem;
import com.lanrerio.android.dragonball.bean.net.GroupEventListResponse.GroupEvent;
import com.lanrerio.android.dragonball.customview.TabView;

import java.time.LocalDate;

import org.junit.Test;

import host.Host;

public class MyEventListTest extends PlayTest {
	/**
	 * The group and team tabs both use R.id.event_list, so the list is looked up in that tab's own
	 * fragment and not in the activity.
	 */
	private ListView tab(TabView tabs, int index, int list) {
		tabs.getChildAt(index).performClick();
		host.pump();
		return (ListView) tabs.getFragment(index).getView().findViewById(list);
	}

	@Test
	public void eachTabListsWhatTheUserTookPartInAndACancelReloadsTheFirstPage() throws Exception {
		String me = golfer("13200000401"), gid = GroupEventTest.group(me, "g"), tid = GroupEventTest.group(me, "t");
		// Eleven group events are one more than the first page holds, so pushing up has to load
		// the eleventh.
		for (int i = 0; i < 11; i++) {
			GroupEventTest.event(me, gid, "群活动" + i, LocalDate.now().plusDays(4), 6);
		}
		GroupEventTest.event(me, tid, "队活动", LocalDate.now().plusDays(4), 6);
		String ball = GameTest.game(me, "1004", LocalDate.now().plusDays(2), 4, "150");
		Host.post("joineventInterface", "userid=" + me + "&params="
				+ GameTest.encode("{\"eventid\":\"3002\",\"pnum\":1,\"uname\":\"我\",\"tel\":\"13200000401\"}"));
		me("13200000401", me);
		((TabView) host.top().findViewById(R.id.tab)).getChildAt(4).performClick();
		host.pump();
		click(host.top(), R.id.my_event);
		MyEventListActivity screen = host.top(MyEventListActivity.class);
		TabView tabs = (TabView) screen.findViewById(R.id.tab);
		ListView games = (ListView) screen.findViewById(R.id.game_list);
		rows(games, 1);
		assertEquals(ball, ((GameItem) items(games).get(0)).ballid);
		ListView tries = tab(tabs, 1, R.id.try_event_list);
		rows(tries, 1);
		assertEquals("3002", ((EventItem) items(tries).get(0)).eventid);
		ListView teams = tab(tabs, 3, R.id.event_list);
		rows(teams, 1);
		assertEquals("队活动", ((GroupEvent) items(teams).get(0)).ename);

		ListView groups = tab(tabs, 2, R.id.event_list);
		// The first page holds ten events.
		rows(groups, 10);
		pushUp(groups);
		rows(groups, 11);
		// The first event is remembered before it is cancelled, so the reloaded list can be
		// checked for it.
		String cancelled = ((GroupEvent) items(groups).get(0)).geventid;
		tap(groups, 0);
		GroupEventInfoActivity info = host.top(GroupEventInfoActivity.class);
		host.waitFor("the cancel button", () -> text(info, R.id.btn).equals(info.getString(R.string.cancel_game)));
		click(info, R.id.btn);
		confirm();
		// After the cancel, the ten remaining events fill the first page again.
		host.waitFor("the reloaded first page", () -> host.top() == screen && items(groups).size() == 10);
		for (Object e : items(groups)) {
			assertFalse(((GroupEvent) e).geventid.equals(cancelled));
		}

		host.rotate();
		MyEventListActivity turned = host.top(MyEventListActivity.class);
		// After the rotation, the recreated screen holds one fragment, not a second one stacked on
		// the first.
		assertEquals(1, ((ViewGroup) turned.findViewById(R.id.fragment_container)).getChildCount());
		rows((ListView) turned.findViewById(R.id.game_list), 1);
	}
}
