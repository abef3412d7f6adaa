/*
 * Drives the Near screen of the app against the test servers. Each test first registers golfers at
 * chosen coordinates, then signs in with the phone's location set through system properties, and
 * finally reads or taps the Near tab's lists. Helpers drag the list to page it or pull it down,
 * wait for the refresh header to close, and open the filter dialog. The tests check the ordering
 * by distance, paging, refresh, filtering (also across a rotation) and the screens opened from a
 * row.
 */
package com.lanrerio.android.dragonball.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.ChatActivity;
import com.lanrerio.android.dragonball.activity.GroupInfoActivity;
import com.lanrerio.android.dragonball.activity.MainActivity;
import com.lanrerio.android.dragonball.activity.ProfileActivity;
import com.lanrerio.android.dragonball.activity.TeamInfoActivity;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.customview.PullToRefreshListView;
import com.lanrerio.android.dragonball.customview.TabView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

public class NearTest extends AppTest {
	/**
	 * Set by near() and again after a rotation; filter() and the tab lookups click through it, so
	 * it must be current before they run.
	 */
	private MainActivity main;

	/** Signs in with the phone standing at lat/lon; returns the Near tab's player list. */
	private ListView near(String phone, double lat, double lon) throws Exception {
		// The location is handed over as system properties and cleared by home() after each test,
		// so one test's position cannot leak into the next.
		System.setProperty("location.latitude", String.valueOf(lat));
		System.setProperty("location.longitude", String.valueOf(lon));
		// the guide was seen already, so that time can pass on the Near tab
		host.app().getSharedPreferences("golfsp", 0).edit().putInt("guide_version", 1).commit();
		// Only after sign-in is the MainActivity on top with the Near list inflated, so the
		// lookups below must follow it.
		signIn(phone, "me");
		main = host.top(MainActivity.class);
		return (ListView) main.findViewById(R.id.near_list);
	}

	/**
	 * Runs after every test, including failing ones, so the location properties never outlive the
	 * test that set them.
	 */
	@After
	public void home() {
		System.clearProperty("location.latitude");
		System.clearProperty("location.longitude");
	}

	/**
	 * The profile text is spliced right after the userid member inside the JSON object, so it must
	 * be empty or start with a comma, as in the filter test.
	 */
	private static String golfer(String phone, String name, double lat, double lon, String profile) throws Exception {
		String id = Host.golfer(phone, "pw", name, lat, lon);
		Host.post("setPersonalProfile", "personProfie=" + URLEncoder.encode("{\"userid\":\"" + id + "\"" + profile + "}",
				StandardCharsets.UTF_8));
		return id;
	}

