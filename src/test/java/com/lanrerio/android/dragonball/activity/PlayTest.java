package com.lanrerio.android.dragonball.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.customview.RefreshableListView;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.user.UserManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** Helpers of the events, games and group events tests. */
public abstract class PlayTest extends AppTest {
	/** A golfer registered from their own phone (password "pw" + phone); returns the user id. */
	protected static String golfer(String phone) throws Exception {
		return Host.golfer(phone, "pw" + phone, "g" + phone, 22.54, 114.06);
	}

	/** Logs this golfer in on the login screen on top, then waits until their pushes can arrive. */
	protected void logIn(String phone) throws Exception {
		logInOnScreen(phone);
		host.waitFor("the XMPP login", AppTest::xmppOnline);
	}

	/** Launches the app, as a user who has seen the guide, unless it shows. */
	protected void launch() {
		if (host.top() == null) {
			host.app().getSharedPreferences("golfsp", 0).edit().putInt("guide_version", 1).commit();
			host.launch();
		}
	}

	/** Opens a tile of the discovery tab of the main screen (launched if nothing shows). */
	protected Activity discover(int tile) {
		launch();
		((TabView) host.top(MainActivity.class).findViewById(R.id.tab)).getChildAt(1).performClick();
		host.pump();
		click(host.top(), tile);
		return host.top();
	}

	/** Logs the golfer of this phone in on this app (launched first); registers them unless id is given. */
	protected String me(String phone, String... id) throws Exception {
		launch();
		String me = id.length > 0 ? id[0] : golfer(phone);
		UserManager.getInstance().startLogIn(null);
		logIn(phone);
		return me;
	}

	/** Opens a screen from the one on top, as the app's own callers do. */
	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		launch();
		host.top().startActivity(intent.setClass(host.top(), type));
		host.pump();
		return host.top(type);
	}

	/** Waits until the list shows this many rows (its refresh header not counted). */
	protected void rows(ListView list, int n) {
		host.waitFor(n + " rows", () -> list.getAdapter().getCount() - list.getHeaderViewsCount()
				- list.getFooterViewsCount() == n);
	}

	/** The rows of a list of the app (its refresh header not counted). */
	@SuppressWarnings("unchecked")
	protected <T> List<T> items(ListView list) {
		List<T> out = new ArrayList<T>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			out.add((T) list.getAdapter().getItem(i));
		}
		return out;
	}

	protected void tap(ListView list, int row) {
		list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
		host.pump();
	}

	/** Pushes the list up at its end, to load the next page. */
	protected void pushUp(ListView list) throws Exception {
		Field task = RefreshableListView.class.getDeclaredField("mOnPullUpUpdateTask");
		task.setAccessible(true);
		((RefreshableListView.OnPushUpUpdateTask) task.get(list)).onUpdateStart();
		host.pump();
	}

	/** Waits, as a user does, until the list's refresh has ended (its header closes with an animation). */
	protected void settle(ListView list) throws Exception {
		Field state = RefreshableListView.class.getDeclaredField("mState");
		state.setAccessible(true);
		host.waitFor("the refresh to end", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				return state.getInt(list) == 0;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Taps the OK of the confirm dialog on screen. */
	protected void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.ok).performClick();
		host.pump();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		host.pump();
	}
}
