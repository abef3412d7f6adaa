/*
 * Collects a reservation for one plan (player name, phone, arrival date and extra demand) and
 * sends it to the server. onCreate closes the screen unless a non-empty plan_id extra is present.
 * Otherwise initDate sets the starting calendar and both online prices from the intent, and
 * initView shows the price for that day. Picking a date updates the calendar, the date text, the
 * shown price and the price type. Submitting checks the form, shows a progress dialog and sends
 * the order. Success returns RESULT_OK and closes the screen; failure shows a toast and keeps the
 * form.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.SubmitPlanOrderRequest;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PlanOrderActivity extends BaseActivity implements
		TitleView.OnTitleViewClickListener, View.OnClickListener, ConnectionListener,
		DatePickerDialog.OnDateSetListener {
	/**
	 * Number dialed from the title image button; it is null when the course_phone extra is absent.
	 */
	private String coursePhone;
	private TextView totalPriceTv;
	private TextView arrivalDateTv;
	private EditText playerTv;
	private EditText phoneTv;
	private EditText demandEt;

	/**
	 * Holds the arrival date; it seeds the date picker and decides between weekday and weekend
	 * pricing.
	 */
	private Calendar calendar;
	private int priceColor;
	/**
	 * Parses the tdate extra and formats the picked date sent as the arrival date, both in
	 * year-month-day form.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private ProgressDialog progressDialog;

	private String planId;

	/**
	 * Sent with the order: "1" for the weekday price and "2" for the weekend price, as set by
	 * setOnlinePrice.
	 */
	private String priceType;
	private float weekdayOnlinePrice;
	private float weekendOnlinePrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_order);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {
			planId = intent.getStringExtra("plan_id");
			if (TextUtils.isEmpty(planId)) {
				finish();
			} else {
				// initDate must run first, because initView calls setOnlinePrice, which reads the
				// calendar and both prices.
				initDate();
				initView();
			}
		}
	}

	private void initView() {
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.order);
		title.setImageBtn(R.drawable.icon_course_dial);
		title.setOnTitleViewClickListener(this);

		arrivalDateTv = (TextView) findViewById(R.id.arrival_date);
		playerTv = (EditText) findViewById(R.id.player_name);
		phoneTv = (EditText) findViewById(R.id.phone);
		// Prefilled with the phone number held by UserManager; the user may edit it before
		// submitting.
		phoneTv.setText(UserManager.getInstance().getPhoneNumber());
		demandEt = (EditText) findViewById(R.id.demand);
		totalPriceTv = (TextView) findViewById(R.id.total_price);
		priceColor = getResources().getColor(R.color.color8);
		setOnlinePrice();

		arrivalDateTv.setOnClickListener(this);
		findViewById(R.id.reserve_confirm).setOnClickListener(this);
	}

	private void initDate() {
		calendar = Calendar.getInstance();
		Intent intent = getIntent();
		// A missing price extra reads as 0.
		weekdayOnlinePrice = intent.getFloatExtra("weekday_online_price", 0);
		weekendOnlinePrice = intent.getFloatExtra("weekend_online_price", 0);
		coursePhone = intent.getStringExtra("course_phone");
		String tdate = intent.getStringExtra("tdate");
		if (TextUtils.isEmpty(tdate)) {
			calendar.setTimeInMillis(System.currentTimeMillis());
		} else {
			// only a future date is taken over, otherwise today
			try {
				Date date = sdf.parse(tdate);
				// A tdate of today parses to that day's midnight, which has already passed. So it
				// falls through to the current time, just as a parse failure does.
				if (date.getTime() > System.currentTimeMillis()) {
					calendar.setTime(date);
					return;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			calendar.setTimeInMillis(System.currentTimeMillis());
		}
	}

	@Override
	public void onTextBtnClick(View view) {
	}

	@Override
	public void onImageBtnClick(View view) {
		if (!TextUtils.isEmpty(coursePhone)) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			// ACTION_DIAL opens the dialer with the number filled in; the user still places the
			// call.
			Uri data = Uri.parse("tel:" + coursePhone);
			intent.setData(data);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reserve_confirm:
			String player = playerTv.getText().toString();
			if (TextUtils.isEmpty(player)) {
				Toast.makeText(this, R.string.no_player_tip, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			// onDateSet is the code here that writes this text, so an order needs a date picked on
			// this screen.
			String adate = arrivalDateTv.getText().toString();
			if (TextUtils.isEmpty(adate)) {
				Toast.makeText(this, R.string.no_date_tip, Toast.LENGTH_SHORT)
						.show();
				break;
			}
			// Kept in a field so the callbacks can close it.
			progressDialog = new ProgressDialog(this);
			progressDialog.show();

			final List<String> playerList = new ArrayList<String>();
			playerList.add(player);

			SubmitPlanOrderRequest request = new SubmitPlanOrderRequest(planId,
					phoneTv.getText().toString(), adate);
			// Sends the name again, with a count of one from the single-entry player list.
			request.setPlayer(playerTv.getText().toString(), playerList.size());
			request.setDemand(demandEt.getText().toString());
			// priceType follows the last date chosen, because setOnlinePrice runs on every
			// onDateSet.
			request.setType(priceType);
			AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
					request, DBHttpResponse.class);
			// The callbacks here ignore the request code, so the constructor without one is used.
			NetAsyncTask task = new NetAsyncTask(
					"http://203.0.113.10/golf/interface/reservepackageInterface", adapter, this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;

		case R.id.arrival_date:
			// Opens on the calendar's date: the tdate or today at first, and later the last picked
			// date.
			DatePickerDialog dateDialog = new DatePickerDialog(this, this,
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dateDialog.show();

			break;
		}
	}

	private void setOnlinePrice() {
		int size = 1;
		// Saturday or Sunday take weekendOnlinePrice and type "2"; a Wednesday keeps
		// weekdayOnlinePrice and type "1".
		int week = calendar.get(Calendar.DAY_OF_WEEK);
		float onlinePrice = weekdayOnlinePrice;
		priceType = "1";
		switch (week) {
		case Calendar.SATURDAY:
		case Calendar.SUNDAY:
			onlinePrice = weekendOnlinePrice;
			priceType = "2";
			break;
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		String payType = getString(R.string.online_price);
		// size stays 1, so the total shown is one online price.
		String priceStr = getString(R.string.course_price, size * onlinePrice);
		int len1 = payType.length();
		int len2 = priceStr.length();
		ssb.append(payType + priceStr);
		// Colors only the price part: with a 5-char label and a 6-char price string, the span
		// covers indexes 5 to 11.
		ssb.setSpan(new ForegroundColorSpan(priceColor), len1, len1 + len2,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		totalPriceTv.setText(ssb);
	}

	@Override
	public void onSuccess(int requestCode, Object requestObject,
			Object responseObj) {
		// Closes the progress dialog shown on submit and clears the field.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, R.string.event_order_success, Toast.LENGTH_SHORT)
				.show();
		// RESULT_OK tells the starting activity that the order went through.
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onError(int requestCode, Object requestObject,
			DBHttpResponse response) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		// The form stays open with its input, so the user can submit again.
		Toast.makeText(this, R.string.event_order_failed, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onException(int requestCode, Object requestObject,
			int responseCode) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, R.string.event_order_failed, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		calendar.set(Calendar.YEAR, year);
		// monthOfYear is zero-based like Calendar.MONTH, so it is stored unchanged.
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		Date date = calendar.getTime();
		arrivalDateTv.setText(sdf.format(date));
		// Recomputes the price and priceType for the weekday of the new date.
		setOnlinePrice();
	}
}
