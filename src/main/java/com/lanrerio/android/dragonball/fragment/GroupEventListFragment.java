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
import com.lanrerio.android.dragonball.activity.GroupEventInfoActivity;
import com.lanrerio.android.dragonball.adapter.GroupEventListAdapter;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GroupEventListResponse;
import com.lanrerio.android.dragonball.bean.net.IHttpRequest;
import com.lanrerio.android.dragonball.bean.net.MyGroupListRequest;
import com.lanrerio.android.dragonball.customview.PullToRefreshListView;
import com.lanrerio.android.dragonball.customview.RefreshableListView;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;

/**
 * Paged list of group events for the type given in the arguments. Pull-down reloads page 1 and
 * push-up loads the next page. The updateFinished flag keeps only one request running at a time.
 */
public class GroupEventListFragment extends BaseFragment implements AdapterView.OnItemClickListener, ConnectionListener {
    public static final int TYPE_MULTICHAT = 0X01;
    public static final int TYPE_GROUP = 0X02;
    public static final int TYPE_TEAM = 0X03;
    
    private GroupEventListAdapter adapter;
    private int listType;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding "group_event_list_type". A value other than TYPE_GROUP or
        // TYPE_TEAM, TYPE_MULTICHAT included, takes the default branch in getEventList.
        listType = getArguments().getInt("group_event_list_type");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_group_event_list, container, false);
        initView(v);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getEventList();
    }
    
    /**
     * Starts false, so refreshes are ignored until the first load from onActivityCreated answers.
     * Every callback sets it back to true, or both refresh workers would wait forever.
     */
    private volatile boolean updateFinished;
    private int page = 1;
    private RefreshableListView.OnUpdateTask updateTask = new RefreshableListView.OnUpdateTask() {
        
        @Override
        public void updateUI() {
            
        }
        
        @Override
        public void updateBackground() {
            // Block the refresh worker until the request callback marks the load as done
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
            // While a load is running, a new pull-down sends nothing and keeps the current page.
            if (updateFinished) {
                updateFinished = false;
                page = 1;
                getEventList();
            }
        }
    };
    
    private RefreshableListView.OnPushUpUpdateTask pullTask = new RefreshableListView.OnPushUpUpdateTask() {

        @Override
        public void updateUI() {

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
        public void onUpdateStart() {
            if (updateFinished) {
                updateFinished = false;
                // The page advances before the request, so onSuccess sees page > 1 and appends
                // instead of replacing.
                page++;
                getEventList();
            }
        }
    };
    
    private void initView(View v) {
        PullToRefreshListView eventList = (PullToRefreshListView) v.findViewById(R.id.event_list);
        
        // Starts with no rows; they arrive in onSuccess.
        adapter = new GroupEventListAdapter(getActivity(), null);
        eventList.setAdapter(adapter);
        eventList.setOnItemClickListener(this);
        
        eventList.addPushUpRefreshFeature(getActivity());
        eventList.addPullDownRefreshFeature(getActivity());
        eventList.setOnPushUpUpdateTask(pullTask);
        eventList.setOnUpdateTask(updateTask);
        
    }
    
    
    private void getEventList() {
        IHttpRequest request;
        // TYPE_GROUP and the default both send "1"; only TYPE_TEAM sends "2".
        switch (listType) {
        case TYPE_GROUP:
            request = new MyGroupListRequest("1", page);
            break;
        case TYPE_TEAM:
            request = new MyGroupListRequest("2", page);
            break;
        default:
            request = new MyGroupListRequest("1", page);
            break;
        }
        // This local shadows the list adapter field. It only wraps the request and parses the JSON
        // into GroupEventListResponse.
        AbsConnectionAdapter<GroupEventListResponse> adapter = new JsonConnectionAdapter<GroupEventListResponse>(request,
                GroupEventListResponse.class);
        new NetAsyncTask("http://203.0.113.10/golf/interface/mygroupeventlistInterface", adapter, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSuccess(int requestCode, Object request, Object responseObj) {
        GroupEventListResponse response = (GroupEventListResponse) responseObj;
        // Page 1 replaces the rows. Later pages append, so page 3 adds its rows after those of
        // pages 1 and 2.
        if (page == 1) {
            adapter.setData(response.rows);
        } else {
            adapter.addData(response.rows);
        }
        updateFinished = true;
    }

    @Override
    public void onError(int requestCode, Object request, DBHttpResponse response) {
        // Failures also clear the flag, so the waiting refresh worker returns.
        if (page > 1) {
            page--;
        }
        updateFinished = true;
    }

    @Override
    public void onException(int requestCode, Object request, int errorId) {
        if (page > 1) {
            page--;
        }
        updateFinished = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has a header row, so shift the position by one
        GroupEventListResponse.GroupEvent item = adapter.getItem(position - 1);
        Intent intent = new Intent(getActivity(), GroupEventInfoActivity.class);
        intent.putExtra("event_item", item);
        startActivityForResult(intent, 0);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result leaves the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            page = 1;
            getEventList();
        }
    }
}
