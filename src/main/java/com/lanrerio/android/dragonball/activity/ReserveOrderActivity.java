/*
 * Collects the player, contact and phone details for one vendor's tee time and submits them as a
 * reservation order. onCreate reads the vendor, course id, date and time from the launching intent
 * and fills in the screen. Players are picked in AddPlayerActivity and come back through
 * onActivityResult, which also recomputes the price as the single price times the player count.
 * The confirm button validates the form, shows a blocking progress dialog and sends the order.
 * Each of the three connection callbacks closes that dialog, and only success finishes the screen.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.TriParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.CourseDetail;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.SubmitReserveOrderRequest;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;

import java.util.ArrayList;

public class ReserveOrderActivity extends BaseActivity implements TitleView.OnTitleViewClickListener,
		View.OnClickListener, ConnectionListener {

	private TextView playerTv;
	private EditText contactEt;
	private EditText phoneEt;
	private EditText demandEt;
	/**
	 * Player names returned by AddPlayerActivity; null until a list comes back. Its size is the
	 * head count used for pricing and for the order.
	 */
	private ArrayList<String> playerList;
	/**
	 * The vendor's phone number, used by the dial button in the title bar.
	 */
	private String coursePhone;
	private TextView singlePriceTv;
	private TextView totalPriceTv;
	/**
	 * Per-player price parsed from the vendor's tp1 in initView.
	 */
	private float singlePrice;
	private ProgressDialog progressDialog;
	/**
	 * Turns each fee code from vendor.f into the label shown in the price detail.
	 */
	private TriParameterTranslate priceDetailTrans = new TriParameterTranslate(
			R.array.price_detail_type, " ");
	private CourseDetail.VendorItem vendor;
	private String courseId;
	private String tdate;
	private String ttime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reserve_order);

		Intent intent = getIntent();
		// The screen closes unless the intent carries a vendor and a non-empty course_id; initView
		// runs only when both are present, since it reads fields of vendor.
		if (intent == null) {
			finish();
		} else {
			vendor = (CourseDetail.VendorItem) intent.getSerializableExtra("vendor");
			if (vendor == null) {
				finish();
			} else {
				courseId = intent.getStringExtra("course_id");
				if (TextUtils.isEmpty(courseId)) {
					finish();
				} else {

					coursePhone = vendor.vtel;
					initView();
				}
			}
		}

	}

	private void initView() {
		Intent intent = getIntent();
		// Set title view
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.order);
		title.setImageBtn(R.drawable.icon_course_dial);
		title.setOnTitleViewClickListener(this);

		// Set provider
		TextView providerTv = (TextView) findViewById(R.id.provider);
		providerTv.setText(getString(R.string.provider, vendor.vname));

		// Set price detail
		TextView detailTv = (TextView) findViewById(R.id.price_detail);
		if (!TextUtils.isEmpty(vendor.f)) {
			// Each comma-separated code maps to its label followed by "/", so codes "a,b" give
			// label(a)/label(b)/ with a trailing slash.
			String feeconArray[] = vendor.f.split(",");
			String priceDetail = "";
			for (int i = 0; i < feeconArray.length; i++) {
				String feecon = priceDetailTrans.getMark(feeconArray[i]);
				priceDetail += feecon + "/";
			}
			detailTv.setText(priceDetail);
		}

		// Set reserved notice
		TextView reserveNoticeTv = (TextView) findViewById(R.id.reserve_notice);
		reserveNoticeTv.setText(vendor.n);

		// Set unsubscribe notice
		TextView unsubscribeNoticeTv = (TextView) findViewById(R.id.unsubscribe_notice);
		unsubscribeNoticeTv.setText(vendor.c);

		// Set game start time

		TextView startTimeTv = (TextView) findViewById(R.id.game_start_time);
		// tdate and ttime are kept for the order request as well as shown here.
		tdate = intent.getStringExtra("tdate");
		ttime = intent.getStringExtra("ttime");
		startTimeTv.setText(tdate + " " + ttime);

		// Get player, contact name and demand
		playerTv = (TextView) findViewById(R.id.player_name);
		contactEt = (EditText) findViewById(R.id.contact_name);
		phoneEt = (EditText) findViewById(R.id.phone);
		// Prefills the phone with the signed-in user's number; the user may edit it.
		phoneEt.setText(UserManager.getInstance().getPhoneNumber());
		demandEt = (EditText) findViewById(R.id.demand);

		// Get price
		singlePriceTv = (TextView) findViewById(R.id.price);
		totalPriceTv = (TextView) findViewById(R.id.total_price);
		// tp1 has to parse as a float, otherwise Float.valueOf throws and the screen fails to
		// open.
		singlePrice = Float.valueOf(vendor.tp1);
		// Shows the price for one player until a player list comes back.
		setOnlinePrice(1);
		playerTv.setOnClickListener(this);
		// Set confirm button
		findViewById(R.id.reserve_confirm).setOnClickListener(this);

	}

	@Override
	public void onTextBtnClick(View view) {

	}

	@Override
	public void onImageBtnClick(View view) {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call;
		// nothing happens when the vendor has no phone.
		if (!TextUtils.isEmpty(coursePhone)) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			Uri data = Uri.parse("tel:" + coursePhone);
			intent.setData(data);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.player_name:
			Intent intent = new Intent(this, AddPlayerActivity.class);
			// Passes the current list so the picker starts from the players already chosen.
			intent.putStringArrayListExtra("player_array", playerList);
			startActivityForResult(intent, 0);
			break;

		case R.id.reserve_confirm:
			// Checks run in the order players, phone, contact, and only the first failure is
			// reported.
			if (playerList == null || playerList.size() == 0) {
				Toast.makeText(this, R.string.no_player_tip, Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(phoneEt.getText().toString())) {
				Toast.makeText(this, R.string.no_phone_tip, Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(contactEt.getText().toString())) {
				Toast.makeText(this, R.string.no_contact_tip, Toast.LENGTH_SHORT).show();
			} else {
				progressDialog = new ProgressDialog(this);
				// Not cancelable, so the user cannot submit again while the order is being sent;
				// every callback cancels it.
				progressDialog.setCancelable(false);
				progressDialog.show();

				SubmitReserveOrderRequest request = new SubmitReserveOrderRequest(vendor, tdate,
						ttime, courseId, phoneEt.getText().toString());

				// Sends the joined names shown in playerTv together with the head count.
				request.setPlayer(playerTv.getText().toString(), playerList.size());
				request.setDemand(demandEt.getText().toString());
				request.setContactName(contactEt.getText().toString());
				AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
						request, DBHttpResponse.class);
				new NetAsyncTask("http://203.0.113.10/golf/interface/submitCourseOrderInterface", adapter, this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only one activity is started for a result, so requestCode is not checked; a cancelled
		// picker keeps the current players.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		playerList = data.getStringArrayListExtra("player_array");
		if (playerList != null) {
			StringBuilder sb = new StringBuilder();
			int size = playerList.size();
			for (int i = 0; i < size; i++) {
				sb.append(playerList.get(i));
				if (i < size - 1) {
					// Names are joined with a full-width comma: [A, B, C] becomes "A，B，C".
					sb.append('，');
				}
			}
			playerTv.setText(sb.toString());
			setOnlinePrice(size);
		}
	}

	private void setOnlinePrice(int size) {
		singlePriceTv.setText(getString(R.string.single_price_format, singlePrice, size));
		// The total is the single price times the player count, for example 250.0 × 3 = 750.0.
		totalPriceTv.setText(getString(R.string.course_price, singlePrice * size));
	}

	@Override
	public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, R.string.reserve_order_success, Toast.LENGTH_SHORT).show();
		// Finishing returns to the previous screen once the order is accepted.
		finish();
	}

	@Override
	public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		// The form stays open so the user can try again.
		Toast.makeText(this, R.string.reserve_order_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onException(int requestCode, Object requestObject, int responseCode) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, R.string.reserve_order_failed, Toast.LENGTH_SHORT).show();

	}
}
