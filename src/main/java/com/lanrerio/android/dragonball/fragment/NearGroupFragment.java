/*
 * Shows nearby groups in a pull-to-refresh list, using the same paging scheme as the contact tab
 * but with no filters. Each load gets coordinates from LocationServer, builds a GROUP
 * NearByRequest for the current page in the callback, and runs it on a NetAsyncTask that reports
 * back to this fragment. The response callbacks replace or append rows and set updateFinished,
 * which gates new loads and ends the busy-wait of the refresh tasks. Tapping a row copies the
 * group's fields into a MultiChatInfo and opens the group info screen.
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
import com.lanrerio.android.dragonball.activity.GroupInfoActivity;
import com.lanrerio.android.dragonball.adapter.NearByGroupListAdapter;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.NearByGroupResponse;
import com.lanrerio.android.dragonball.bean.net.NearByRequest;
import com.lanrerio.android.dragonball.constant.LocationConstant;
import com.lanrerio.android.dragonball.customview.PullToRefreshListView;
import com.lanrerio.android.dragonball.customview.RefreshableListView;
import com.lanrerio.android.dragonball.location.LocationServer;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.utils.LogUtil;

/**
 * 附近--群组页
 *
 */
public class NearGroupFragment extends BaseFragment implements ConnectionListener, AdapterView.OnItemClickListener {
    private PullToRefreshListView list;
    private NearByGroupListAdapter adapter;
    /**
     * One-based page number: reset to 1 by pull-down, incremented by push-up, and stepped back
     * when a later page fails.
     */
    private int page = 1;
    /**
     * False until the first response arrives, so refresh gestures before then start no request and
     * only wait. It is volatile so the polling loop sees each callback's write.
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
        getNearGroupList();
    }

    private void initView(View v) {
        list = (PullToRefreshListView) v.findViewById(R.id.near_list);
        adapter = new NearByGroupListAdapter(v.getContext(), null);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.addPullDownRefreshFeature(getActivity());
        list.addPushUpRefreshFeature(getActivity());
        list.setOnUpdateTask(updateTask);
        list.setOnPushUpUpdateTask(pullTask);
    }

    @Override
    public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
        NearByGroupResponse response = (NearByGroupResponse) responseObj;
        // Page 1 replaces the rows; later pages append to them.
        if (page == 1) {
            adapter.setData(response.rows);
        } else {
            adapter.addData(response.rows);
        }
        updateFinished = true;
    }

    @Override
    public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
        // For example, page 2 fails, page returns to 1, and the next push-up asks for 2 again.
        // Page 1 is never lowered.
        if (page > 1) {
            page--;
        }
        updateFinished = true;
    }

    @Override
    public void onException(int requestCode, Object requestObject, int responseCode) {
        if (page > 1) {
            page--;
        }
        updateFinished = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is one above the adapter index, so position 1 maps to item 0, as in
        // the contact tab.
        NearByGroupResponse.NearByGroupInfo info = adapter.getItem(position - 1);
        MultiChatInfo groupInfo = new MultiChatInfo();
        groupInfo.gintro = info.gintro;
        groupInfo.gname = info.gname;
        // The group's anum is copied into gnum; the other fields keep their names.
        groupInfo.gnum = info.anum;
        groupInfo.groupid = info.groupid;
        groupInfo.picaddr = info.picaddr;
        groupInfo.userid = info.userid;
        Intent intent = new Intent(getActivity(), GroupInfoActivity.class);
        intent.putExtra("multichat_info", groupInfo);
        startActivity(intent);
    }

    private RefreshableListView.OnUpdateTask updateTask = new RefreshableListView.OnUpdateTask() {
        @Override
        public void onUpdateStart() {
            // A gesture during a running load starts nothing and only waits for that load to
            // finish.
            if (updateFinished) {
                updateFinished = false;
                page = 1;
                getNearGroupList();
            }
        }

        @Override
        public void updateBackground() {
            // Polls every 100 ms until a response callback sets the flag. An interrupt is printed
            // and the waiting continues.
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
                // Incremented before the load, so the location callback builds the request for the
                // next page.
                page++;
                getNearGroupList();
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

    /**
     * The request is built in the location callback, so it uses the page value current when the
     * location arrives.
     */
    private void getNearGroupList() {
        LogUtil.d(TAG, "getNearContactList");
        LocationServer.getInstance().startLocationUpdating(new LocationServer.LocationUpdateCallback() {
            @Override
            public void onLocationUpdate(double latitude, double longitude) {
                LogUtil.d(TAG, "onLocationUpdate");
                // Longitude is passed before latitude, the reverse of the callback's parameter
                // order.
                NearByRequest request = new NearByRequest(NearByRequest.NearByType.GROUP, longitude, latitude, page);
                // This local adapter parses into NearByGroupResponse and shadows the list adapter
                // field inside the callback.
                AbsConnectionAdapter<NearByGroupResponse> adapter = new JsonConnectionAdapter<NearByGroupResponse>
                        (request, NearByGroupResponse.class);
                new NetAsyncTask("http://203.0.113.10/golf/interface/getBearbyInterface", adapter,
                        NearGroupFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                LocationConstant.getInstance().getLocation(latitude, longitude);
            }
        });

    }
}