	/** The names of the rows, those starting with prefix only. */
	private static List<String> names(ListView list, String prefix) {
		List<String> names = new ArrayList<String>();
		// Rows that are not ContactInfo are skipped; the prefix keeps out players left by other
		// tests near the same spot.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof ContactInfo && ((ContactInfo) item).getName().startsWith(prefix)) {
				names.add(((ContactInfo) item).getName());
			}
		}
		return names;
	}

	private static void idle(long ms) {
		// Runs the main looper's queued work due within ms of fake time, which lets animations and
		// posted callbacks progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger drag on the list, with frames drawn between the moves. */
	private static void drag(View list, float from, float to) {
		// All events share one timestamp; only the y coordinate changes as the drag advances.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
		// Twenty equal steps: from 220 to 10 each move goes up 10.5 pixels, and the 20 ms idle
		// between moves spaces them out as a real drag would be.
		for (int i = 1; i <= 20; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, from + (to - from) * i / 20, 0));
			idle(20);
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, to, 0));
	}

	/** Waits until the list's pull-down header has closed again after an update. */
	private void updated(ListView list, List<String> expected, String prefix) {
		// The header's loading view is VISIBLE while a refresh runs and GONE once it closes.
		View loading = ((PullToRefreshListView) list).getListHeaderView().findViewById(R.id.refresh_loading);
		// Both conditions are required, since the header can close before the new rows arrive, or
		// the rows can match while the header is still shown.
		host.waitFor("the update", () -> {
			idle(100);
			return loading.getVisibility() == View.GONE && names(list, prefix).equals(expected);
		});
	}

	@Test
	public void nearbyPlayersComeNearestFirstPageOnPullUpRefreshOnPullDownAndOpenChatOrProfile() throws Exception {
		// Golfers are made farthest first (np10 at 35.011 down to np0 at 35.001, phones
		// 13400000120 down to 13400000110), so any nearest-first order must come from distance,
		// not creation order.
		for (int i = 10; i >= 0; i--) {
			Host.golfer("134000001" + (10 + i), "pw", "np" + i, 35.001 + 0.001 * i, 139);
		}
		ListView list = near("13400000100", 35, 139);
		// A first page holds 10 players, so np10, the farthest, is left out.
		host.waitFor("nearby players", () -> names(list, "np").size() == 10);
		assertEquals(Arrays.asList("np0", "np1", "np2", "np3", "np4", "np5", "np6", "np7", "np8", "np9"),
				names(list, "np"));
		// The drag is repeated because a single pull-up may end before the list is ready to load
		// more; it stops once the eleventh player appears.
		host.waitFor("page 2", () -> {
			drag(list, 220, 10);
			return names(list, "np").size() == 11;
		});
		assertEquals("np10", names(list, "np").get(10));

		// At 35.0005 the new player stands nearer than np0 and should lead after a refresh.
		Host.golfer("13400000121", "pw", "np-new", 35.0005, 139);
		View loading = ((PullToRefreshListView) list).getListHeaderView().findViewById(R.id.refresh_loading);
		// Dragging down from the top must start the refresh, which shows the loading view; the
		// drag is retried until it does.
		host.waitFor("the pull-down", () -> {
			drag(list, 10, 220);
			return loading.getVisibility() == View.VISIBLE;
		});
		// The refresh loads only the first page again, so np9 and np10 fall off and np-new comes
		// first.
		updated(list, Arrays.asList("np-new", "np0", "np1", "np2", "np3", "np4", "np5", "np6", "np7", "np8"), "np");

		// Position 0 belongs to the list's header; position 1 is np-new's row, as the avatar check
		// below confirms.
		list.performItemClick(null, 1, 0);
		host.pump();
		host.top(ChatActivity.class);
		host.back();
		// Builds the row view from the adapter to tap its avatar, which opens the profile rather
		// than the chat.
		list.getAdapter().getView(1, null, list).findViewById(R.id.avatar).performClick();
		host.pump();
		assertEquals("np-new", ((ContactInfo) host.top(ProfileActivity.class).getIntent()
				.getSerializableExtra("contact_info")).getName());
	}

	@Test
	public void filterNarrowsByTypeSexAgeAndHandicapAndNoFilterShowsAll() throws Exception {
		// Four players differ in sex, age, handicap and coach flag so each filter below matches a
		// known subset; they stand in the southern hemisphere, away from the other tests' players.
		golfer("13400000130", "nfA", -35.001, 149, ",\"sex\":\"M\",\"born\":\"3\",\"balllevel\":\"2\",\"coach\":\"N\"");
		golfer("13400000131", "nfB", -35.002, 149, ",\"sex\":\"F\",\"born\":\"3\",\"balllevel\":\"2\",\"coach\":\"N\"");
		golfer("13400000132", "nfC", -35.003, 149, ",\"sex\":\"M\",\"born\":\"4\",\"balllevel\":\"3\",\"coach\":\"N\"");
		golfer("13400000133", "nfD", -35.004, 149, ",\"sex\":\"M\",\"born\":\"2\",\"balllevel\":\"1\",\"coach\":\"Y\"");
		ListView list = near("13400000134", -35, 149);
		List<String> all = Arrays.asList("nfA", "nfB", "nfC", "nfD");
		host.waitFor("nearby players", () -> names(list, "nf").equals(all));

		// Female only: nfB.
		filter(R.id.female, 0, 0, R.id.ok);
		updated(list, Arrays.asList("nfB"), "nf");
		// Male with the s4 age choice: nfC, the only male with born 4.
		filter(R.id.male, R.id.s4, 0, R.id.ok);
		updated(list, Arrays.asList("nfC"), "nf");
		// The s2 handicap choice matches balllevel 2, nfA and nfB, and shows that the previous
		// filter's male choice has not carried over.
		filter(0, 0, R.id.s2, R.id.ok);
		updated(list, Arrays.asList("nfA", "nfB"), "nf");
		// Coach only: nfD.
		filter(R.id.coach, 0, 0, R.id.ok);
		updated(list, Arrays.asList("nfD"), "nf");
		// Cancel must discard the female choice, so after a second of idle time the list still
		// shows only nfD.
		filter(R.id.female, 0, 0, R.id.cancel);
		idle(1000);
		assertEquals(Arrays.asList("nfD"), names(list, "nf"));
		// The all button drops every filter and the four players come back.
		filter(0, 0, 0, R.id.all);
		updated(list, all, "nf");

		// turned with the filter and its age list open, the screen comes back whole and filters
		main.findViewById(R.id.text_btn).performClick();
		host.pump();
		ShadowDialog.getLatestDialog().findViewById(R.id.age).performClick();
		host.pump();
		host.rotate();
		main = host.top(MainActivity.class);
		ListView turned = (ListView) main.findViewById(R.id.near_list);
		host.waitFor("nearby players", () -> names(turned, "nf").equals(all));
		filter(R.id.female, 0, 0, R.id.ok);
		updated(turned, Arrays.asList("nfB"), "nf");
	}

	/** Opens the filter dialog, taps the choice, an age and a handicap (0: none), then the button. */
	private void filter(int choice, int age, int handicap, int button) {
		main.findViewById(R.id.text_btn).performClick();
		host.pump();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (choice != 0) {
			dialog.findViewById(choice).performClick();
		}
		// Each pair holds the dialog row to open and the option to pick in the dialog it opens; an
		// option of 0 skips that row.
		int[][] singles = { { R.id.age, age }, { R.id.handicap, handicap } };
		for (int[] single : singles) {
			if (single[1] != 0) {
				dialog.findViewById(single[0]).performClick();
				host.pump();
				// The pick opens a further dialog, so the option and its ok are looked up in the
				// latest dialog, not in the filter dialog.
				ShadowDialog.getLatestDialog().findViewById(single[1]).performClick();
				ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
				host.pump();
			}
		}
		// The closing button is looked up in the filter dialog kept from the start, since later
		// dialogs have opened on top of it.
		dialog.findViewById(button).performClick();
		host.pump();
	}

	@Test
	public void nearbyTeamsAndGroupsListAndOpenTheirInfoScreens() throws Exception {
		// A captain makes one team and one group at 60.001, 10.001, just next to where the viewer
		// stands, at 60, 10.
		String owner = Host.golfer("13400000140", "pw", "Cap", 60, 10);
		String form = "userid=" + owner + "&params=";
		Host.post("newteamInterface", form + URLEncoder.encode("{\"teamid\":\"\",\"tname\":\"近队\",\"taddr\":\"A\","
				+ "\"tintro\":\"i\",\"slogan\":\"s\",\"lon\":\"10.001\",\"lat\":\"60.001\"}", StandardCharsets.UTF_8));
		Host.post("newgroup2Interface", form + URLEncoder.encode("{\"groupid\":\"\",\"gname\":\"近群\",\"gaddr\":\"A\","
				+ "\"gintro\":\"i\",\"lon\":\"10.001\",\"lat\":\"60.001\"}", StandardCharsets.UTF_8));
		near("13400000141", 60, 10);
		// The TabView is reached through the Near container's parent; tab 1 shows teams and tab 2
		// shows groups.
		TabView tabs = (TabView) ((View) main.findViewById(R.id.near_fragment_container).getParent()).findViewById(R.id.tab);

		tabs.getChildAt(1).performClick();
		host.pump();
		ListView teams = (ListView) tabs.getFragment(1).getView().findViewById(R.id.near_list);
		host.waitFor("nearby teams", () -> teams.getCount() > 2);
		// Position 1 skips the header and opens the nearest team, whose info screen must carry its
		// name.
		teams.performItemClick(null, 1, 0);
		host.pump();
		assertEquals("近队", ((MultiChatInfo) host.top(TeamInfoActivity.class).getIntent()
				.getSerializableExtra("multichat_info")).gname);
		host.back();

		tabs.getChildAt(2).performClick();
		host.pump();
		ListView groups = (ListView) tabs.getFragment(2).getView().findViewById(R.id.near_list);
		host.waitFor("nearby groups", () -> groups.getCount() > 2);
		groups.performItemClick(null, 1, 0);
		host.pump();
		assertEquals("近群", ((MultiChatInfo) host.top(GroupInfoActivity.class).getIntent()
				.getSerializableExtra("multichat_info")).gname);
	}
}
