package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.user.UserManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.After;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import host.Host;

/** What the group, team and room tests share: other golfers' acts, the ways in, dialog taps. */
abstract class GroupScreens extends AppTest {
	private final List<XMPPTCPConnection> phones = new ArrayList<XMPPTCPConnection>();

	/**
	 * The services' work that a test started ends with it, before the next test's app starts; the
	 * other users' phones go offline.
	 */
	@After
	public void settle() {
		host.waitFor("the services' work", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
				t instanceof HandlerThread && t.getName().startsWith("IntentService")
						&& !((ShadowLooper) Shadow.extract(((HandlerThread) t).getLooper())).isIdle()));
		for (XMPPTCPConnection x : phones) {
			try {
				x.disconnect();
			} catch (Exception e) {
				// already offline
			}
		}
		System.clearProperty("location.latitude");
		System.clearProperty("location.longitude");
	}

	/** Another user's app online over XMPP, logged in as the app logs in; what it gets lands in got. */
	XMPPTCPConnection phone(String id, String phone, List<Message> got) throws Exception {
		XMPPTCPConnection x = phoneSession(got);
		x.login(id.toLowerCase(), "pw" + phone, "phone");
		// its presence is in before the answer: the server hands it pushes from then on
		assertTrue(PingManager.getInstanceFor(x).pingMyServer());
		phones.add(x);
		return x;
	}

	/** A golfer registered from their own phone, password "pw" + phone, standing where the test stands. */
	static String golfer(String phone, String name) throws Exception {
		return Host.golfer(phone, "pw" + phone, name, lat(), lon());
	}

	static double lat() {
		return Double.parseDouble(System.getProperty("location.latitude", "22.54"));
	}

	static double lon() {
		return Double.parseDouble(System.getProperty("location.longitude", "114.06"));
	}

	/**
	 * A registered golfer logs in on this app through its login screen (see AppTest.signIn), is online and
	 * has the contacts that the app fetches at login.
	 */
	void logIn(String phone) {
		logInAs(phone);
		host.waitFor("the app online", () -> {
			// as this user: after a log out, the last user's session may still be closing
			XMPPConnection x = session();
			return x != null && x.isAuthenticated()
					&& x.getUser().startsWith(UserManager.getInstance().getUserId().toLowerCase() + "@") && xmppOnline();
		});
		// The contact picker reads the contacts once, when it opens.
		host.waitFor("the contacts", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
				List.of("initContact", "loadContactCache", "updateContactInfo").contains(t.getName())));
	}

	/** Makes a and b friends (each follows the other), as their own phones would. */
	static void friends(String a, String b) throws Exception {
		Host.post("followInterface", "userid=" + a + "&followUserId=" + b + "&type=A");
		Host.post("followInterface", "userid=" + b + "&followUserId=" + a + "&type=A");
	}

	/** A group (or a team when t is "t") that owner makes from their phone, the members added; its id. */
	static String group(String t, String owner, String name, String... members) throws Exception {
		String g = t.equals("t") ? "team" : "group";
		String id = Host.post(t.equals("t") ? "newteamInterface" : "newgroup2Interface", "userid=" + owner + "&params="
				+ enc("{\"" + t + "name\":\"" + name + "\",\"" + t + "addr\":\"南山球场\",\"" + t + "intro\":\"周末打球\","
						+ "\"slogan\":\"一杆进洞\",\"lon\":" + lon() + ",\"lat\":" + lat() + "}")).get(g + "id").getAsString();
		add(owner, id, members);
		return id;
	}

	/** Member by adds users to a group or team, from their phone. */
	static void add(String by, String id, String... users) throws Exception {
		StringBuilder list = new StringBuilder();
		for (String u : users) {
			list.append(list.length() == 0 ? "" : ",").append("{\"userid\":\"" + u + "\"}");
		}
		String g = id.startsWith("t") ? "team" : "group";
		Host.post("add" + g + "userInterface", "userid=" + by + "&params=" + enc("{\"" + g + "id\":\"" + id
				+ "\",\"users\":[" + list + "]}"));
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** The Contact tab, then its header row (R.id.group or R.id.team). */
	Activity fromContactTab(int row) {
		MainActivity main = host.top(MainActivity.class);
		((TabView) main.findViewById(R.id.tab)).getChildAt(3).performClick();
		host.pump();
		main.findViewById(row).performClick();
		host.pump();
		return host.top();
	}

	/** Taps the entry at this position in the dialog (menu) on top of the activity. */
	void menu(Activity activity, int position) {
		ListView list = (ListView) dialog(activity).findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		host.pump();
	}

	/** The view of the dialog fragment on top of the activity. */
	static View dialog(Activity activity) {
		return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("")).getView();
	}

	/** Checks the rows with these names on the contact picker and confirms. */
	void pick(ContactSelectActivity picker, String... names) {
		ListView list = (ListView) picker.findViewById(R.id.contact_list);
		for (String name : names) {
			((CheckBox) waitRow(list, name).findViewById(R.id.check)).performClick();
		}
		picker.findViewById(R.id.text_btn).performClick();
		host.pump();
	}

	/** The group's or team's details as the replacement backend keeps them. */
	static JsonObject detail(String id) {
		try {
			return Host.post(id.startsWith("t") ? "teamdetailInterface" : "groupdetailInterface",
					(id.startsWith("t") ? "teamid=" : "groupid=") + id).getAsJsonObject("detail");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Types text into the edit dialog on top of the screen and confirms. */
	void edit(Activity on, String text) {
		((EditText) dialog(on).findViewById(R.id.edit)).setText(text);
		dialog(on).findViewById(R.id.ok).performClick();
		host.pump();
	}

	void toast(String text) {
		host.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** The names (and role labels) on an info screen's photo wall. */
	/**
	 * Once the app's work has ended, the backend has this many members in the group or team (id), and
	 * the title of its info screen shows the same count.
	 */
	void counts(Activity info, String id, String name, int count) {
		host.waitFor("the app's work", () -> !busy());
		assertEquals(count, detail(id).get(id.startsWith("t") ? "anum" : "gnum").getAsInt());
		assertTrue(Host.texts(info.findViewById(R.id.title)).contains(name + "(" + count + ")"));
	}

	static List<String> wall(Activity info) {
		return Host.texts(info.findViewById(R.id.photo_wall));
	}

	/** Clicks the view on screen (in the dialog, if one shows) that shows exactly this text, or its row. */
	void click(String text) {
		boolean dialog = host.top().getFragmentManager().findFragmentByTag("") instanceof DialogFragment;
		View v = find(dialog ? dialog(host.top()) : host.top().getWindow().getDecorView(),
				x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text));
		if (v == null) {
			throw new AssertionError(text + " not on screen");
		}
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		host.pump();
	}

	/** The list of the Near tab's sub-tab (群组 or 球队). */
	ListView near(String tab) {
		click(tab);
		return (ListView) find(host.top().getWindow().getDecorView(), x -> x.getId() == R.id.near_list);
	}

	/** The first view shown under v that matches. */
	static View find(View v, Predicate<View> match) {
		if (!v.isShown() || match.test(v)) {
			return v.isShown() ? v : null;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the list row that shows this text. */
	void tap(AdapterView<?> list, String text) {
		View row = waitRow(list, text);
		int p = list.getPositionForView(row);
		list.performItemClick(row, p, list.getItemIdAtPosition(p));
		host.pump();
	}

	/** Waits for the list row (or grid cell) that shows this text. */
	View waitRow(ViewGroup list, String text) {
		host.waitFor(text + " in the list", () -> row(list, text) != null);
		return row(list, text);
	}

	static View row(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** On the place screen: taps the map dx, dy pixels off its centre, then confirms; the address shown. */
	String pickPlace(float dx, float dy) {
		GetLocationActivity where = host.top(GetLocationActivity.class);
		View map = where.findViewById(R.id.mv_map);
		MotionEvent up = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
				map.getWidth() / 2f + dx, map.getHeight() / 2f + dy, 0);
		map.dispatchTouchEvent(up);
		host.pump();
		String address = ((TextView) map.findViewById(R.id.tv_map_title)).getText().toString();
		map.findViewById(R.id.iv_map_ok).performClick();
		host.pump();
		return address;
	}
}
