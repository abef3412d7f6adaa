/*
 * Shows a paged game list filtered by type and ordered by orderType, with pull-down and push-up
 * refresh. Each fetch first waits for a location update, then sends the coordinates, page and
 * filters in a network request. Page 1 replaces the data and later pages append. The refresh tasks
 * share page and the updateFinished flag with the network callbacks. A gesture starts a fetch only
 * when updateFinished is true, and its updateBackground step polls until a callback sets it again.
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
import com.lanrerio.android.dragonball.activity.GameInfoActivity;
import com.lanrerio.android.dragonball.activity.ProfileActivity;
import com.lanrerio.android.dragonball.activity.ProfileSettingActivity;
import com.lanrerio.android.dragonball.adapter.GameListAdapter;
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GameListRequest;
import com.lanrerio.android.dragonball.bean.net.GameListResponse;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.customview.PullToRefreshListView;
import com.lanrerio.android.dragonball.customview.RefreshableListView;
import com.lanrerio.android.dragonball.location.LocationServer;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.LogUtil;

public class GameListFragment extends BaseFragment implements
        OnAvatarClickListener, AdapterView.OnItemClickListener,
        ConnectionListener {
    private PullToRefreshListView gameList;
    private GameListAdapter adapter;
    private String type;
    private String orderType;
    /**
     * Page numbers start at 1; a failed request steps back one page so the same page is asked for
     * next time.
     */
    private int page = 1;
    /**
     * Volatile so the polling loops in updateBackground see the callbacks' writes. It starts
     * false, so gestures are ignored until the first response arrives.
     */
    private volatile boolean updateFinished;
    private RefreshableListView.OnUpdateTask updateTask = new
            RefreshableListView.OnUpdateTask() {
        @Override
        public void onUpdateStart() {
            if(updateFinished){
                updateFinished = false;
                // Resetting to page 1 makes onSuccess replace the data, not append to it.
                page = 1;
                getGameList();
            }
        }

        @Override
        public void updateBackground() {
            // 等下载结束
            while(!updateFinished){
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
    private RefreshableListView.OnPushUpUpdateTask pullTask = new
            RefreshableListView.OnPushUpUpdateTask() {
        @Override
        public void onUpdateStart() {
            if(updateFinished){
                updateFinished = false;
                // Moves to the next page, e.g. from 2 to 3; if that request fails, the error
                // callbacks step back to 2.
                page += 1;
                getGameList();
            }
        }

        @Override
        public void updateBackground() {
            // 等下载结束
            while(!updateFinished){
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

    public GameListFragment() {
    }

    /**
     * type and orderType are also written to the saved state, because recreation goes through the
     * no-argument constructor.
     */
    public GameListFragment(String type, String orderType) {
        this.type = type;
        this.orderType = orderType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            type = savedInstanceState.getString("game_type");
            orderType = savedInstanceState.getString("game_order_type");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("game_type", type);
        outState.putString("game_order_type", orderType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_list, container, false);
        gameList = (PullToRefreshListView)view.findViewById(R.id.game_list);
        adapter = new GameListAdapter(view.getContext(), null);
        adapter.setOnAvatarClickListener(this);
        gameList.setAdapter(adapter);
        gameList.setOnItemClickListener(this);
        gameList.addPushUpRefreshFeature(view.getContext());
        gameList.addPullDownRefreshFeature(view.getContext());
        gameList.setOnPushUpUpdateTask(pullTask);
        gameList.setOnUpdateTask(updateTask);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getGameList();
    }

    private void getGameList() {
        // The request is built only once a location arrives, reading page and orderType at that
        // moment, so changes made before then still apply.
        LocationServer.getInstance().startLocationUpdating
                (new LocationServer.LocationUpdateCallback() {
            @Override
            public void onLocationUpdate(double latitude, double longitude) {
                LogUtil.d(TAG, "onLocationUpdate");
                // The constructor takes longitude before latitude, the reverse of the callback's
                // order.
                GameListRequest request =
                        new GameListRequest(type, longitude, latitude);
                request.setPage(page);
                request.setOrderType(orderType);
                AbsConnectionAdapter<GameListResponse> adapter = new
                        JsonConnectionAdapter<GameListResponse>(request, GameListResponse.class);
                String url = "http://203.0.113.10/golf/interface/ballListInterface";
                NetAsyncTask task = new NetAsyncTask(url, adapter, GameListFragment.this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public void onAavatarClick(int position) {
        GameListResponse.GameItem gameItem = adapter.getItem(position);
        // The user's own avatar opens profile settings and does not open a contact profile.
        if (gameItem.userid.equals(UserManager.getInstance().getUserId())) {
            startActivity(new Intent(getActivity(), ProfileSettingActivity.class));
        } else {
            ContactInfo info = ContactManager.getInstance().getContactInfo(gameItem.userid);

            // A contact missing from the cache is sent as a new ContactInfo carrying only the
            // userid.
            if (null == info) {
                info = new ContactInfo();
                info.userid = gameItem.userid;
            }

            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra("contact_info", info);
            startActivity(intent);
        }
    }

    @Override
    public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
        GameListResponse response = (GameListResponse)responseObj;
        // page is the number the request was sent with, since no new fetch starts until this flag
        // is set.
        if (page == 1) {
            adapter.setData(response.rows);
        } else {
            adapter.addData(response.rows);
        }

        // 刷新事件结束的标志
        updateFinished = true;
    }

    @Override
    public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
        if (page > 1) {
            page--;
        }
        // 刷新事件结束的标志
        updateFinished = true;
    }

    @Override
    public void onException(int requestCode, Object requestObject, int responseCode) {
        if (page > 1) {
            page--;
        }
        // 刷新事件结束的标志
        updateFinished = true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // List position 0 is not a data row, so position 1 maps to item 0.
        GameListResponse.GameItem gameItem = adapter.getItem(position - 1);
        Intent intent = new Intent(getActivity(), GameInfoActivity.class);
        intent.putExtra("game_item", gameItem);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 equals Activity.RESULT_OK, so only a result of OK from GameInfoActivity triggers a
        // refresh.
        if (resultCode == -1) {
            refreshGameList();
        }
    }

    public void refreshGameList() {
        // Asks the list to start its update now, not wait for a pull gesture.
        gameList.startUpdateImmediate();
    }

    public void setOrder(String orderType) {
        // Only stores the value; it applies from the next request onward.
        this.orderType = orderType;
    }
}
