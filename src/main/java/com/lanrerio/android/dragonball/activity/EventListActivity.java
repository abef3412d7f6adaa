/*
 * Shows a paged list of events near the device's location, filtered by event type, and opens the
 * matching detail screen when one is tapped. Every fetch goes through getEventList, which waits
 * for a location update and then posts a request carrying the current page and etype. The network
 * callbacks fill or extend the adapter and set updateFinished. The pull-down and push-up refresh
 * tasks share that flag: they only start a fetch once the previous one has finished, and their
 * background step polls until a callback sets it again.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.EventListAdapter;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.EventListRequest;
import com.lanrerio.android.dragonball.bean.net.EventListResponse;
import com.lanrerio.android.dragonball.customview.PullToRefreshListView;
import com.lanrerio.android.dragonball.customview.RefreshableListView;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.MenuDialogFragment;
import com.lanrerio.android.dragonball.location.LocationServer;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.utils.LogUtil;

import java.util.ArrayList;

public class EventListActivity extends BaseActivity implements AdapterView.OnItemClickListener, ConnectionListener, TitleView.OnTitleViewClickListener {
	/**
	 * Compared against each item's etype in onItemClick to pick the detail activity; an item with
	 * any other etype opens nothing.
	 */
	public static final String ETYPE_MATCH = "3";
	public static final String ETYPE_TRY = "4";
	public static final String ETYPE_TRAVEL = "5";
	private TitleView title;
	private EventListAdapter adapter;

	/**
	 * One-based page number sent with each request. Pull-down resets it to 1, push-up increments
	 * it, and the failure callbacks undo the increment.
	 */
	private int page = 1;
	
	/**
	 * Stays null until a filter is chosen from the title menu; whatever it holds is sent with each
	 * request.
	 */
	private String etype;
	private ParameterTranslate etypeTrans = new ParameterTranslate(R.array.event_type, " ");

	/**
	 * Set by every network callback and cleared when a refresh starts. It is written on the UI
	 * thread and read from the refresh task's background loop, hence volatile. It starts false, so
	 * refresh gestures are ignored until the fetch started in onCreate returns.
	 */
	private volatile boolean updateFinished;


	private RefreshableListView.OnUpdateTask updateTask = new RefreshableListView.OnUpdateTask() {

		@Override
		public void updateBackground() {
			// Blocks this background step, checking every 100 ms, until onSuccess, onError or
			// onException sets the flag; an interruption is printed and the wait goes on.
			while (!updateFinished) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onUpdateStart() {
			// The guard keeps a second refresh from starting while a request is in flight.
			// Resetting to page 1 makes onSuccess replace the list rather than append to it.
			if (updateFinished) {
				updateFinished = false;
				page = 1;
				getEventList();
			}
		}

		@Override
		public void updateUI() {
		}
	};

	private RefreshableListView.OnPushUpUpdateTask pullTask = new RefreshableListView.OnPushUpUpdateTask() {

		@Override
		public void updateBackground() {
			while (!updateFinished) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onUpdateStart() {
			// Same guard as pull-down. The page is advanced before the request, e.g. from 2 to 3,
			// and rolled back in onError or onException if the request fails.
			if (updateFinished) {
				updateFinished = false;
				page ++;
				getEventList();
			}
		}

		@Override
		public void updateUI() {
		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_list);
		initView();
		getEventList();
	}

	

	private void initView() {
		title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.event);
		title.setTextBtn(R.string.all);
		title.setTextBtnRightDrawable(R.drawable.icon_discovery_city_arrow);
		title.setOnTitleViewClickListener(this);

		PullToRefreshListView eventList = (PullToRefreshListView) findViewById(R.id.event_list);
		adapter = new EventListAdapter(this, null);
		eventList.setAdapter(adapter);
		eventList.setOnItemClickListener(this);

		eventList.addPushUpRefreshFeature(this);
		eventList.addPullDownRefreshFeature(this);
		eventList.setOnPushUpUpdateTask(pullTask);
		eventList.setOnUpdateTask(updateTask);
	}
	
	private void getEventList() {
		// Each location update builds a fresh request, reading page and etype at that moment, and
		// runs it on the shared thread pool with this activity as the listener.
		LocationServer.getInstance().startLocationUpdating(new LocationServer.LocationUpdateCallback() {
			@Override
			public void onLocationUpdate(double lat, double lng) {
				LogUtil.d(TAG, "onLocationUpdate");
				EventListRequest request = new EventListRequest(lng, lat);
				request.setPage(page);
				request.setEtyp(etype);
				AbsConnectionAdapter<EventListResponse> adapter = new JsonConnectionAdapter<EventListResponse>(request, EventListResponse.class);
				new NetAsyncTask("http://203.0.113.10/golf/interface/eventlistInterface", adapter, EventListActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	@Override
	public void onSuccess(int requestCode, Object requestObject,
			Object responseObj) {
		EventListResponse response = (EventListResponse) responseObj;
		// Page 1 means a fresh load or a filter change, so the rows replace the data; later pages
		// are appended.
		if (page == 1) {
			adapter.setData(response.rows);
		} else {
			adapter.addData(response.rows);
		}
		updateFinished = true;
	}

	@Override
	public void onError(int requestCode, Object requestObject,
			DBHttpResponse response) {
		// Undoes the push-up increment so the next push-up asks for the same page again, e.g. a
		// failed page 3 leaves page at 2. Page 1 is never lowered.
		if (page > 1) {
			page--;
		}
		updateFinished = true;
	}

	@Override
	public void onException(int requestCode, Object requestObject,
			int responseCode) {
		if (page > 1) {
			page--;
		}
		updateFinished = true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter index is the list position minus one, so list position 1 maps to adapter
		// item 0.
		EventListResponse.EventItem item = adapter.getItem(position - 1);
		Intent intent = null;
		if (ETYPE_TRY.equals(item.etype)) {
			intent = new Intent(EventListActivity.this, EventTryInfoActivity.class);
		} else if (ETYPE_MATCH.equals(item.etype)) {
			intent = new Intent(EventListActivity.this, EventMatchInfoActivity.class);
		} else if (ETYPE_TRAVEL.equals(item.etype)) {
			intent = new Intent(EventListActivity.this, EventTravelInfoActivity.class);
		}
		if (intent != null) {
			// The detail screens read the item back from the event_item extra.
			intent.putExtra("event_item", item);
			startActivity(intent);
		}
		
	}

	@Override
	public void onTextBtnClick(View view) {
		MenuDialogFragment mdf = new MenuDialogFragment(0);
		mdf.setOnSingleChoiceClickListener(new MenuDialogFragment.OnSingleChoiceClickListener() {
			@Override
			public void onSingleChoiceClick(int id, Object object, int menuItem) {
				// The chosen label is shown on the title button and converted through etypeTrans
				// into the etype sent to the server; page goes back to 1 so the result replaces
				// the list.
				String filter = object.toString();
				title.setTextBtn(filter);
				etype = etypeTrans.encodeValue(filter);
				page = 1;
				getEventList();
			}
		});
		mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.filter));
		ArrayList<String> menuItem = new ArrayList<String>();
		// The menu lists the all entry first, followed by every value from etypeTrans in order.
		menuItem.add(getString(R.string.all));
		for (int i = 0; i < etypeTrans.getValues().length; i ++) {
			menuItem.add(etypeTrans.getValues()[i]);
		}
		bundle.putStringArrayList("menu_item", menuItem);
		mdf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mdf.show(ft, "");
		
	}
	
	
	@Override
	public void onImageBtnClick(View view) {
		
	}

}
