/*
 * Shows the user's orders in a pull-to-refresh list, filtered by a state tab and by an order type
 * picked from the title menu. Every tab change, filter pick, refresh or returned result sets the
 * page counter and calls getOrderList. That method posts one request and drops the callbacks of
 * any request that a later call has replaced. On success, page 1 replaces the adapter data and
 * later pages append, while errors roll the page back. The refresh tasks start a load only when
 * updateFinished is set, then poll that flag until one of the three callbacks sets it again.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.OrderListAdapter;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.Order;
import com.lanrerio.android.dragonball.bean.net.OrderListRequest;
import com.lanrerio.android.dragonball.bean.net.OrderListResponse;
import com.lanrerio.android.dragonball.customview.PullToRefreshListView;
import com.lanrerio.android.dragonball.customview.RefreshableListView;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.MenuDialogFragment;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;

import java.util.ArrayList;

/**
 * 我的订单
 */
public class MyOrderActivity extends BaseActivity implements ConnectionListener, View.OnClickListener, AdapterView.OnItemClickListener, TitleView.OnTitleViewClickListener {

	private PullToRefreshListView orderList;
	private TextView selectedTv;
	private TitleView title;
	private TextView allOrderTv;
	private TextView refundOrderTv;
	private TextView unpayOrderTv;
	
	private int orderState = 0; //0全部订单 6待付款订单 7退款订单
	/**
	 * -1 means no type filter; onSingleChoiceClick resets it to -1 whenever encodeValue returns
	 * null for the chosen label.
	 */
	private int orderType = -1;
	/**
	 * 1-based page sent with each request: page 1 replaces the list, and higher pages append to
	 * it.
	 */
	private int page = 1;
	/**
	 * Starts false, so a pull made before the first callback arrives starts no new load. Each
	 * callback sets it and each refresh start clears it. It is volatile so the polling loops see
	 * writes made by the callbacks.
	 */
	private volatile boolean updateFinished;
	/**
	 * Raised by every getOrderList call. Only the callbacks of the latest request are handled.
	 */
	private int requestSeq;
	
