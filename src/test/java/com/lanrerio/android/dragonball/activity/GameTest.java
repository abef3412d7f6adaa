/*
 * Covers the game screens reached from the discover tab: paging and the three sort orders, also
 * after rotation; creating a game with each form check; joining and quitting; the host cancelling
 * from a system message; and the disabled button on a full, overdue or cancelled game. The helpers
 * game and encode post directly to the server interfaces, as a phone would, to seed data before
 * the screens load. The helper sorted checks a list against a string key, so callers pad numbers
 * to keep string order equal to number order.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.bean.net.GameListResponse.GameItem;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.msgcenter.SysMessage;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class GameTest extends PlayTest {
	/** A game that a golfer hosts, posted as their phone does; returns its id. */
	static String game(String host, String cid, LocalDate day, int players, String fee) throws Exception {
		// Fee type, rule and requirement are each fixed to 1; the id is then read from row 0 of
		// the host's own list of games, taken to be the game just posted.
		JsonObject p = new JsonObject();
		p.addProperty("cid", cid);
		p.addProperty("bdate", day.toString());
		p.addProperty("btime", "08:00");
		p.addProperty("pnum", players);
		p.addProperty("fee", fee);
		p.addProperty("feetype", "1");
		p.addProperty("brule", "1");
		p.addProperty("breq", "1");
		p.addProperty("bintro", "来打球");
		Host.post("saveBallInterface", "userid=" + host + "&params=" + encode(p.toString()));
		return Host.post("ballListInterface", "userid=" + host + "&params="
				+ encode("{\"type\":\"I\",\"ordertype\":\"1\",\"page\":1}")).getAsJsonArray("rows").get(0)
				.getAsJsonObject().get("ballid").getAsString();
	}

	/**
	 * URL-encodes the JSON so it fits in a form-encoded post body, and UTF-8 keeps the Chinese
	 * text intact.
	 */
	static String encode(String v) {
		return URLEncoder.encode(v, StandardCharsets.UTF_8);
	}

	/** Whether the rows of the list are in the order of this key. */
	private boolean sorted(ListView list, Function<GameItem, String> key) {
		List<GameItem> rows = items(list);
		for (int i = 1; i < rows.size(); i++) {
			// Neighbours are compared as strings, so a fee of 99.00 padded to 000099.00 sorts
			// before 100.00 padded to 000100.00, whereas the bare strings would sort the other
			// way.
			if (key.apply(rows.get(i - 1)).compareTo(key.apply(rows.get(i))) > 0) {
				return false;
			}
		}
		// Fewer than ten rows counts as unsorted, so a wait on this cannot pass on a list that has
		// not loaded its first page.
		return rows.size() >= 10;
	}

	@Test
	public void theListSortsByPostedTimeCourseAndPriceAndPages() throws Exception {
		String owner = Host.golfer("13200000201", "pw", "发起人", 22.54, 114.06);
		// Eleven games cycle course ids 1001, 1002 and 1003 with fees 100 to 110, one more than a
		// page of ten, so a second page exists.
		for (int i = 0; i < 11; i++) {
			game(owner, "100" + (1 + i % 3), LocalDate.now().plusDays(2), 4, String.valueOf(100 + i));
		}
		GameListActivity screen = (GameListActivity) discover(R.id.game);
		ListView list = (ListView) screen.findViewById(R.id.game_list);
		rows(list, 10);
		// Newest first is checked by inverting the id: Long.MAX_VALUE minus the id, padded to 19
		// digits, ascends exactly when ids descend, so ids 12 then 11 give a key ending 795 then
		// one ending 796.
		assertTrue(sorted(list, g -> String.format("%019d", Long.MAX_VALUE - Long.parseLong(g.ballid))));
		pushUp(list);
		host.waitFor("the second page", () -> items(list).size() > 10);
		// Every id is distinct after paging, so the second page repeated no row of the first.
		Set<String> ids = new HashSet<String>();
		for (GameItem g : this.<GameItem>items(list)) {
			assertTrue(ids.add(g.ballid));
		}
		click(screen, R.id.price_order);
		host.waitFor("the price order", () -> sorted(list, g -> String.format("%09.2f", Double.parseDouble(g.fee))));
		settle(list);
		click(screen, R.id.course_order);
		host.waitFor("the course order", () -> sorted(list, g -> g.cid));

		// The recreated screen must hold a single fragment in its container and still load and
		// re-sort its rows.
		host.rotate();
		GameListActivity turned = host.top(GameListActivity.class);
		ListView shown = (ListView) turned.findViewById(R.id.game_list);
		assertEquals(1, ((ViewGroup) turned.findViewById(R.id.fragment_container)).getChildCount());
		rows(shown, 10);
		click(turned, R.id.price_order);
		host.waitFor("the turned price order", () -> sorted(shown, g -> String.format("%09.2f", Double.parseDouble(g.fee))));
	}

	@Test
	public void aGameCreatedOnItsScreenIsInTheList() throws Exception {
		String me = me("13200000211");
		GameListActivity screen = (GameListActivity) discover(R.id.game);
		ListView list = (ListView) screen.findViewById(R.id.game_list);
		click(screen, R.id.text_btn);
		CreateGameActivity create = host.top(CreateGameActivity.class);
		// Submitting the blank form keeps the create screen on top.
		click(create, R.id.text_btn);
		assertEquals(create, host.top());
		click(create, R.id.course);
		CourseSearchActivity search = host.top(CourseSearchActivity.class);
		((EditText) search.findViewById(R.id.search)).setText("香山");
		ListView found = (ListView) search.findViewById(R.id.result);
		rows(found, 1);
		tap(found, 0);
		assertEquals("香山高尔夫俱乐部", text(create, R.id.course));
		LocalDate day = LocalDate.now().plusDays(3);
		click(create, R.id.game_date);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The date picker counts months from zero, hence the minus one.
		date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		click(create, R.id.game_time);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		click(create, R.id.three);
		click(create, R.id.price_detail);
		Dialog fees = ShadowDialog.getLatestDialog();
		fees.findViewById(R.id.pay_for_green).performClick();
		fees.findViewById(R.id.pay_for_buggy).performClick();
		fees.findViewById(R.id.ok).performClick();
		assertEquals("果岭/球车", text(create, R.id.price_detail));
		((EditText) create.findViewById(R.id.price)).setText("3百");
		click(create, R.id.text_btn);
		assertEquals(create, host.top());
		((EditText) create.findViewById(R.id.price)).setText("300");
		click(create, R.id.host);
		click(create, R.id.no_gambling);
		click(create, R.id.opposite_sex);
		((EditText) create.findViewById(R.id.description)).setText("周末约球");
		click(create, R.id.text_btn);
		host.waitFor("the new game listed", () -> host.top() == screen && !items(list).isEmpty()
				&& ((GameItem) items(list).get(0)).userid.equals(me));
		assertEquals("成功发起约球", ShadowToast.getTextOfLatestToast());

		tap(list, 0);
		GameInfoActivity info = host.top(GameInfoActivity.class);
		host.waitFor("its detail", () -> text(info, R.id.pay_type).length() > 0);
		// Each choice made on the form must come back on the detail, and its owner is offered a
		// cancel button.
		assertEquals(List.of(day.toString(), "09:30", "300", "果岭/球车", "东道主请客", "不带彩", "异性", "周末约球",
				info.getString(R.string.cancel_game)), List.of(text(info, R.id.game_date), text(info, R.id.game_time),
				text(info, R.id.price), text(info, R.id.price_detail), text(info, R.id.pay_type),
				text(info, R.id.game_type), text(info, R.id.demand), text(info, R.id.description), text(info, R.id.btn)));
	}

	@Test
	public void aPlayerJoinsAGameAndQuitsItAfterAConfirm() throws Exception {
		// A four-player game hosted by another golfer, so the user appears in it as a visitor.
		String ball = game(Host.golfer("13200000221", "pw", "东道主", 22.54, 114.06), "1001", LocalDate.now().plusDays(1), 4,
				"200");
		String me = me("13200000222");
		GameListActivity screen = (GameListActivity) discover(R.id.game);
		ListView list = (ListView) screen.findViewById(R.id.game_list);
		host.waitFor("the game listed", () -> !items(list).isEmpty() && ((GameItem) items(list).get(0)).ballid.equals(ball));
		tap(list, 0);
		GameInfoActivity info = host.top(GameInfoActivity.class);
		GridView players = (GridView) info.findViewById(R.id.photo_wall);
		// Only the host plays at first; after the join the user heads the grid and the button
		// turns to quit.
		host.waitFor("the players", () -> players.getAdapter().getCount() == 1);
		assertEquals(info.getString(R.string.join_game), text(info, R.id.btn));
		click(info, R.id.btn);
		host.waitFor("the join", () -> players.getAdapter().getCount() == 2);
		assertEquals(me, ((MultichatContact) players.getAdapter().getItem(0)).userid);
		assertEquals(info.getString(R.string.quit_game), text(info, R.id.btn));
		click(info, R.id.btn);
		confirm();
		host.waitFor("the quit", () -> players.getAdapter().getCount() == 1);
		assertEquals(info.getString(R.string.join_game), text(info, R.id.btn));
	}

	@Test
	public void theHostFindsAJoinInTheMessageCentreAndCancelsTheGameFromThere() throws Exception {
		String me = me("13200000231");
		String ball = game(me, "1001", LocalDate.now().plusDays(1), 4, "200");
		// A second golfer joins through the server, so the host finds a game message after opening
		// the fifth tab.
		Host.post("joinBallInterface", "userid=" + Host.golfer("13200000232", "pw", "球友", 22.54, 114.06) + "&ballid=" + ball);
		((TabView) host.top().findViewById(R.id.tab)).getChildAt(4).performClick();
		host.pump();
		click(host.top(), R.id.sys_msg);
		SystemMessageCenterActivity centre = host.top(SystemMessageCenterActivity.class);
		ListView messages = (ListView) centre.findViewById(R.id.message_list);
		rows(messages, 1);
		SysMessage push = (SysMessage) messages.getAdapter().getItem(0);
		assertEquals(List.of("球局消息", "球友加入了你的球局"), List.of(push.title, push.content));
		tap(messages, 0);
		GameInfoActivity info = host.top(GameInfoActivity.class);
		host.waitFor("the cancel button", () -> text(info, R.id.btn).equals(info.getString(R.string.cancel_game)));
		click(info, R.id.btn);
		confirm();
		// After the confirm, the cancelled game's detail closes back to the message centre.
		host.waitFor("the cancel", () -> host.top() == centre);
	}

	/**
	 * Opens the detail by its game id, and the canceled extra marks it as called off.
	 */
	private GameInfoActivity opened(String ball, boolean canceled) {
		GameInfoActivity info = open(GameInfoActivity.class, new Intent().putExtra("uid", ball).putExtra("canceled", canceled));
		host.waitFor("the detail", () -> text(info, R.id.course).length() > 0);
		return info;
	}

	@Test
	public void aFullOverdueOrCancelledGameShowsADisabledButton() throws Exception {
		String owner = Host.golfer("13200000241", "pw", "东道主", 22.54, 114.06);
		// A two-player game filled by one join besides the host, one dated yesterday, and an open
		// one marked cancelled only through the extra.
		String full = game(owner, "1001", LocalDate.now().plusDays(1), 2, "100");
		Host.post("joinBallInterface", "userid=" + Host.golfer("13200000242", "pw", "球友", 22.54, 114.06) + "&ballid=" + full);
		String old = game(owner, "1001", LocalDate.now().minusDays(1), 4, "100");
		String open = game(owner, "1001", LocalDate.now().plusDays(1), 4, "100");
		int[] texts = { R.string.event_full, R.string.event_overdue, R.string.event_canceled };
		GameInfoActivity[] screens = { opened(full, false), opened(old, false), opened(open, true) };
		for (int i = 0; i < 3; i++) {
			assertFalse(screens[i].findViewById(R.id.btn).isEnabled());
			assertEquals(screens[i].getString(texts[i]), text(screens[i], R.id.btn));
		}
	}
}
