/*
 * Shows one order's details and lets the user open the linked item, cancel or refund the order, or
 * dial the vendor. The order comes either as a serialized Order extra that is bound at once, or,
 * when that gives no order id, as orderid and ordertype extras. Those extras trigger a
 * REQUEST_GET_INFO fetch, and the first row of its result is then bound. bindView fills the views
 * from order and picks the buttons and progress icons from ostate, while onClick routes button
 * taps through cancelOrder. All three network callbacks close the shared progressDialog, and any
 * successful request other than the fetch sets RESULT_OK and finishes.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.CancelOrderRequest;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.EventListResponse;
import com.lanrerio.android.dragonball.bean.net.Order;
import com.lanrerio.android.dragonball.bean.net.OrderDetailRequest;
import com.lanrerio.android.dragonball.bean.net.OrderListResponse;
import com.lanrerio.android.dragonball.bean.net.PlanListResponse;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.MessageDialogFragment;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 订单详情
 */
public class OrderDetailActivity extends BaseActivity implements View.OnClickListener, ConnectionListener, TitleView.OnTitleViewClickListener {

	/**
	 * Request code of the detail fetch; onSuccess treats any other request code as a finished
	 * cancel request.
	 */
	private static final int REQUEST_GET_INFO = 1;

	private ImageView iconComfirm;
	private ImageView iconReserved;
	private TextView vendorNameTv;
	private TextView courseNameTv;
	private TextView orderTypeTv;
	private TextView orderStateTv;
	private ImageView avatarIv;
	private TextView dateTv;
	private TextView payTypeTv;
	private TextView totalPriceTv;
	private TextView pnumTv;
	private TextView priceTv;
	private TextView onlinePriceTv;
	private TextView offlinePriceTv;

	private TextView orderIdTv;
	private TextView orderTimeTv;
	private TextView gameTimeTv;

	private TextView btnCancel;
	private TextView btnConfirm;

	private View reserveInfoTv;
	
	// 预订信息
	private TextView contactsTv;
	private TextView contactsTelTv;
	private TextView playerTv;

	private Order order;
	
