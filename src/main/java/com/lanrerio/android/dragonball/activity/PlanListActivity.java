/*
 * Shows a paged list of plans fetched from the server, optionally filtered by a province chosen
 * from the title bar. Every load goes through getPlanList, which sends the current page and
 * province value on a background task. The connection callbacks either replace the rows (page 1)
 * or append them, and they reopen the updateFinished gate. Pull-down reloads page 1 and push-up
 * asks for the next page. The list's refresh tasks then poll the gate until the latest request
 * reports back.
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
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.adapter.PlanListAdapter;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.PlanListRequest;
import com.lanrerio.android.dragonball.bean.net.PlanListResponse;
import com.lanrerio.android.dragonball.customview.PullToRefreshListView;
import com.lanrerio.android.dragonball.customview.RefreshableListView;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.MenuDialogFragment;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;

import java.util.ArrayList;

public class PlanListActivity extends BaseActivity implements
		OnAvatarClickListener, AdapterView.OnItemClickListener, ConnectionListener,
		TitleView.OnTitleViewClickListener {
	private TitleView title;
	/**
	 * Province value sent with each request; it stays null until a province is picked from the
	 * menu.
	 */
	private String provinceid;
	/**
	 * Supplies the province names listed in the menu and turns the chosen name into the value
	 * stored in provinceid.
	 */
	private ParameterTranslate provinceTrans = new ParameterTranslate(
			R.array.province_code, " ");

	private PlanListAdapter adapter;
	/**
	 * Number of the page last requested; 1 means the rows are replaced rather than extended.
	 */
	private int page = 1;
	/**
	 * Gate for the refresh gestures. It starts false, so a gesture during the first load starts
	 * nothing new. Each of the three callbacks of the latest request sets it back to true.
	 */
	private volatile boolean updateFinished;
	/**
	 * Raised by every getPlanList call. Only the callbacks of the latest request are handled.
	 */
	private int requestSeq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_list);
		// The adapter must exist before the first request, because that request's callback writes
		// rows into it.
		initView();
		getPlanList();
	}

	private void initView() {
		title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.plan);
		title.setTextBtn(R.string.all);
		title.setTextBtnRightDrawable(R.drawable.icon_discovery_city_arrow);
		title.setOnTitleViewClickListener(this);

		PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.plan_list);
		// Starts with no rows; onSuccess fills it.
		adapter = new PlanListAdapter(this, null);
		adapter.setOnAvatarClickListener(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);

		lv.addPushUpRefreshFeature(this);
		lv.addPullDownRefreshFeature(this);
		// Push-up loads the next page and pull-down reloads the first; both tasks are defined near
		// the end of the class.
		lv.setOnPushUpUpdateTask(pullTask);
		lv.setOnUpdateTask(updateTask);
	}

	private void setProvince() {
		MenuDialogFragment mdf = new MenuDialogFragment(0);
		mdf.setOnSingleChoiceClickListener(new MenuDialogFragment.OnSingleChoiceClickListener() {

			@Override
			public void onSingleChoiceClick(int parentId, Object item,
					int childId) {
				String city = item.toString();
				title.setTextBtn(city);
				provinceid = provinceTrans.encodeValue(city);
				// Closing the gate stops refresh gestures from starting a load while the new
				// province loads. Resetting to page 1 makes onSuccess replace the old province's
				// rows.
				updateFinished = false;
				page = 1;
				getPlanList();
			}
		});
		mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.province));
		ArrayList<String> menuItem = new ArrayList<String>();
		// The first entry is the R.string.all label, followed by each province name from
		// provinceTrans in order.
		menuItem.add(getString(R.string.all));
		for (int i = 0; i < provinceTrans.getValues().length; i++) {
			menuItem.add(provinceTrans.getValues()[i]);
		}
		bundle.putStringArrayList("menu_item", menuItem);

		mdf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mdf.show(ft, "");
	}

	private void getPlanList() {

		PlanListRequest request = new PlanListRequest(provinceid);
		request.setPage(page);
		AbsConnectionAdapter<PlanListResponse> adapter = new JsonConnectionAdapter<PlanListResponse>(
				request, PlanListResponse.class);
		// The pre-incremented requestSeq tags this request. For example, if request 4 is still out
		// when a province pick sends request 5, request 4's callbacks see 4 != 5 and return at
		// once, so its rows never land in the new list.
		NetAsyncTask task = new NetAsyncTask(++requestSeq, null,
				"http://203.0.113.10/golf/interface/packagelistInterface", adapter, this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onSuccess(int requestCode, Object requestObject,
			Object responseObj) {
		if (requestCode != requestSeq) {
			return;
		}
		PlanListResponse response = (PlanListResponse) responseObj;
		// Page 1 replaces the rows, so a pull-down or a province change drops what was shown;
		// later pages are appended.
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
		if (requestCode != requestSeq) {
			return;
		}
		// Undoes the page step of a failed push-up: a failed page 3 leaves page at 2, so the next
		// push-up asks for page 3 again. Page 1 is kept as is.
		if (page > 1) {
			page--;
		}
		updateFinished = true;
	}

	@Override
	public void onException(int requestCode, Object requestObject,
			int responseCode) {
		if (requestCode != requestSeq) {
			return;
		}
		// Same page rollback as onError.
		if (page > 1) {
			page--;
		}
		updateFinished = true;
	}

	@Override
	public void onAavatarClick(int position) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// the list's header row takes position 0
		PlanListResponse.PlanItem planItem = (PlanListResponse.PlanItem) adapter.getItem(position - 1);
		Intent intent = new Intent(this, PlanInfoActivity.class);
		intent.putExtra("plan_item", planItem);
		startActivity(intent);
	}
	
	private RefreshableListView.OnUpdateTask updateTask = new RefreshableListView.OnUpdateTask(){

		@Override
		public void updateBackground() {
			// wait until the running request has reported back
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

		@Override
		public void onUpdateStart() {
			// Does nothing while a request is out; otherwise it closes the gate and reloads from
			// page 1.
			if (updateFinished) {
				updateFinished = false;
				page = 1;
				getPlanList();
			}
		}
	};
	
	private RefreshableListView.OnPushUpUpdateTask pullTask = new RefreshableListView.OnPushUpUpdateTask() {

		@Override
		public void updateBackground() {
			// Same polling as the pull-down task; it returns once a callback of the latest request
			// sets updateFinished.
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

		@Override
		public void onUpdateStart() {
			if (updateFinished) {
				updateFinished = false;
				// Moves to the next page before sending; onError and onException undo this step if
				// the load fails.
				page++;
				getPlanList();
			}
		}
		
		
	};

	@Override
	public void onTextBtnClick(View view) {
		// Opens the province menu; a choice there starts a new load from page 1.
		setProvince();
	}

	@Override
	public void onImageBtnClick(View view) {

	}

}