	private OrderListAdapter adapter;
	/**
	 * Maps order-type labels to codes for the filter, and its values also fill the filter menu.
	 */
	private ParameterTranslate otypeTrans = new ParameterTranslate(R.array.order_type, " ");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);

		// Views and the adapter must exist before the first load, since onSuccess writes into the
		// adapter.
		initView();
		getOrderList();
	}
	
	private void initView() {
		title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.my_order);
		title.setTextBtn(R.string.all);
		title.setTextBtnRightDrawable(R.drawable.icon_discovery_city_arrow);
		title.setOnTitleViewClickListener(this);
		
		orderList = (PullToRefreshListView) findViewById(R.id.order_list);
		// Starts with no rows; onSuccess fills it.
		adapter = new OrderListAdapter(this, null);
		orderList.setAdapter(adapter);
		orderList.setOnItemClickListener(this);
		orderList.addPullDownRefreshFeature(this);
		orderList.addPushUpRefreshFeature(this);
		// Pull-down runs updateTask, which reloads page 1; push-up runs pullTask, which loads the
		// next page.
		orderList.setOnUpdateTask(updateTask);
		orderList.setOnPushUpUpdateTask(pullTask);
		allOrderTv = (TextView) findViewById(R.id.all_order);
		unpayOrderTv = (TextView) findViewById(R.id.to_pay_order);
		refundOrderTv = (TextView) findViewById(R.id.refund_order);
		// The first tab starts selected to match orderState 0.
		selectedTv = allOrderTv;
		selectedTv.setSelected(true);
		allOrderTv.setOnClickListener(this);
		unpayOrderTv.setOnClickListener(this);
		refundOrderTv.setOnClickListener(this);
	}
	
	private void getOrderList() {
		// Pre-increment so the callbacks below capture this call's number. After two calls the
		// captured values are 1 and 2, and only callbacks carrying 2 reach the activity's
		// handlers.
		final int seq = ++requestSeq;
		// State, page and type are read when the request is built, so callers set them first.
		OrderListRequest request = new OrderListRequest(orderState);
		request.setPage(page);
		request.setType(orderType);
		AbsConnectionAdapter<OrderListResponse> adapter = new JsonConnectionAdapter<OrderListResponse>(request, OrderListResponse.class);
		NetAsyncTask orderListTask = new NetAsyncTask("http://203.0.113.10/golf/interface/myOrderInterface", adapter, new ConnectionListener() {
			public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
				if (seq == requestSeq) MyOrderActivity.this.onSuccess(requestCode, requestObject, responseObj);
			}

			public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
				if (seq == requestSeq) MyOrderActivity.this.onError(requestCode, requestObject, response);
			}

			public void onException(int requestCode, Object requestObject, int responseCode) {
				if (seq == requestSeq) MyOrderActivity.this.onException(requestCode, requestObject, responseCode);
			}
		});
		orderListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
		OrderListResponse response = (OrderListResponse) responseObj;
		// Page 1 replaces the list, so a tab switch or pull-down never mixes old rows with new
		// ones.
		if (page == 1) {
			adapter.setData(response.rows);
		} else {
			adapter.addData(response.rows);
		}
		updateFinished = true;
	}

	@Override
	public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
		// Undoes the increment made by pullTask, so the next push-up asks for the same page again:
		// if page 3 fails, page goes back to 2 and the next push-up retries 3. Page 1 is never
		// lowered.
		if (page > 1) page--;
		updateFinished = true;
	}

	@Override
	public void onException(int requestCode, Object requestObject, int responseCode) {
		// Same rollback as onError, for a failed connection.
		if (page > 1) page--;
		updateFinished = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_order:
			// Tapping the tab that is already selected returns before any reload.
			if (orderState != 0) {
				selectedTv.setSelected(false);
				selectedTv = allOrderTv;
				orderState = 0;
			} else {
				return;
			}
			break;
		case R.id.to_pay_order:
			if (orderState != 6) {
				selectedTv.setSelected(false);
				selectedTv = unpayOrderTv;
				orderState = 6;
			} else {
				return;
			}
			break;
		case R.id.refund_order:
			if (orderState != 7) {
				selectedTv.setSelected(false);
				selectedTv = refundOrderTv;
				orderState = 7;
			} else {
				return;
			}
			break;
		}
		// Reached only when a tab changed: it is marked, the page restarts at 1 and the list
		// reloads.
		selectedTv.setSelected(true);
		page = 1;
		getOrderList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter index is the list position minus one, so list position 1 shows adapter item
		// 0.
		Order order = adapter.getItem(position - 1);
		Intent intent = new Intent(this, OrderDetailActivity.class);
		intent.putExtra("order", order);
		// Request code 0; onActivityResult reloads when the detail screen returns RESULT_OK, as it
		// does after a successful cancel.
		startActivityForResult(intent, 0);
	}
	
	@Override
	public void onTextBtnClick(View view) {
		MenuDialogFragment mdf = new MenuDialogFragment(0);
		mdf.setOnSingleChoiceClickListener(new MenuDialogFragment.OnSingleChoiceClickListener() {
			@Override
			public void onSingleChoiceClick(int id, Object obj, int position) {
				String filter = obj.toString();
				title.setTextBtn(filter);
				// The chosen label is turned back into a type code. A null code clears the filter
				// to -1; otherwise the code is parsed as an int.
				String code = otypeTrans.encodeValue(filter);
				if (code == null) {
					orderType = -1;
				} else {
					orderType = Integer.valueOf(code);
				}
				page = 1;
				getOrderList();
			}
		});
		mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.filter));
		ArrayList<String> menuItem = new ArrayList<String>();
		// The menu lists the "all" entry first, then every order-type label except index 4.
		menuItem.add(getString(R.string.all));
		for (int i = 0; i < otypeTrans.getValues().length; i++) {
			if (i != 4) {
				menuItem.add(otypeTrans.getValues()[i]);
			}
		}
		bundle.putStringArrayList("menu_item", menuItem);
		mdf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mdf.show(ft, "");
	}
	
	@Override
	public void onImageBtnClick(View view) {
		
	}
	
	private RefreshableListView.OnUpdateTask updateTask = new RefreshableListView.OnUpdateTask() {
		public void onUpdateStart() {
			// Starts a load only when none is in flight; otherwise the background loop just waits
			// for the running one.
			if (updateFinished) {
				updateFinished = false;
				page = 1;
				getOrderList();
			}
		}

		public void updateBackground() {
			// Checks every 100 ms until a callback sets updateFinished, so the list's update cycle
			// moves on only after a reply arrives.
			while (!updateFinished) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void updateUI() {
		}
	};
	
	private RefreshableListView.OnPushUpUpdateTask pullTask = new RefreshableListView.OnPushUpUpdateTask() {
		@Override
		public void onUpdateStart() {
			if (updateFinished) {
				updateFinished = false;
				// Advances to the next page; onError and onException step back if the load fails.
				page++;
				getOrderList();
			}
		}

		public void updateBackground() {
			while (!updateFinished) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void updateUI() {
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK from the detail screen reloads from page 1 with the current tab and
		// filter.
		if (resultCode == RESULT_OK) {
			page = 1;
			getOrderList();
		}
	}
}