	/**
	 * decodeCode turns the numeric codes stored on Order into the labels shown. The state
	 * translator is built with a colon argument, and the type and pay translators with a space.
	 */
	private ParameterTranslate orderStateTrans = new ParameterTranslate(R.array.order_state, ":");
	private ParameterTranslate orderTypeTrans = new ParameterTranslate(R.array.order_type, " ");
	private ParameterTranslate payTrans = new ParameterTranslate(R.array.pay_type, " ");
	/**
	 * Shared by the detail fetch and the cancel requests; each callback cancels it and sets it to
	 * null.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Set from order.orderid by bindView. If it is still empty after that, it is read from the
	 * orderid extra and used for the fetch and for every cancel request.
	 */
	private String orderid;
	private int ordertype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);

		initView();
		Intent intent = getIntent();
		if (intent != null) {
			// May be null; bindView then does nothing and orderid stays unset.
			order = (Order) intent.getSerializableExtra("order");
			bindView();

			// Fetches only when the extra order gave no id. For example, orderid "42" with
			// ordertype 1 shows a spinner and sends a REQUEST_GET_INFO request, while a missing
			// ordertype reads as -1 and skips the fetch.
			if (TextUtils.isEmpty(orderid)) {
				orderid = intent.getStringExtra("orderid");
				ordertype = intent.getIntExtra("ordertype", -1);
				if (!TextUtils.isEmpty(orderid) && ordertype >= 0) {
					progressDialog = new ProgressDialog(this);
					// Not cancelable, so the screen stays blocked until a callback closes the
					// dialog.
					progressDialog.setCancelable(false);
					progressDialog.show();
					OrderDetailRequest request = new OrderDetailRequest(orderid);
					request.setType(ordertype);
					AbsConnectionAdapter<OrderListResponse> adapter = new JsonConnectionAdapter<OrderListResponse>(request, OrderListResponse.class);
					NetAsyncTask task = new NetAsyncTask(REQUEST_GET_INFO, null, "http://203.0.113.10/golf/interface/myOrderDetailInterface", adapter, this);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

	}

	private void initView() {
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.order_detail);
		title.setImageBtn(R.drawable.icon_course_dial);
		title.setOnTitleViewClickListener(this);

		iconComfirm = (ImageView) findViewById(R.id.icon_comfirm);
		iconReserved = (ImageView) findViewById(R.id.icon_reserved);

		vendorNameTv = (TextView) findViewById(R.id.vendor_name);
		courseNameTv = (TextView) findViewById(R.id.course_name);
		orderTypeTv = (TextView) findViewById(R.id.order_type);
		orderStateTv = (TextView) findViewById(R.id.order_state);
		avatarIv = (ImageView) findViewById(R.id.avatar);
		dateTv = (TextView) findViewById(R.id.date);
		payTypeTv = (TextView) findViewById(R.id.pay_type);
		totalPriceTv = (TextView) findViewById(R.id.total_price);
		pnumTv = (TextView) findViewById(R.id.pnum);
		priceTv = (TextView) findViewById(R.id.price);
		onlinePriceTv = (TextView) findViewById(R.id.price_online);
		offlinePriceTv = (TextView) findViewById(R.id.price_offline);

		orderIdTv = (TextView) findViewById(R.id.order_id);
		orderTimeTv = (TextView) findViewById(R.id.order_time);
		gameTimeTv = (TextView) findViewById(R.id.game_start_time);

		btnCancel = (TextView) findViewById(R.id.btn_cancel);
		btnConfirm = (TextView) findViewById(R.id.btn_comfirm);

		// reserver
		reserveInfoTv = findViewById(R.id.reserver_info);
		contactsTv = (TextView) findViewById(R.id.contacts);
		contactsTelTv = (TextView) findViewById(R.id.contacts_tel);
		playerTv = (TextView) findViewById(R.id.player);
		
		findViewById(R.id.container).setOnClickListener(this);
	}

	private void bindView() {
		if (order != null) {
			// Keeps orderid in step with the bound order for later cancel requests.
			orderid = order.orderid;
			vendorNameTv.setText(getString(R.string.order_vendor_name, order.vname));
			courseNameTv.setText(order.cname);
			orderTypeTv.setText(orderTypeTrans.decodeCode(String.valueOf(order.otype)));
			orderStateTv.setText(orderStateTrans.decodeCode(String.valueOf(order.ostate)));
			ImageLoader.getInstance().displayImage("http://203.0.113.10/golf/" + order.picaddr, avatarIv);
			dateTv.setText(new StringBuilder(String.valueOf(order.tdate)).append(" ").append(order.ttime).toString());
			// The total is the unit price times the player count: tprice 300 and pnum 2 show 600
			// through the course_price format.
			String price = DragonBallApplication.getInstance().getString(R.string.course_price, order.tprice * order.pnum);
			totalPriceTv.setText(price);
			payTypeTv.setText(payTrans.decodeCode(order.paytype));
			priceTv.setText(DragonBallApplication.getInstance().getString(R.string.course_price, order.tprice));
			pnumTv.setText(DragonBallApplication.getInstance().getString(R.string.pnum, order.pnum));

			// The background drawable's level follows otype, so a level-based background can vary
			// with order type.
			orderTypeTv.getBackground().setLevel(order.otype);

			// reserver
			switch (order.otype) {
			case 0:
				reserveInfoTv.setVisibility(View.VISIBLE);
				contactsTv.setText(getString(R.string.order_contacts, order.linkman));
				contactsTelTv.setText(getString(R.string.order_contacts_tel, order.linktel));
				playerTv.setText(order.unames);
				break;
			default:
				reserveInfoTv.setVisibility(View.GONE);
				break;
			}

			// Button panel by state: 1 shows only the confirm button, relabelled refund; 5 shows
			// only cancel; 6 shows both, with confirm relabelled pay. Any other state hides the
			// panel.
			switch (order.ostate) {
			case 1:
				btnCancel.setVisibility(View.GONE);
				btnConfirm.setText(R.string.refund);
				btnConfirm.setOnClickListener(this);
				break;
			case 5:
				btnCancel.setOnClickListener(this);
				btnConfirm.setVisibility(View.GONE);
				iconComfirm.getDrawable().setLevel(2);
				break;
			case 6:
				btnConfirm.setText(R.string.pay);
				btnCancel.setOnClickListener(this);
				btnConfirm.setOnClickListener(this);
				break;
			default:
				findViewById(R.id.btn_panel).setVisibility(View.GONE);
				break;
			}

			// Progress icons: state 4 hides both panels. State 5 falls through, so both icons go
			// to level 2, while 6 sets only the reserved icon. Other states keep the levels from
			// the layout.
			switch (order.ostate) {
			case 4:
				findViewById(R.id.icon_panel).setVisibility(View.GONE);
				findViewById(R.id.progress_panel).setVisibility(View.GONE);
				break;
			case 5:
				iconComfirm.getDrawable().setLevel(2);
			case 6:
				iconReserved.getDrawable().setLevel(2);
				break;
			}

			// The online part is oprice per player and the offline part is the rest of tprice:
			// tprice 300, oprice 100 and pnum 2 show 200 online and 400 offline.
			onlinePriceTv.setText(getString(R.string.course_price, order.oprice * order.pnum));
			offlinePriceTv.setText(getString(R.string.course_price, (order.tprice - order.oprice) * order.pnum));

			orderIdTv.setText(getString(R.string.order_id, order.orderid));
			orderTimeTv.setText(getString(R.string.order_time, order.otime));

			gameTimeTv.setText(getString(R.string.game_time, new StringBuilder(String.valueOf(order.tdate)).append(" ").append(order.ttime).toString()));
		}
	}

	@Override
	public void onClick(View v) {
		// Nothing to act on until an order is bound, either from the extra or after the fetch.
		if (order == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.container:
			// Opens the screen for the linked item: types 0 and 1 open a course by cid, 2 opens a
			// plan, and 3 to 5 open event screens. cid becomes packid or eventid, and orderid is
			// passed along. Other types do nothing.
			switch (order.otype) {
			case 0:
				Intent intent = new Intent(this, CourseInformationActivity.class);
				intent.putExtra("course_id", order.cid);
				startActivity(intent);
				break;
			case 1:
				Intent intent1 = new Intent(this, CourseInformationActivity.class);
				intent1.putExtra("course_id", order.cid);
				startActivity(intent1);
				break;
			case 2:
				PlanListResponse.PlanItem pitem = new PlanListResponse.PlanItem();
				pitem.packid = order.cid;
				pitem.orderid = order.orderid;
				Intent intent2 = new Intent(this, PlanInfoActivity.class);
				intent2.putExtra("plan_item", pitem);
				startActivity(intent2);
				break;
			case 3:
				EventListResponse.EventItem item3 = new EventListResponse.EventItem();
				item3.eventid = order.cid;
				item3.orderid = order.orderid;
				Intent intent3 = new Intent(this, EventMatchInfoActivity.class);
				intent3.putExtra("event_item", item3);
				startActivity(intent3);
				break;
			case 4:
				EventListResponse.EventItem item4 = new EventListResponse.EventItem();
				item4.eventid = order.cid;
				item4.orderid = order.orderid;
				Intent intent4 = new Intent(this, EventTryInfoActivity.class);
				intent4.putExtra("event_item", item4);
				startActivity(intent4);
				break;
			case 5:
				EventListResponse.EventItem item5 = new EventListResponse.EventItem();
				item5.eventid = order.cid;
				item5.orderid = order.orderid;
				Intent intent5 = new Intent(this, EventTravelInfoActivity.class);
				intent5.putExtra("event_item", item5);
				startActivity(intent5);
				break;
			}
			break;
		case R.id.btn_cancel:
			// The cancel button sends cancel type 1 in state 5 and type 2 in state 6.
			switch (order.ostate) {
			case 5:
				cancelOrder(1);
				break;
			case 6:
				cancelOrder(2);
				break;
			}
			break;
		case R.id.btn_comfirm:
			// The confirm button sends a request only in state 1, as cancel type 3.
			switch (order.ostate) {
			case 1:
				cancelOrder(3);
				break;
			}
			break;
		}
	}

	/**
	 * Asks for confirmation first, and only button id 0 goes on. The endpoint is chosen by otype.
	 * Types 0 and 1 pass the cancel type through, types 2 to 5 always send 0, and other types
	 * send no request.
	 */
	private void cancelOrder(final int type) {
		MessageDialogFragment mdf = new MessageDialogFragment();
		mdf.setOnButtonClickListener(new MessageDialogFragment.OnButtonClickListener() {
			@Override
			public void onButtonClick(int id) {
				switch (id) {
				case 0:
					// The spinner is shown before the endpoint is chosen and is closed by
					// whichever callback arrives.
					progressDialog = new ProgressDialog(OrderDetailActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.show();
					int orderType = Integer.valueOf(order.otype);
					switch (orderType) {
					case 0:
					case 1:
						CancelOrderRequest request = new CancelOrderRequest(type, orderid);
						AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(request, DBHttpResponse.class);
						NetAsyncTask task = new NetAsyncTask("http://203.0.113.10/golf/interface/cancelCourseOrderInterface", adapter, OrderDetailActivity.this);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						break;
					case 2:
						CancelOrderRequest request2 = new CancelOrderRequest(0, orderid);
						AbsConnectionAdapter<DBHttpResponse> adapter2 = new JsonConnectionAdapter<DBHttpResponse>(request2, DBHttpResponse.class);
						NetAsyncTask task2 = new NetAsyncTask("http://203.0.113.10/golf/interface/cancelreserveInterface", adapter2, OrderDetailActivity.this);
						task2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						break;
					case 3:
					case 4:
					case 5:
						CancelOrderRequest request35 = new CancelOrderRequest(0, orderid);
						AbsConnectionAdapter<DBHttpResponse> adapter35 = new JsonConnectionAdapter<DBHttpResponse>(request35, DBHttpResponse.class);
						NetAsyncTask task35 = new NetAsyncTask("http://203.0.113.10/golf/interface/exiteventInterface", adapter35, OrderDetailActivity.this);
						task35.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						break;
					}
					
					break;
				}
			}
		});
		mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.confirm));
		bundle.putString("message", getString(R.string.order_cancel_confirm));
		mdf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mdf.show(ft, "");
	}

	@Override
	public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
		// Every callback closes the shared spinner first, whichever request it belongs to.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		switch (requestCode) {
		case REQUEST_GET_INFO:
			OrderListResponse response = (OrderListResponse) responseObj;
			// Only the first row of the fetch result is bound; bindView also refreshes orderid
			// from it.
			order = response.rows.get(0);
			bindView();
			break;
		default:
			// Any other code is the reply to a cancel request, and RESULT_OK makes MyOrderActivity
			// reload page 1 after this screen closes.
			setResult(RESULT_OK);
			finish();
			Toast.makeText(this, R.string.operation_success, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		// On failure the screen stays open with the same order, so the user can try again.
		Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onException(int requestCode, Object requestObject, int responseCode) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onTextBtnClick(View view) {
		
	}

	@Override
	public void onImageBtnClick(View view) {
		// Dials only when a vendor phone is present; ACTION_DIAL opens the dialer with the number
		// filled in and does not place the call.
		if (order != null && !TextUtils.isEmpty(order.vtel)) {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			Uri data = Uri.parse("tel:" + order.vtel);
			intent.setData(data);
			startActivity(intent);
		}
	}
}
