/*
 * Shows teams near the device's current location in a pull-to-refresh list and opens a team's info
 * screen when a row is tapped. Loading starts once the activity exists: getNearTeamList waits for
 * a location fix, then sends a page request, and the result comes back through the
 * ConnectionListener callbacks. The page counter and the updateFinished flag are shared between
 * those callbacks and the two refresh tasks. Pull-down resets to page 1 and replaces the rows,
 * push-up moves to the next page and appends, and a failure undoes the move. A refresh task starts
 * a request only after the previous one has reported back.
 */
package com.lanrerio.android.dragonball.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanrerio.android.dragonball.BaseFragment;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.TeamInfoActivity;
import com.lanrerio.android.dragonball.adapter.NearByTeamListAdapter;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.NearByRequest;
import com.lanrerio.android.dragonball.bean.net.NearByTeamResponse;
import com.lanrerio.android.dragonball.constant.LocationConstant;
import com.lanrerio.android.dragonball.customview.PullToRefreshListView;
import com.lanrerio.android.dragonball.customview.RefreshableListView;
import com.lanrerio.android.dragonball.location.LocationServer;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.utils.LogUtil;

public class NearTeamFragment extends BaseFragment implements ConnectionListener, AdapterView.OnItemClickListener {

	private PullToRefreshListView list;
	private NearByTeamListAdapter adapter;

	/**
	 * Next page to request, starting at 1; onSuccess treats page 1 as "replace the rows" and any
	 * higher page as "append".
	 */
	private int page = 1;
	/**
	 * Set by every network callback and cleared when a refresh task starts a request. It is
	 * volatile so the polling loop in updateBackground sees a write made on another thread. It
	 * starts false, so refresh gestures made before the first load reports back start no new
	 * request.
	 */
	private volatile boolean updateFinished;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_near_group, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loads the first page as soon as the hosting activity exists.
		getNearTeamList();
	}

	private void initView(View v) {
		list = (PullToRefreshListView) v.findViewById(R.id.near_list);
		// The adapter starts with no rows; they arrive in onSuccess.
		adapter = new NearByTeamListAdapter(v.getContext(), null);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.addPullDownRefreshFeature(getActivity());
		list.addPushUpRefreshFeature(getActivity());
		list.setOnUpdateTask(updateTask);
		list.setOnPushUpUpdateTask(pullTask);
	}

	@Override
	public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
		NearByTeamResponse response = (NearByTeamResponse) responseObj;
		// Example: after a pull-down, page is 1 and the rows replace the list; after a push-up
		// from page 1, page is 2 and the rows are appended.
		if (page == 1) {
			adapter.setData(response.rows);
		} else {
			adapter.addData(response.rows);
		}
		updateFinished = true;
	}

	@Override
	public void onError(int requestCode, Object requestObject, DBHttpResponse response) {

		// Undoes the push-up increment so the next push-up asks for the same page again, e.g. a
		// failed page 3 leaves page at 2; page 1 is never lowered.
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

			// Ignores the gesture while the previous request has not yet reported back.
			if (updateFinished) {
				updateFinished = false;
				page = 1;
				getNearTeamList();
			}
		}

		@Override
		public void updateBackground() {

			// Polls every 100 ms until a network callback sets updateFinished, blocking the
			// calling thread meanwhile; an interrupt is printed and the loop carries on.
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
				page++;
				getNearTeamList();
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
		// The adapter index is one less than the clicked list position.
		NearByTeamResponse.NearByTeamInfo item = adapter.getItem(position - 1);
		// Copies the nearby-team fields into a MultiChatInfo passed as the multichat_info extra,
		// with the team's vcapt as the single admin.
		MultiChatInfo info = new MultiChatInfo();
		info.gintro = item.tintro;
		info.gname = item.tname;
		info.gnum = item.anum;
		info.groupid = item.teamid;
		info.picaddr = item.picaddr;
		info.gaddr = item.taddr;
		info.slogan = item.slogan;
		info.userid = item.tcapt;
		info.gnum = item.anum;
		String[] admins = new String[1];
		admins[0] = item.vcapt;
		info.admins = admins;

		Intent intent = new Intent(getActivity(), TeamInfoActivity.class);
		intent.putExtra("multichat_info", info);
		startActivity(intent);
	}

	private void getNearTeamList() {
		LogUtil.d(TAG, "getNearContactList");
		// The request is built inside the location callback, so the page value sent is the one
		// current when the fix arrives.
		LocationServer.getInstance().startLocationUpdating(new LocationServer.LocationUpdateCallback() {

			@Override
			public void onLocationUpdate(double latitude, double longitude) {
				LogUtil.d(TAG, "onLocationUpdate");
				// NearByRequest takes longitude before latitude.
				NearByRequest request = new NearByRequest(NearByRequest.NearByType.TEAM, longitude, latitude, page);
				AbsConnectionAdapter<NearByTeamResponse> adapter = new JsonConnectionAdapter<NearByTeamResponse>(request, NearByTeamResponse.class);
				// Runs on the shared thread pool; the response comes back through this fragment's
				// onSuccess, onError or onException.
				new NetAsyncTask("http://203.0.113.1/golf/interface/getBearbyInterface", adapter, NearTeamFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				LocationConstant.getInstance().getLocation(latitude, longitude);
			}
		});

	}

}
