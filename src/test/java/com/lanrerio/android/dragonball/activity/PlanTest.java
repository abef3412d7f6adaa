/*
 * Books the first package of the "chosen" tab (tab 1) through its detail and order form, then
 * cancels it from the same detail. The form is checked for its prefilled phone, its empty-player
 * and empty-date tips, and its total once a date is picked. The backend's newest order is then
 * compared with what the form held. The member count on the detail goes from 0 to 1 with the
 * booking. After the cancel, the order's backend state is 4.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanrerio.android.dragonball.R;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class PlanTest extends ShopScreens {
	/** The first package's details, opened from the package list, once they show. */
	private PlanInfoActivity firstPackage(ListView plans) {
		// Both packages must load before the first row can be tapped.
		host.waitFor("the packages", () -> rows(plans) == 2);
		PlanInfoActivity info = (PlanInfoActivity) tapRow(plans, 1);
		// The detail counts as loaded once its member-count view has a click listener.
		host.waitFor("the details", () -> info.findViewById(R.id.p_num).hasOnClickListeners());
		return info;
	}

	private JsonObject order(String me) throws Exception {
		// Asks for orders in every state (an empty ostate) on page 1 and takes the first row,
		// which these tests treat as the order just made.
		return Host.post("myOrderInterface", "userid=" + me + "&params={\"ostate\":\"\",\"page\":1}")
				.getAsJsonArray("rows").get(0).getAsJsonObject();
	}

	@Test
	public void packageBookedForADayWithTheUsersPhoneThenCancelled() throws Exception {
		String me = signIn("13300000101", "Zhou");
		ListView plans = (ListView) open(1, R.id.chosen).findViewById(R.id.plan_list);
		PlanInfoActivity info = firstPackage(plans);
		// The first argument is the failure message, so a failing run prints every text the detail
		// showed.
		assertTrue(texts(info), texts(info).contains("南山湖高尔夫球会"));
		EventMemberActivity members = (EventMemberActivity) click(info, R.id.p_num);
		assertEquals("参加成员(0)", ((TextView) members.findViewById(R.id.title_text)).getText().toString());
		host.back();

		PlanOrderActivity order = (PlanOrderActivity) click(info, R.id.entry);
		// The form starts with the signed-in user's phone filled in.
		assertEquals("13300000101", ((EditText) order.findViewById(R.id.phone)).getText().toString());
		click(order, R.id.reserve_confirm);
		assertEquals(order.getString(R.string.no_player_tip), ShadowToast.getTextOfLatestToast());
		((EditText) order.findViewById(R.id.player_name)).setText("Zhou");
		click(order, R.id.reserve_confirm);
		assertEquals(order.getString(R.string.no_date_tip), ShadowToast.getTextOfLatestToast());
		// The first Saturday from tomorrow on. If today is Friday, that is tomorrow; if today is
		// Saturday, tomorrow is Sunday, so the date lands six days later.
		LocalDate saturday = LocalDate.now().plusDays(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
		pickDate(order, R.id.arrival_date, saturday);
		assertEquals(saturday.toString(), ((TextView) order.findViewById(R.id.arrival_date)).getText().toString());
		assertTrue(((TextView) order.findViewById(R.id.total_price)).getText().toString().endsWith("¥1580.0"));
		((EditText) order.findViewById(R.id.phone)).setText("13300000102");
		click(order, R.id.reserve_confirm);
		// A successful booking closes the package detail underneath as well as the form.
		host.waitFor("the booking", () -> info.isDestroyed());
		assertEquals(order.getString(R.string.event_order_success), ShadowToast.getTextOfLatestToast());
		JsonObject booked = order(me);
		// The order has package 2001 as cid, state 1, the picked date, the edited phone, a total
		// of 1580.0 and an online part of 300.0.
		assertEquals(Arrays.asList("2001", "1", saturday.toString(), "13300000102", "1580.0", "300.0"), Arrays.asList(
				booked.get("cid").getAsString(), booked.get("ostate").getAsString(), booked.get("tdate").getAsString(),
				booked.get("linktel").getAsString(), booked.get("tprice").getAsString(), booked.get("oprice").getAsString()));

		PlanInfoActivity again = firstPackage(plans);
		// The entry button of a booked package now offers to cancel instead of book.
		assertEquals(again.getString(R.string.cancel_reserve), ((TextView) again.findViewById(R.id.entry)).getText());
		members = (EventMemberActivity) click(again, R.id.p_num);
		assertEquals("参加成员(1)", ((TextView) members.findViewById(R.id.title_text)).getText().toString());
		host.back();
		click(again, R.id.entry);
		confirm();
		host.waitFor("the cancel", () -> again.isDestroyed());
		assertEquals(again.getString(R.string.operation_success), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// State 4 is what the order holds after the cancel.
		assertEquals(4, order(me).get("ostate").getAsInt());
	}
}
