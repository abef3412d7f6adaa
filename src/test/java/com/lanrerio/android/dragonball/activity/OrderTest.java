/*
 * Checks the "mine" tab's order list and order detail screens against orders placed straight
 * through the backend for a signed-in user. Helpers book tee times, package plans and event joins,
 * open the list and wait until its first page shows the expected count. The tests cancel one order
 * of each kind from its detail, page through the state tabs and the type filter, see a cancel fail
 * when the order already changed, and open a detail whose load fails. Every booking uses the same
 * date, tomorrow.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.Order;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class OrderTest extends ShopScreens {
	/**
	 * Tomorrow in ISO form (yyyy-MM-dd), computed once when the class loads and shared by every
	 * booking below.
	 */
	private static final String DAY = LocalDate.now().plusDays(1).toString();

	/** A tee time booked from the user's phone: at 16:00, 1003's daily offer, else 05:30 (no offer). */
	private static void teeTime(String me, String course, String vendor, String time, int players, int price,
			int online) throws Exception {
		// The totals are sent already multiplied by the party size. For example, 2 players at 680
		// with 0 online give tp "1360" and op "0", which the detail test later reads back as
		// ¥1360.0 in total and ¥0.0 online.
		post(me, "submitCourseOrderInterface", "{\"courseid\":\"" + course + "\",\"vid\":\"" + vendor + "\",\"tdate\":\""
				+ DAY + "\",\"ttime\":\"" + time + "\",\"pnum\":" + players + ",\"pnames\":\"Sun\",\"linktel\":\"13300000201\","
				+ "\"linkman\":\"Sun\",\"tp\":\"" + price * players + "\",\"op\":\"" + online * players + "\"}");
	}

	private static void join(String me, String event) throws Exception {
		// Joins the event for one person, so each join adds exactly one order.
		post(me, "joineventInterface", "{\"eventid\":\"" + event + "\",\"pnum\":1,\"uname\":\"Sun\",\"tel\":\"1\"}");
	}

	private static void plan(String me) throws Exception {
		// Books package 2001 for one person on tomorrow's date.
		post(me, "reservepackageInterface", "{\"packid\":\"2001\",\"pnum\":1,\"uname\":\"Sun\",\"tel\":\"1\",\"adate\":\""
				+ DAY + "\",\"ptype\":\"1\"}");
	}

	/** My orders, from the "mine" tab, once its first page shows n orders. */
	private ListView myOrders(int n) {
		ListView list = (ListView) open(4, R.id.my_order).findViewById(R.id.order_list);
		// Returns only once the first page has loaded, so callers can index rows at once.
		host.waitFor("the orders", () -> rows(list) == n);
		return list;
	}

	private static int state(ListView list, int position) {
		// The position is the ListView's own, which counts any header views; the tests pass 1 for
		// the first order.
		return ((Order) list.getItemAtPosition(position)).ostate;
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void ordersOfEachKindShowTheirDetailsAndAreCancelledThere() throws Exception {
		String me = signIn("13300000201", "Sun");
		teeTime(me, "1001", "v11", "05:30", 2, 680, 0);
		teeTime(me, "1001", "v12", "05:30", 1, 620, 620);
		teeTime(me, "1003", "v31", "16:00", 1, 390, 0);
		plan(me);
		join(me, "3001");
		join(me, "3002");
		// Six bookings give six orders, all of which fit on the first page.
		ListView list = myOrders(6);

		// Row 6 is the oldest order, the two-player tee time paid at the course. Its whole total
		// of 1360 (680 × 2) is owed offline.
		OrderDetailActivity detail = (OrderDetailActivity) tapRow(list, 6);
		View d = detail.getWindow().getDecorView();
		assertEquals(Arrays.asList("订场", "待确认", "¥680.0", "2人", "¥1360.0", "到场支付", "¥0.0", "¥1360.0", "Sun"),
				Arrays.asList(text(d, R.id.order_type), text(d, R.id.order_state), text(d, R.id.price), text(d, R.id.pnum),
						text(d, R.id.total_price), text(d, R.id.pay_type), text(d, R.id.price_online),
						text(d, R.id.price_offline), text(d, R.id.player)));
		host.back();
		// Newest first: try event, match, package, offer, to-pay tee time, to-confirm tee time.
		String[] kinds = { "体验", "赛事", "套餐", "特惠", "订场", "订场" };
		// The first three kinds are cancelled through btn_comfirm and the last three through
		// btn_cancel; in every case a confirm dialog follows.
		int[] buttons = { R.id.btn_comfirm, R.id.btn_comfirm, R.id.btn_comfirm, R.id.btn_cancel, R.id.btn_cancel,
				R.id.btn_cancel };
		for (int i = 1; i <= 6; i++) {
			// Copied into effectively final locals so the waitFor lambda can capture the row and
			// the detail.
			int row = i;
			detail = (OrderDetailActivity) tapRow(list, row);
			assertEquals(kinds[i - 1], text(detail.getWindow().getDecorView(), R.id.order_type));
			click(detail, buttons[i - 1]);
			confirm();
			OrderDetailActivity shown = detail;
			// A cancelled order stays at the same row with ostate 4, so the wait needs both the
			// closed detail and the reloaded list.
			host.waitFor("the cancel of row " + row, () -> shown.isDestroyed() && state(list, row) == 4);
			assertEquals(detail.getString(R.string.operation_success), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(Host.texts(list).contains("已取消"));
		detail = (OrderDetailActivity) tapRow(list, 1);
		// Once an order is cancelled, its detail hides the whole button panel.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_panel).getVisibility());
	}

	/** Drags the list up until its end shows, then once more: the push-up that loads the next page. */
	private void pushUp(ListView list) {
		// At most ten drags, so the loop ends even if the list never scrolls to its last row.
		for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			drag(list);
		}
		// The extra drag, made with the end already in view, is the one that asks for the next
		// page.
		drag(list);
	}

	private void drag(ListView list) {
		// All the events share one timestamp; only the y coordinate changes between them.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
		// Moves from y 280 up to 20 in steps of 20, 14 moves in all. After each move the main
		// looper idles 16 ms, about one frame.
		for (int y = 280; y >= 20; y -= 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 20, 0));
		// Lets the list finish its fling or page request after the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void stateTabsAndTheTypeFilterListTheirOrdersPageByPage() throws Exception {
		String me = signIn("13300000202", "Yang");
		// Ten to-pay tee times, one paid at the course and one package make 12 orders, two more
		// than the first page shows.
		for (int i = 0; i < 10; i++) {
			teeTime(me, "1001", "v12", "05:30", 1, 620, 620);
		}
		teeTime(me, "1001", "v11", "05:30", 1, 680, 0);
		plan(me);
		ListView list = myOrders(10);
		pushUp(list);
		host.waitFor("page 2", () -> rows(list) == 12);

		MyOrderActivity orders = (MyOrderActivity) host.top();
		click(orders, R.id.to_pay_order);
		// Checking row 1 as well as the count makes sure the list has really switched to the
		// to-pay tab; before the switch it also held ten rows.
		host.waitFor("the orders to pay", () -> rows(list) == 10 && state(list, 1) == 6);
		for (int i = 1; i <= 10; i++) {
			assertEquals(6, state(list, i));
		}
		click(orders, R.id.refund_order);
		host.waitFor("no refunds", () -> rows(list) == 0);
		click(orders, R.id.all_order);
		// After leaving the tab the list holds only the first page again, 10 rows and not 12.
		host.waitFor("all orders", () -> rows(list) == 10);
		click(orders, R.id.text_btn);
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		assertEquals(Arrays.asList("全部", "订场", "特惠", "套餐", "赛事", "旅游"), Host.texts(menu));
		// Position 3 of the menu is "套餐", the package filter, so only the one package is left.
		menu.performItemClick(null, 3, 3);
		host.waitFor("the packages", () -> rows(list) == 1);
		assertEquals(2, ((Order) list.getItemAtPosition(1)).otype);
	}

	@Test
	public void aCancelMadeStaleElsewhereFailsAndTheDetailStays() throws Exception {
		String me = signIn("13300000203", "He");
		teeTime(me, "1001", "v12", "05:30", 1, 620, 620);
		ListView list = myOrders(1);
		OrderDetailActivity detail = (OrderDetailActivity) tapRow(list, 1);
		String id = ((Order) list.getItemAtPosition(1)).orderid;
		// Cancels the order behind the app's back with type 2, so the cancel the app sends next no
		// longer applies.
		Host.post("cancelCourseOrderInterface", "userid=" + me + "&orderid=" + id + "&type=2");
		click(detail, R.id.btn_cancel);
		confirm();
		host.waitFor("the answer", () -> detail.getString(R.string.operation_failed).equals(
				ShadowToast.getTextOfLatestToast()));
		assertFalse(detail.isFinishing());
		// The confirm dialog is closed even though the cancel failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void anOrderOpenedByIdThatFailsToLoadTakesTapsWithoutClosing() throws Exception {
		signIn("13300000204", "Lu");
		// An order id that does not exist, so loading the detail fails.
		host.top().startActivity(new Intent(host.top(), OrderDetailActivity.class).putExtra("orderid", "nope")
				.putExtra("ordertype", 0));
		// Runs the queued start so the detail activity is on top before the lookup below.
		host.pump();
		OrderDetailActivity detail = host.top(OrderDetailActivity.class);
		host.waitFor("the failed load", () -> detail.getString(R.string.operation_failed).equals(
				ShadowToast.getTextOfLatestToast()));
		// Taps the content area and the title bar's image button after the failed load; neither
		// may close the screen.
		click(detail, R.id.container);
		click(detail, R.id.image_btn);
		assertFalse(detail.isFinishing());
	}
}
