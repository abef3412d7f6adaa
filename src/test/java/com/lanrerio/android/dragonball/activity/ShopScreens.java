package com.lanrerio.android.dragonball.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.constant.LocationConstant;
import com.lanrerio.android.dragonball.customview.TabView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** What the course, offer, package and order tests share: the ways in, taps, pickers and waits. */
abstract class ShopScreens extends AppTest {
	/** The guide was seen on an earlier start, so it does not cover the screens a second in. */
	@Before
	public void guideSeen() {
		host.app().getSharedPreferences("golfsp", 0).edit().putInt("guide_version", 1).commit();
	}

	/**
	 * Taps the main screen's tab (the app is launched if nothing shows), then the entry on it, once
	 * the main screen has found the fix's province, which the course lists ask for.
	 */
	Activity open(int tab, int entry) {
		if (host.top() == null) {
			host.launch();
		}
		host.waitFor("the province", () -> LocationConstant.getInstance().getProvinceid() != null);
		MainActivity main = host.top(MainActivity.class);
		((TabView) main.findViewById(R.id.tab)).getChildAt(tab).performClick();
		host.pump();
		return click(main, entry);
	}

	/** Taps the view and returns the screen on top afterwards. */
	Activity click(Activity a, int id) {
		a.findViewById(id).performClick();
		host.pump();
		return host.top();
	}

	/** Taps a list row; position counts the list's header, as the screens' own click handlers do. */
	Activity tapRow(ListView list, int position) {
		list.performItemClick(null, position, position);
		host.pump();
		return host.top();
	}

	static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static String texts(Activity a) {
		return Host.texts(a.getWindow().getDecorView()).toString();
	}

	/** Waits until the request that the last dialog (its progress dialog) stands for has answered. */
	void settle() {
		host.waitFor("the request", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Taps the date view and picks the day in the date picker it opens. */
	void pickDate(Activity a, int id, LocalDate day) {
		click(a, id);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	/** Taps OK in the confirmation dialog on top. */
	void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		host.pump();
	}

	/** A call with userid and params, as the user's own phone (or this app) would send it. */
	static void post(String userid, String endpoint, String params) throws Exception {
		Host.post(endpoint, "userid=" + userid + "&params=" + URLEncoder.encode(params, StandardCharsets.UTF_8));
	}
}
