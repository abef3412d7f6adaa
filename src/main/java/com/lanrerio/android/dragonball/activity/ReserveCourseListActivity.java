/*
 * Shows a paged list of bookable courses near the device's location and opens a course's booking
 * or information screen when a row or avatar is tapped. Every fetch starts in getCourseList, which
 * waits for a location fix and then sends a request built from the shared page and order fields.
 * The connection callbacks either replace the list (page 1) or append to it. Sort buttons and the
 * province picker reset page to 1 before fetching. A push-up gesture advances page and blocks in
 * updateBackground until a callback raises updateFinished, while requestSeq tags each request so
 * answers to superseded requests are dropped.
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
import com.lanrerio.android.dragonball.adapter.CourseListAdapter;
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.CourseListItem;
import com.lanrerio.android.dragonball.bean.net.CourseListRequest;
import com.lanrerio.android.dragonball.bean.net.CourseListResponse;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.constant.LocationConstant;
import com.lanrerio.android.dragonball.customview.PullToRefreshListView;
import com.lanrerio.android.dragonball.customview.RefreshableListView;
import com.lanrerio.android.dragonball.fragment.MenuDialogFragment;
import com.lanrerio.android.dragonball.location.LocationServer;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.utils.LogUtil;

import java.util.ArrayList;

public class ReserveCourseListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		ConnectionListener, View.OnClickListener, RefreshableListView.OnPushUpUpdateTask, OnAvatarClickListener {

	/**
	 * Only ORDER_PRICE and ORDER_DISTANCE set an order type on the request; ORDER_DEFAULT leaves
	 * the request's own default in place.
	 */
	private static final int ORDER_DEFAULT = 0;
	private static final int ORDER_PRICE = 1;
	private static final int ORDER_DISTANCE = 2;

	private CourseListAdapter adapter;
	private TextView defaultOrderTv;
	private TextView priceOrderTv;
	private TextView distanceOrderTv;
	private TextView selectedTv;

	private int order = ORDER_DEFAULT;
	/**
	 * Set false when a push-up load starts and true by the callback that answers the current
	 * request; volatile so that updateBackground sees a callback's write even when it runs on a
	 * different thread.
	 */
	private volatile boolean updateFinished;
	private TextView searchTv, provinceTv;
	/**
	 * Holds the province names offered in the picker and turns a chosen name into the value stored
	 * in LocationConstant.
	 */
	private ParameterTranslate provinceTrans = new ParameterTranslate(R.array.province_code, " ");

	/**
	 * One-based page for the next request; page 1 replaces the list and higher pages append to it.
	 */
	private int page = 1;
	/**
	 * Raised by every course list request. Only the callbacks of the latest request are handled.
	 */
	private int requestSeq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reserve_course_list);
		// The views and the adapter must exist before the first fetch, because the callbacks write
		// into adapter.
		initView();
		getCourseList();
	}

	private void initView() {
		searchTv = (TextView) findViewById(R.id.search);
		provinceTv = (TextView) findViewById(R.id.province);
		provinceTv.setText(LocationConstant.getInstance().getProvincename());
		PullToRefreshListView courseList = (PullToRefreshListView) findViewById(R.id.course_list);
		// Starts with no data; the first successful page-1 response fills it through setData.
		adapter = new CourseListAdapter(this, null);
		adapter.setOnAvatarClickListener(this);
		courseList.setAdapter(adapter);
		courseList.setOnItemClickListener(this);
		courseList.addPushUpRefreshFeature(this);
		courseList.setOnPushUpUpdateTask(this);

		defaultOrderTv = (TextView) findViewById(R.id.default_order);
		priceOrderTv = (TextView) findViewById(R.id.price_order);
		distanceOrderTv = (TextView) findViewById(R.id.distance_order);
		// The default sort is highlighted at start to match order's initial ORDER_DEFAULT; the
		// sort click handlers then move the highlight.
		selectedTv = defaultOrderTv;
		selectedTv.setSelected(true);

		searchTv.setOnClickListener(this);
		provinceTv.setOnClickListener(this);
		defaultOrderTv.setOnClickListener(this);
		priceOrderTv.setOnClickListener(this);
		distanceOrderTv.setOnClickListener(this);
	}

	private void getCourseList() {

		// The request is built only once a location arrives, so page and order are read at that
		// moment, not at the time getCourseList was called.
		LocationServer.getInstance().startLocationUpdating(new LocationServer.LocationUpdateCallback() {

			@Override
			public void onLocationUpdate(double latitude, double longitude) {
				LogUtil.d(TAG, "onLocationUpdate");
				CourseListRequest request = new CourseListRequest(
						CourseListRequest.CourseListType.COURSE, longitude, latitude);
				request.setPage(page);
				switch (order) {
				case ORDER_PRICE:
					request.setOrderType(CourseListRequest.OrderType.PRICE);
					break;
				case ORDER_DISTANCE:
					request.setOrderType(CourseListRequest.OrderType.DISTANCE);
					break;
				default:
					break;
				}

				AbsConnectionAdapter<CourseListResponse> adapter = new JsonConnectionAdapter<CourseListResponse>(
						request, CourseListResponse.class);
				// The pre-incremented requestSeq becomes the request code, so once request 5 is
				// sent, the callbacks for request 4 return early.
				new NetAsyncTask(++requestSeq, null, "http://203.0.113.10/golf/interface/courselistInterface",
						adapter, ReserveCourseListActivity.this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Shifts the list view's position down by one to get the adapter index; position 1 reads
		// adapter item 0.
		CourseListItem item = (CourseListItem) adapter.getItem(position - 1);
		Intent intent = new Intent(this, ReserveCourseActivity.class);
		intent.putExtra("course_id", item.courseid);
		intent.putExtra("course_name", item.coursename);
		startActivity(intent);

	}

	@Override
	public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
		// Drops a response whose code is not the latest requestSeq, so it neither overwrites the
		// list nor ends a newer load.
		if (requestCode != requestSeq) {
			return;
		}
		CourseListResponse response = (CourseListResponse) responseObj;
		// A new sort or province resets page to 1, so the list is replaced; pages after that are
		// appended below the rows already shown.
		if (page == 1) {
			adapter.setData(response.rows);
		} else {
			adapter.addData(response.rows);
		}
		updateFinished = true;
	}

	@Override
	public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
		if (requestCode != requestSeq) {
			return;
		}
		// A failed later page rolls page back, so the next push-up asks for the same page again:
		// if page 3 fails, page becomes 2, and the next onUpdateStart raises it to 3. Page 1 is
		// never lowered.
		if (page > 1) {
			page--;
		}
		updateFinished = true;
	}

	@Override
	public void onException(int requestCode, Object requestObject, int responseCode) {
		if (requestCode != requestSeq) {
			return;
		}
		if (page > 1) {
			page--;
		}
		updateFinished = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
			startActivity(new Intent(this, CourseSearchActivity.class));
			return;
		case R.id.price_order:
			// Clicking the sort that is already active returns without fetching; a new sort moves
			// the highlight, resets to page 1 and breaks out to getCourseList.
			if (order != ORDER_PRICE) {
				selectedTv.setSelected(false);
				selectedTv = priceOrderTv;
				selectedTv.setSelected(true);
				order = ORDER_PRICE;
				page = 1;
			} else {
				return;
			}
			break;

		case R.id.province:
			setProvince();
			return;

		case R.id.default_order:
			if (order != ORDER_DEFAULT) {
				selectedTv.setSelected(false);
				selectedTv = defaultOrderTv;
				selectedTv.setSelected(true);
				order = ORDER_DEFAULT;
				page = 1;
			} else {
				return;
			}
			break;

		case R.id.distance_order:
			if (order != ORDER_DISTANCE) {
				selectedTv.setSelected(false);
				selectedTv = distanceOrderTv;
				selectedTv.setSelected(true);
				order = ORDER_DISTANCE;
				page = 1;
			} else {
				return;
			}
			break;

		default:
			break;
		}
		// Reached by a changed sort or by an id the switch does not match; search and province
		// return before this line.
		getCourseList();
	}

	private void setProvince() {
		MenuDialogFragment mdf = new MenuDialogFragment(0);
		mdf.setOnSingleChoiceClickListener(new MenuDialogFragment.OnSingleChoiceClickListener() {

			@Override
			public void onSingleChoiceClick(int id, Object obj, int position) {
				String province = obj.toString();
				provinceTv.setText(province);
				// Saves the encoded province together with its name before fetching again from
				// page 1.
				LocationConstant.getInstance().setProvince(provinceTrans.encodeValue(province),
						province);
				page = 1;
				getCourseList();
			}
		});
		mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.province));
		ArrayList<String> menuItem = new ArrayList<String>();
		// Copies the province names into the list the dialog reads under "menu_item".
		for (int i = 0; i < provinceTrans.getValues().length; i++) {
			menuItem.add(provinceTrans.getValues()[i]);
		}
		bundle.putStringArrayList("menu_item", menuItem);
		mdf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mdf.show(ft, "");
	}

	@Override
	public void onUpdateStart() {
		// Cleared before the request goes out, so updateBackground waits for this page's answer
		// rather than seeing the flag left by the previous one.
		updateFinished = false;
		page++;
		getCourseList();
	}

	@Override
	public void updateBackground() {
		// Polls every 100 ms until a callback for the current request sets updateFinished; an
		// interrupt is printed and polling continues.
		while (true) {
			if (updateFinished) {
				return;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void updateUI() {

	}

	@Override
	public void onAavatarClick(int position) {
		// Uses position directly as the adapter index, unlike onItemClick.
		CourseListItem item = (CourseListItem) adapter.getItem(position);
		Intent intent = new Intent(this, CourseInformationActivity.class);
		intent.putExtra("course_id", item.courseid);
		startActivity(intent);
	}

}
