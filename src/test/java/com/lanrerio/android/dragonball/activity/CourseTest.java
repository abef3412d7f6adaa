/*
 * Exercises course booking, search, course details, the course map and daily offers through
 * ShopScreens' helpers, against the courses the test server provides. Most tests reach a course's
 * booking screen through courses() or nanshan(), then work through dialogs and screens and compare
 * the texts shown with the server's data. The booking test also takes a guest through login
 * partway through and reads the saved order back from the server.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.Location;
import com.lanrerio.android.dragonball.user.LogInActivity;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class CourseTest extends ShopScreens {
	/** The course list, from the discovery tab, once its courses (near the fix: Guangdong's) show. */
	private ListView courses() {
		// Discovery is tab index 1; its reserve entry opens the course list, and the wait holds
		// until exactly three rows show.
		ListView list = (ListView) open(1, R.id.reserve).findViewById(R.id.course_list);
		host.waitFor("the courses", () -> rows(list) == 3);
		return list;
	}

	/** The booking screen of the second nearest course (南山湖, 1001), its vendors loaded. */
	private ReserveCourseActivity nanshan() {
		ReserveCourseActivity course = (ReserveCourseActivity) tapRow(courses(), 2);
		// Waiting for both vendor rows keeps later steps from reading a list that is still
		// loading.
		host.waitFor("the vendors", () -> rows((ListView) course.findViewById(R.id.vendor_list)) == 2);
		return course;
	}

	@Test
	public void guestBooksATeeTimeLoggingInOnTheWay() throws Exception {
		// The golfer exists on the server but is not logged in on the app, so the booking has to
		// pass through the login screen.
		String me = Host.golfer("13300000001", "pw13300000001", "Wang", 22.54, 114.06);
		ReserveCourseActivity course = nanshan();
		LocalDate day = LocalDate.now().plusDays(3);
		// The day chosen is three days ahead; its month and day must later appear on screen in the
		// %02d月%02d日 form.
		pickDate(course, R.id.date, day);
		settle();
		click(course, R.id.time);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(10, 20);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView vendors = (ListView) course.findViewById(R.id.vendor_list);
		// The time picked is 10:20, yet the vendors are awaited at 10:30, the time the list is
		// expected to show.
		host.waitFor("the vendors at 10:30", () -> Host.texts(vendors).contains("10:30"));
		assertTrue(texts(course), texts(course).contains(String.format("%02d月%02d日", day.getMonthValue(),
				day.getDayOfMonth())));
		// Each vendor row's texts are flattened in layout order; the first row, ¥680 and paid on
		// arrival, is the one booked below.
		assertEquals(Arrays.asList("球场官方", "官方", "果岭/球车/球童/", "10:30", "到场支付", "¥680", "预订", "球友之家代订",
				"果岭/球车/", "10:30", "在线支付", "¥620", "预订"), Host.texts(vendors));

		vendors.getChildAt(0).findViewById(R.id.reserve).performClick();
		host.pump();
		LogInActivity login = host.top(LogInActivity.class);
		((EditText) login.findViewById(R.id.edit_phone)).setText("13300000001");
		((EditText) login.findViewById(R.id.edit_password)).setText("pw13300000001");
		login.findViewById(R.id.btn_login).performClick();
		// After a successful login the app goes straight on to the order form, not back to the
		// course screen.
		host.waitFor("the order form", () -> host.top() instanceof ReserveOrderActivity);
		ReserveOrderActivity order = (ReserveOrderActivity) host.top();
		click(order, R.id.reserve_confirm);
		// Confirming with no players only shows a toast and keeps the form open.
		assertEquals(order.getString(R.string.no_player_tip), ShadowToast.getTextOfLatestToast());

		AddPlayerActivity players = (AddPlayerActivity) click(order, R.id.player_name);
		for (String name : new String[] { "Li", "Zhao", "Qian" }) {
			((EditText) players.findViewById(R.id.name_edit)).setText(name);
			click(players, R.id.confirm);
		}
		ListView names = (ListView) players.findViewById(R.id.player_list);
		// Tapping the first name opens the rename dialog before the rotation.
		tapRow(names, 0);
		// turned while renaming: the names entered and the rename dialog come back
		host.rotate();
		// Rotation recreates the activity, so the screen and its list are looked up again, and the
		// rename dialog is fetched through ShadowDialog.
		players = host.top(AddPlayerActivity.class);
		names = (ListView) players.findViewById(R.id.player_list);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.modify)).setText("Sun");
		rename.findViewById(R.id.ok).performClick();
		host.pump();
		// After the rename, row 0 holds the new name; deleting row 1 removes the second name
		// entered, leaving two in order.
		names.getChildAt(1).findViewById(R.id.delete).performClick();
		host.pump();
		assertEquals(Arrays.asList("Sun", "Qian"), Host.texts(names));
		click(players, R.id.text_btn);
		assertEquals("Sun，Qian", ((TextView) order.findViewById(R.id.player_name)).getText().toString());
		// Two players at ¥680 each give 1360, shown with one decimal place.
		assertEquals("¥1360.0", ((TextView) order.findViewById(R.id.total_price)).getText().toString());
		((EditText) order.findViewById(R.id.contact_name)).setText("Wang");
		click(order, R.id.reserve_confirm);
		host.waitFor("the order", () -> order.isDestroyed());
		assertEquals(order.getString(R.string.reserve_order_success), ShadowToast.getTextOfLatestToast());

		// The newest order is read back as the first row of page 1, queried with an empty ostate.
		JsonObject o = Host.post("myOrderInterface", "userid=" + me + "&params={\"ostate\":\"\",\"page\":1}")
				.getAsJsonArray("rows").get(0).getAsJsonObject();
		assertEquals(Arrays.asList("0", "5", "1001", "v11", day.toString(), "10:30", "2", "Sun，Qian", "13300000001",
				"680.0"), fields(o, "otype", "ostate", "cid", "vid", "tdate", "ttime", "pnum", "unames", "linktel", "tprice"));
	}

	/**
	 * Reads each key as a string in the order given; for a missing key Gson's get returns null and
	 * the call throws.
	 */
	private static List<String> fields(JsonObject o, String... keys) {
		List<String> out = new ArrayList<String>();
		for (String k : keys) {
			out.add(o.get(k).getAsString());
		}
		return out;
	}

	@Test
	public void searchListsBestMatchesFirstAndOpensTheBooking() {
		// The search screen opens from the course list's own activity, and its result list shows
		// all five courses before any text is typed.
		CourseSearchActivity search = (CourseSearchActivity) click((Activity) courses().getContext(), R.id.search);
		ListView result = (ListView) search.findViewById(R.id.result);
		host.waitFor("every course", () -> rows(result) == 5);
		((EditText) search.findViewById(R.id.search)).setText("山");
		// Typing 山 narrows the list to the three names containing it, in the order asserted next.
		host.waitFor("the matches", () -> rows(result) == 3);
		assertEquals(Arrays.asList("南山湖高尔夫球会", "香山高尔夫俱乐部", "梧桐山乡村高尔夫俱乐部"), Host.texts(result));
		// Tapping row 1 opens the booking for the second match, and the search screen must be
		// finished by then.
		ReserveCourseActivity course = (ReserveCourseActivity) tapRow(result, 1);
		ListView vendors = (ListView) course.findViewById(R.id.vendor_list);
		host.waitFor("the vendors", () -> rows(vendors) == 1);
		assertTrue(texts(course), texts(course).startsWith("[香山高尔夫俱乐部,"));
		assertTrue(search.isDestroyed());
	}

	@Test
	public void searchHandsTheCourseBackToTheCreateGameScreen() throws Exception {
		signIn("13300000002", "Qin");
		CreateGameActivity create = (CreateGameActivity) click(open(1, R.id.game), R.id.text_btn);
		CourseSearchActivity search = (CourseSearchActivity) click(create, R.id.course);
		ListView result = (ListView) search.findViewById(R.id.result);
		((EditText) search.findViewById(R.id.search)).setText("滴水");
		host.waitFor("the match", () -> rows(result) == 1);
		// When opened from the create screen, tapping a result finishes the search and returns to
		// that same activity, filling its course field instead of opening a booking.
		assertEquals(create, tapRow(result, 0));
		assertEquals("滴水湖高尔夫俱乐部", ((TextView) create.findViewById(R.id.course)).getText().toString());
	}

	@Test
	public void courseInformationShowsTheCoursePicturesOpenAndItsPhoneDials() {
		CourseInformationActivity info = (CourseInformationActivity) click(nanshan(), R.id.detail);
		settle();
		assertEquals("城市中的湖景球场，交通便利。", ((TextView) info.findViewById(R.id.course_summary)).getText().toString());
		assertEquals("7100码", ((TextView) info.findViewById(R.id.fairway_length)).getText().toString());
		AdapterView<?> pictures = (AdapterView<?>) info.findViewById(R.id.image_pager);
		assertEquals(2, pictures.getChildCount());
		for (int i = 0; i < 2; i++) {
			View cell = pictures.getChildAt(i);
			// Each picture cell must be laid out: wider than half the pager's height once its
			// right padding is removed, with a non-zero height, and ending inside the pager's
			// right edge.
			assertTrue(cell.getWidth() - cell.getPaddingRight() > pictures.getHeight() / 2 && cell.getHeight() > 0
					&& cell.getRight() <= pictures.getWidth());
		}
		View second = pictures.getChildAt(1);
		// A real down and up touch pair rather than performItemClick, so the adapter view's own
		// tap handling opens the viewer.
		PictureViewActivity viewer = (PictureViewActivity) tapOn(pictures, second);
		List<PictureViewActivity.PicViewData> shown = viewer.getIntent().getParcelableArrayListExtra("pic_view_data");
		assertEquals("http://203.0.113.10/golf/pic/fairway.png", shown.get(1).url);
		// The viewer receives the whole picture list plus the tapped position, 1 for the second
		// cell.
		assertEquals(1, viewer.getIntent().getIntExtra("pic_view_data_pos", -1));
		host.back();
		click(info, R.id.image_btn);
		// The dial intent leaves the app, so it is checked as the last one recorded in
		// host.outside.
		Intent dial = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0755-26001001", dial.getDataString());
	}

	/** A finger's tap on the middle of the child. */
	private Activity tapOn(AdapterView<?> list, View child) {
		touch(list, MotionEvent.ACTION_DOWN, child);
		touch(list, MotionEvent.ACTION_UP, child);
		host.pump();
		return host.top();
	}

	@Test
	public void whereTheCourseIsShowsItOnTheMap() {
		MapActivity map = (MapActivity) click(nanshan(), R.id.location);
		Location at = map.getIntent().getParcelableExtra("location");
		// The map's location must equal the course's coordinates to within 1e-9.
		assertEquals(22.53, at.getLatitude(), 1e-9);
		assertEquals(113.93, at.getLongitude(), 1e-9);
		android.view.ViewGroup view = (android.view.ViewGroup) map.findViewById(R.id.bmapView);
		assertEquals(1, view.getChildCount());
		assertEquals(0f, view.getChildAt(0).getTranslationX(), 0.01f);
	}

	@Test
	public void offersByDayFromTodayInTheChosenProvinceOpenTheBookingAtTheirTime() {
		DiscountListActivity offers = (DiscountListActivity) open(1, R.id.on_sale);
		ListView list = (ListView) offers.findViewById(R.id.course_list);
		host.waitFor("today's offers", () -> rows(list) > 0);
		String[] week = offers.getResources().getStringArray(R.array.week);
		LocalDate today = LocalDate.now();
		int[] tabs = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5, R.id.tab6, R.id.tab7 };
		for (int i = 0; i < 7; i++) {
			// getValue runs from Monday as 1 to Sunday as 7, so % 7 sends Sunday to index 0 of the
			// week array; a Wednesday gives 3.
			assertEquals(week[today.plusDays(i).getDayOfWeek().getValue() % 7],
					((TextView) offers.findViewById(tabs[i])).getText().toString());
		}
		click(offers, R.id.text_btn);
		ListView provinces = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// The first province row is the one the title button must later show as 北京.
		provinces.performItemClick(null, 0, 0);
		host.pump();
		// 香山 (Beijing) has offers on Mondays, Wednesdays and Fridays.
		int i = 0;
		// Finds the first day from today that falls on a Monday, Wednesday or Friday; if today is
		// Saturday, i ends at 2, a Monday.
		while (!Arrays.asList(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY).contains(
				today.plusDays(i).getDayOfWeek())) {
			i++;
		}
		LocalDate day = today.plusDays(i);
		// The province switch has taken effect once no row mentions 深圳.
		host.waitFor("Beijing's offers", () -> !Host.texts(list).toString().contains("深圳"));
		click(offers, tabs[i]);
		host.waitFor("the offers of that day in Beijing", () -> Host.texts(list).contains(day + " 08:00~10:00"));
		assertEquals("北京", ((TextView) offers.findViewById(R.id.text_btn)).getText().toString());
		assertEquals(1, rows(list));
		assertTrue(Host.texts(list).containsAll(Arrays.asList("香山高尔夫俱乐部", "¥880", "原价¥1580")));
		ReserveCourseActivity course = (ReserveCourseActivity) tapRow(list, 1);
		ListView vendors = (ListView) course.findViewById(R.id.vendor_list);
		// A booking opened from an offer lists its vendors at the offer's ¥880 price and its 08:00
		// start.
		host.waitFor("the vendors at the offer's price", () -> Host.texts(vendors).contains("¥880"));
		assertTrue(Host.texts(vendors).contains("08:00"));
	}
}
