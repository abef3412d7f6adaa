/*
 * Shows a paged, pull-to-refresh list of event items from the order-list interface and opens an
 * event's detail screen when one is tapped. getEventList waits for a location callback, then sends
 * the request for the current page. The ConnectionListener callbacks receive the result, replacing
 * the rows for page 1 and appending them otherwise. The page counter and the updateFinished flag
 * are shared between those callbacks and the pull-down and push-up tasks, which start a request
 * only after the previous one has reported back. A RESULT_OK from the detail screen triggers an
 * immediate refresh.
 */
package com.lanrerio.android.dragonball.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanrerio.android.dragonball.BaseFragment;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.EventTryInfoActivity;
import com.lanrerio.android.dragonball.adapter.EventListAdapter;
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.EventListResponse;
import com.lanrerio.android.dragonball.bean.net.OrderListRequest;
import com.lanrerio.android.dragonball.customview.PullToRefreshListView;
import com.lanrerio.android.dragonball.customview.RefreshableListView;
import com.lanrerio.android.dragonball.location.LocationServer;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.utils.LogUtil;

public class TryEventFragment extends BaseFragment implements ConnectionListener, AdapterView.OnItemClickListener,OnAvatarClickListener {
	private PullToRefreshListView eventList;
	private EventListAdapter adapter;
	/**
	 * Next page to request; page 1 means replace the rows rather than append.
	 */
	private int page = 1;
	/**
	 * Volatile so the polling loop in updateBackground sees a callback's write made on another
	 * thread. It starts false, so gestures made before the first load reports back start nothing.
	 */
	private volatile boolean updateFinished;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_try_event, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getEventList();
	}

	private void initView(View view) {
		eventList = (PullToRefreshListView) view.findViewById(R.id.try_event_list);
		adapter = new EventListAdapter(getActivity(), null);
		adapter.setOnAvatarClickListener(this);
		eventList.setAdapter(adapter);
		eventList.setOnItemClickListener(this);
		eventList.addPushUpRefreshFeature(getActivity());
		eventList.addPullDownRefreshFeature(getActivity());
		eventList.setOnPushUpUpdateTask(pullTask);
		eventList.setOnUpdateTask(updateTask);
	}

	private void getEventList() {
		LocationServer.getInstance().startLocationUpdating(new LocationServer.LocationUpdateCallback() {

			@Override
			public void onLocationUpdate(double latitude, double longitude) {
				LogUtil.d(TAG, "onLocationUpdate");
				// The coordinates from the callback are not put into this request; the location
				// update only acts as the trigger, and page is read when it fires.
				OrderListRequest request = new OrderListRequest(0);
				request.setPage(page);
				request.setType(4);
				AbsConnectionAdapter<EventListResponse> adapter = new JsonConnectionAdapter<EventListResponse>(request, EventListResponse.class);
				// The response comes back to this fragment's onSuccess, onError or onException.
				new NetAsyncTask("http://203.0.113.1/golf/interface/myOrderInterface", adapter, TryEventFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		});
	}

	@Override
	public void onAavatarClick(int position) {
	}

	@Override
	public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
		EventListResponse response = (EventListResponse) responseObj;
		if (page == 1) {
			adapter.setData(response.rows);
		} else {
			adapter.addData(response.rows);
		}
		updateFinished = true;
	}
	@Override
	public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
		// Undoes the push-up increment so the same page is requested next time, e.g. a failed page
		// 2 leaves page at 1.
		if (page > 1) {
			page--;
		}
		updateFinished = true;
	}

	@Override
	public void onException(int requestCode, Object requestObject, int errorCode) {
		if (page > 1) {
			page--;
		}
		updateFinished = true;
	}

	private RefreshableListView.OnUpdateTask updateTask = new RefreshableListView.OnUpdateTask() {

		@Override
		public void onUpdateStart() {
			if (updateFinished) {
				updateFinished = false;
				// Pull-down restarts paging from the first page, whose result replaces all rows.
				page = 1;
				getEventList();
			}
		}

		@Override
		public void updateBackground() {

			// Polls every 100 ms until a network callback sets updateFinished, blocking the
			// calling thread meanwhile; interrupts are printed and the loop carries on.
			while (!updateFinished) {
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
	};
	
	private RefreshableListView.OnPushUpUpdateTask pullTask = new RefreshableListView.OnPushUpUpdateTask() {

		@Override
		public void onUpdateStart() {

			if (updateFinished) {
				updateFinished = false;
				// Push-up asks for the next page, e.g. going from 1 to 2, and its rows are
				// appended.
				page++;
				getEventList();
			}
		}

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
		public void updateUI() {
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter index is one below the clicked list position.
		EventListResponse.EventItem item = adapter.getItem(position - 1);
		Intent intent = new Intent(getActivity(), EventTryInfoActivity.class);
		intent.putExtra("event_item", item);
		// Started for a result so that onActivityResult can refresh the list when the detail
		// screen reports success.
		startActivityForResult(intent, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			refreshEventList();
		}
	}
	
	public void refreshEventList(){
		// Asks the list to begin its refresh right away instead of waiting for a pull gesture.
		eventList.startUpdateImmediate();
	}

}
