/*
 * Lists a chat group's events page by page in a pull-to-refresh list. A pull-down reloads page 1
 * and replaces the rows; a push-up asks for the next page and appends it. Both refresh tasks block
 * in updateBackground until a network callback sets updateFinished. The same flag keeps a second
 * refresh from starting while one is still loading.
 */
package com.lanrerio.android.dragonball.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.GroupEventListAdapter;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GroupEventListRequest;
import com.lanrerio.android.dragonball.bean.net.GroupEventListResponse;
import com.lanrerio.android.dragonball.customview.PullToRefreshListView;
import com.lanrerio.android.dragonball.customview.RefreshableListView;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.utils.ChatUtil;

public class GroupEventListActivity extends BaseActivity implements AdapterView.OnItemClickListener, ConnectionListener,
		TitleView.OnTitleViewClickListener {

	private String multichatid;
	private GroupEventListAdapter adapter;

	/**
	 * One-based page of the most recent request; it is stepped back when a later page fails.
	 */
	private int page = 1;
	/**
	 * False until the first load finishes, so refresh gestures before then send nothing. Marked
	 * volatile so the polling loops see the writes made by the callbacks.
	 */
	private volatile boolean updateFinished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_event_list);
		multichatid = getIntent().getStringExtra("group_id");
		if (TextUtils.isEmpty(multichatid)) {
			finish();
		} else {
			initView();

			getEventList();
		}
	}

	private void initView() {
		TitleView title = (TitleView) findViewById(R.id.title);
		if (ChatUtil.isTeam(multichatid)) {
			title.setTitle(R.string.team_event);
		} else {
			title.setTitle(R.string.group_event);
		}
		title.setTextBtn(R.string.create_group_event);
		title.setOnTitleViewClickListener(this);

		PullToRefreshListView eventList = (PullToRefreshListView) findViewById(R.id.event_list);
		adapter = new GroupEventListAdapter(this, null);
		eventList.setAdapter(adapter);
		eventList.setOnItemClickListener(this);
		eventList.addPushUpRefreshFeature(this);
		eventList.addPullDownRefreshFeature(this);
		eventList.setOnPushUpUpdateTask(pullTask);
		eventList.setOnUpdateTask(updateTask);
	}

	private RefreshableListView.OnUpdateTask updateTask = new RefreshableListView.OnUpdateTask() {

		public void onUpdateStart() {
			// Skips the request while one is still pending; updateBackground still waits for that
			// pending one to finish.
			if (updateFinished) {
				updateFinished = false;
				page = 1;
				getEventList();
			}
		}

		public void updateBackground() {
			// Polls every 100 ms until a callback sets the flag; if no callback ever arrives, it
			// never returns.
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

		public void onUpdateStart() {
			if (updateFinished) {
				updateFinished = false;
				// Steps the page forward before the request, e.g. 2 to 3; on failure the callbacks
				// step it back to 2.
				page++;
				getEventList();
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

	/**
	 * Has no request code, so the callbacks ignore theirs; the page field is read when this is
	 * called.
	 */
	private void getEventList() {
		AbsConnectionAdapter<GroupEventListResponse> adapter = new JsonConnectionAdapter<GroupEventListResponse>(
				new GroupEventListRequest(multichatid, page), GroupEventListResponse.class);
		NetAsyncTask request = new NetAsyncTask("http://203.0.113.10/golf/interface/groupeventlistInterface", adapter,
				this);
		request.executeOnExecutor(NetAsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
		GroupEventListResponse response = (GroupEventListResponse) responseObj;
		// Page 1 replaces the rows, so a pull-down also drops any pages appended earlier.
		if (page == 1) {
			this.adapter.setData(response.rows);
		} else {
			this.adapter.addData(response.rows);
		}
		updateFinished = true;
	}

	@Override
	public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
		// Undoes the push-up step so the next push-up retries the same page; page 1 is never
		// lowered.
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
		// The adapter index is the list position minus one, so position 1 maps to the first event.
		GroupEventListResponse.GroupEvent item = adapter.getItem(position - 1);
		Intent intent = new Intent(this, GroupEventInfoActivity.class);
		intent.putExtra("event_item", item);
		// Request code 0 is not checked in onActivityResult; only the result code matters.
		startActivityForResult(intent, 0);

	}

	@Override
	public void onTextBtnClick(View v) {
		Intent intent = new Intent(this, CreateGroupEventActivity.class);
		intent.putExtra("multichat_id", multichatid);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onImageBtnClick(View v) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK from the detail or create screen reloads the list from page 1.
		if (resultCode == RESULT_OK) {
			page = 1;
			getEventList();
		}
	}
}
