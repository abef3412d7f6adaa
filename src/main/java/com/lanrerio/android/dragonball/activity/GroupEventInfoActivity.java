/*
 * Shows one group event's details and drives a single action button that cancels, joins or quits
 * it. The event arrives either as a list item under "event_item", which fills the fields at once,
 * or as a bare id under "uid". Both paths then fetch the full detail, and setData uses it to
 * rewrite the fields, the participant photo wall and the button. The requestCode field records
 * which action the button triggers; each join or quit success switches it and fetches the detail
 * again. Overdue and canceled states are applied last in every button update, so they override all
 * other states.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.MultichatPhotoWallAdapter;
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.adapter.SimpleContactListAdapter;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.bean.TriParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GroupEventInfo;
import com.lanrerio.android.dragonball.bean.net.GroupEventInfoRequest;
import com.lanrerio.android.dragonball.bean.net.GroupEventInfoResponse;
import com.lanrerio.android.dragonball.bean.net.GroupEventListResponse;
import com.lanrerio.android.dragonball.bean.net.GroupEventRequest;
import com.lanrerio.android.dragonball.bean.net.User;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.customview.PhotoWallGridView;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.MessageDialogFragment;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupEventInfoActivity extends BaseActivity implements View.OnClickListener, ConnectionListener,
		OnAvatarClickListener {

	private PhotoWallGridView grid;
	private MultichatPhotoWallAdapter adapter;
	private TextView timeTv, courseTv, numberTv, descriptionTv, priceTv, btnTv;
	private TitleView title;

	private String geventid, courseid;
	private ProgressDialog progressDialog;
	/**
	 * Action the button triggers. It starts at 0, which handleEvent ignores, so a full event for a
	 * non-member leaves the button inert.
	 */
	private int requestCode;
	/**
	 * Read once from the intent; when true, every later button update ends disabled with the
	 * event_canceled label.
	 */
	private boolean canceled;

	private static final int REQUEST_CODE_GET_INFO = 1;
	private static final int REQUEST_CODE_CANCEL_EVENT = 2;
	private static final int REQUEST_CODE_QUIT_EVENT = 3;
	private static final int REQUEST_CODE_JOIN_EVENT = 4;

	/**
	 * Maps each fee condition code from the detail response to the mark that setData appends to
	 * the price text.
	 */
	private TriParameterTranslate priceDetailTrans = new TriParameterTranslate(R.array.price_detail_type, " ");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_event_info);

		initView();
		initData();
	}

	/**
	 * Tagged REQUEST_CODE_GET_INFO so onSuccess hands the response to setData; no progress dialog
	 * is shown, so the screen stays usable while it loads.
	 */
	private void getGroupEventInfo() {
		GroupEventInfoRequest request = new GroupEventInfoRequest(geventid);
		AbsConnectionAdapter<GroupEventInfoResponse> adapter = new JsonConnectionAdapter<GroupEventInfoResponse>(request,
				GroupEventInfoResponse.class);
		NetAsyncTask task = new NetAsyncTask(REQUEST_CODE_GET_INFO, null,
				"http://203.0.113.10/golf/interface/groupeventdetailInterface", adapter, this);
		task.executeOnExecutor(NetAsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void initView() {
		title = (TitleView) findViewById(R.id.title);
		grid = (PhotoWallGridView) findViewById(R.id.photo_wall);
		// Starts with no data; setData fills it from the participant list of the detail response.
		adapter = new MultichatPhotoWallAdapter(this, null);
		adapter.setOnAvatarClickListener(this);
		grid.setAdapter(adapter);

		timeTv = (TextView) findViewById(R.id.time);
		courseTv = (TextView) findViewById(R.id.course);
		numberTv = (TextView) findViewById(R.id.number);
		descriptionTv = (TextView) findViewById(R.id.description);
		priceTv = (TextView) findViewById(R.id.price);

		btnTv = (TextView) findViewById(R.id.btn);
		btnTv.setOnClickListener(this);
		courseTv.setOnClickListener(this);
	}

	private void initData() {
		canceled = getIntent().getBooleanExtra("canceled", false);
		GroupEventListResponse.GroupEvent eventItem = (GroupEventListResponse.GroupEvent) getIntent()
				.getSerializableExtra("event_item");
		// A usable list item fills the screen right away; the detail request below then refreshes
		// the same fields and adds price and participants.
		if (eventItem != null && !TextUtils.isEmpty(eventItem.geventid)) {
			geventid = eventItem.geventid;
			courseid = eventItem.cid;
			title.setTitle(eventItem.ename);
			courseTv.setText(eventItem.cname);
			timeTv.setText(eventItem.bdate + " " + eventItem.btime);
			numberTv.setText(eventItem.anum + "/" + eventItem.pnum);
			descriptionTv.setText(eventItem.intro);

			// eventItem.userid must be non-null, since equals is called on it.
			boolean creator = eventItem.userid.equals(UserManager.getInstance().getUserId());
			if (creator) {
				btnTv.setText(R.string.cancel_game);
				requestCode = REQUEST_CODE_CANCEL_EVENT;
			} else if (eventItem.anum >= eventItem.pnum) {
				btnTv.setEnabled(false);
				btnTv.setText(R.string.event_full);
			} else {
				btnTv.setText(R.string.join_game);
				requestCode = REQUEST_CODE_JOIN_EVENT;

			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			String ndate = sdf.format(date);
			// Both strings use zero-padded yyyy-MM-dd, so string order matches date order. Only an
			// event day strictly before today counts as overdue; an event held today stays active.
			if (ndate.compareTo(eventItem.bdate) > 0) {
				btnTv.setEnabled(false);
				btnTv.setText(R.string.event_overdue);
			}
			if (canceled) {
				btnTv.setEnabled(false);
				btnTv.setText(R.string.event_canceled);
			}

			// 请求参加活动联系人的具体信息
			getGroupEventInfo();
		} else {
			// Fallback with only an id: the fields stay blank and requestCode stays 0 until
			// setData runs. With no id at all the screen closes.
			String geventid = getIntent().getStringExtra("uid");
			if (TextUtils.isEmpty(geventid)) {
				finish();
			} else {
				this.geventid = geventid;
				if (canceled) {
					btnTv.setEnabled(false);
					btnTv.setText(R.string.event_canceled);
				}
				// 请求活动详情
				getGroupEventInfo();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.course:
			Intent intent = new Intent(this, CourseInformationActivity.class);
			intent.putExtra("course_id", courseid);
			startActivity(intent);
			break;
		case R.id.btn:
			handleEvent();
			break;
		}
	}

	private void handleEvent() {
		// Codes 0 and REQUEST_CODE_GET_INFO match no case, so the click is ignored.
		switch (requestCode) {
		case REQUEST_CODE_CANCEL_EVENT:
			cancelEvent();
			break;
		case REQUEST_CODE_QUIT_EVENT:
			quitEvent();
			break;
		case REQUEST_CODE_JOIN_EVENT:
			joinEvent();
			break;
		}
	}

	/**
	 * Asks for confirmation first; only button id 0 sends the request, and any other id closes the
	 * dialog with nothing sent. On success onSuccess returns RESULT_OK, which makes the list
	 * screen reload.
	 */
	private void cancelEvent() {
		MessageDialogFragment mdf = new MessageDialogFragment();
		mdf.setOnButtonClickListener(new MessageDialogFragment.OnButtonClickListener() {

			@Override
			public void onButtonClick(int id) {
				switch (id) {
				case 0:
					// Not cancelable, so the user cannot start another action until one of the
					// three callbacks dismisses it.
					progressDialog = new ProgressDialog(GroupEventInfoActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.show();
					GroupEventRequest request = new GroupEventRequest(geventid);
					AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(request,
							DBHttpResponse.class);
					// Passes the requestCode field as it stands at confirmation time, which routes
					// the reply to the cancel branch of onSuccess.
					NetAsyncTask task = new NetAsyncTask(requestCode, null,
							"http://203.0.113.10/golf/interface/cancelgroupeventInterface", adapter,
							GroupEventInfoActivity.this);
					task.executeOnExecutor(NetAsyncTask.THREAD_POOL_EXECUTOR);
					break;
				}
			}
		});
		mdf.setStyle(MessageDialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.confirm));
		bundle.putString("message", getString(R.string.group_event_cancel_confirm));
		mdf.setArguments(bundle);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mdf.show(ft, "");
	}

	/**
	 * Same confirm-then-request flow as cancelEvent, but with the quit message and the exit
	 * endpoint.
	 */
	private void quitEvent() {
		MessageDialogFragment mdf = new MessageDialogFragment();
		mdf.setOnButtonClickListener(new MessageDialogFragment.OnButtonClickListener() {

			@Override
			public void onButtonClick(int id) {
				switch (id) {
				case 0:
					progressDialog = new ProgressDialog(GroupEventInfoActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.show();

					GroupEventRequest request = new GroupEventRequest(geventid);
					AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(request,
							DBHttpResponse.class);
					NetAsyncTask task = new NetAsyncTask(requestCode, null,
							"http://203.0.113.10/golf/interface/exitgroupeventInterface", adapter,
							GroupEventInfoActivity.this);
					task.executeOnExecutor(NetAsyncTask.THREAD_POOL_EXECUTOR);
					break;
				}
			}
		});
		mdf.setStyle(MessageDialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.confirm));
		bundle.putString("message", getString(R.string.group_event_quit_confirm));
		mdf.setArguments(bundle);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mdf.show(ft, "");
	}

	/**
	 * Unlike cancel and quit, joining sends the request at once with no confirmation.
	 */
	private void joinEvent() {
		progressDialog = new ProgressDialog(GroupEventInfoActivity.this);
		progressDialog.setCancelable(false);
		progressDialog.show();

		GroupEventRequest request = new GroupEventRequest(geventid);
		AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(request, DBHttpResponse.class);
		NetAsyncTask task = new NetAsyncTask(requestCode, null,
				"http://203.0.113.10/golf/interface/joingroupeventInterface", adapter, GroupEventInfoActivity.this);
		task.executeOnExecutor(NetAsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The requestCode parameter shadows the field, so the branches below write the field through
	 * this.requestCode.
	 */
	@Override
	public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		switch (requestCode) {
		case REQUEST_CODE_GET_INFO:
			GroupEventInfoResponse response = (GroupEventInfoResponse) responseObj;
			setData(response);
			break;
		case REQUEST_CODE_CANCEL_EVENT:
			setResult(RESULT_OK);
			finish();
			break;
		case REQUEST_CODE_QUIT_EVENT:
			// The button flips right away; the detail refresh then recomputes the label, code and
			// participant wall from the server's answer.
			btnTv.setText(R.string.join_game);
			this.requestCode = REQUEST_CODE_JOIN_EVENT;
			// 请求活动详情
			getGroupEventInfo();
			break;
		case REQUEST_CODE_JOIN_EVENT:
			btnTv.setText(R.string.quit_event);
			this.requestCode = REQUEST_CODE_QUIT_EVENT;
			// 请求活动详情
			getGroupEventInfo();
			break;
		}
	}

	/**
	 * response.detail must be non-null. The button state is rebuilt from scratch in this order:
	 * creator, full, member, then overdue and canceled.
	 */
	private void setData(GroupEventInfoResponse response) {
		GroupEventInfo eventInfo = response.detail;
		geventid = eventInfo.geventid;
		courseid = eventInfo.cid;
		title.setTitle(eventInfo.ename);

		timeTv.setText(eventInfo.bdate + " " + eventInfo.btime);
		courseTv.setText(eventInfo.cname);
		numberTv.setText(eventInfo.anum + "/" + eventInfo.pnum);
		descriptionTv.setText(eventInfo.intro);
		// fee must be non-null. Each comma-separated code in feecon adds "/" plus its mark, e.g.
		// feecon "1,3" gives fee, then "/" and the mark for 1, then "/" and the mark for 3.
		StringBuilder sb = new StringBuilder(eventInfo.fee);

		if (!TextUtils.isEmpty(eventInfo.feecon)) {
			String[] codeArray = eventInfo.feecon.split(",");
			for (int i = 0; i < codeArray.length; i++) {
				String mark = priceDetailTrans.getMark(codeArray[i]);
				sb.append("/" + mark);
			}
			priceTv.setText(sb.toString());
		} else {
			priceTv.setText(sb.toString());
		}

		boolean creator = response.detail.userid.equals(UserManager.getInstance().getUserId());
		// Re-enabled because an earlier pass may have disabled it, e.g. as full before the user
		// joined.
		btnTv.setEnabled(true);
		if (creator) {
			btnTv.setText(R.string.cancel_game);
			requestCode = REQUEST_CODE_CANCEL_EVENT;
		} else if (eventInfo.anum >= eventInfo.pnum) {
			btnTv.setEnabled(false);
			btnTv.setText(R.string.event_full);
		} else {
			btnTv.setText(R.string.join_game);
			requestCode = REQUEST_CODE_JOIN_EVENT;
		}

		List<User> users = response.users;
		if (users != null) {
			// The list holds MultichatContact items, which onAavatarClick casts back when an
			// avatar is tapped.
			ArrayList<SimpleContactListAdapter.SimpleContactSelectorAdapter> contacts = new ArrayList<SimpleContactListAdapter.SimpleContactSelectorAdapter>();
			for (int i = 0; i < users.size(); i++) {
				MultichatContact contact = new MultichatContact();
				User user = users.get(i);
				contact.aliasname = user.uname;
				contact.photo = user.photo;
				contact.userid = user.userid;
				contacts.add(contact);

				// A member who is not the creator gets the quit action. If the full branch already
				// ran, the button is enabled again so the member can still quit.
				if (!creator && users.get(i).userid.equals(UserManager.getInstance().getUserId())) {
					btnTv.setEnabled(true);
					btnTv.setText(R.string.quit_event);
					requestCode = REQUEST_CODE_QUIT_EVENT;
				}
			}
			// Runs only when users is non-null; a null list leaves the previous photo wall in
			// place.
			adapter.setData(contacts);
		}

		// Applied after the member check, so an overdue or canceled event also disables a member's
		// quit button.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String ndate = sdf.format(date);
		if (ndate.compareTo(eventInfo.bdate) > 0) {
			btnTv.setEnabled(false);
			btnTv.setText(R.string.event_overdue);
		}
		if (canceled) {
			btnTv.setEnabled(false);
			btnTv.setText(R.string.event_canceled);
		}
	}

	@Override
	public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		// Shows the server's message; response must be non-null here.
		Toast.makeText(this, response.msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onException(int requestCode, Object requestObject, int responseCode) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		// Puts the response code into the net_exception string.
		Toast.makeText(this, getString(R.string.net_exception, responseCode), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onAavatarClick(int position) {
		MultichatContact contact = (MultichatContact) adapter.getItem(position);
		if (contact.userid.equals(UserManager.getInstance().getUserId())) {
			startActivity(new Intent(GroupEventInfoActivity.this, ProfileSettingActivity.class));
		} else {
			ContactInfo info = ContactManager.getInstance().getContactInfo(contact.userid);
			if (info == null) {
				info = new ContactInfo();
				info.userid = contact.userid;
			}
			Intent intent = new Intent(GroupEventInfoActivity.this, ProfileActivity.class);
			intent.putExtra("contact_info", info);
			startActivity(intent);
		}
	}
}
