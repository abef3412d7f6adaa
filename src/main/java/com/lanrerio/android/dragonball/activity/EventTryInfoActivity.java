/*
 * Shows the details of one event handed in through the launching intent, lets the user join it
 * through the order screen or quit it through a confirm dialog and a cancel request, and can dial
 * the event hotline. initData first fills the screen from the intent's event item and sets the
 * entry button, then getEventInfo fetches the full details. onSuccess routes each reply by request
 * code, and setData overwrites the fields, finds the current user's order among the members and
 * works out the button again. The fields hotline, members, pics and onlinePrice stay unset until
 * that detail reply arrives. All network callbacks share the single progressDialog field.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.CancelOrderRequest;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.EventInfoRequest;
import com.lanrerio.android.dragonball.bean.net.EventInfoResponse;
import com.lanrerio.android.dragonball.bean.net.EventListResponse;
import com.lanrerio.android.dragonball.bean.net.EventPic;
import com.lanrerio.android.dragonball.bean.net.User;
import com.lanrerio.android.dragonball.customview.ImageViewPager;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.MessageDialogFragment;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventTryInfoActivity extends BaseActivity implements View.OnClickListener, ConnectionListener,
		MessageDialogFragment.OnButtonClickListener, ImageViewPager.OnPageSelectListener {

	/**
	 * Request codes let onSuccess tell the detail fetch apart from the quit request, since both
	 * report to this same listener.
	 */
	private static final int REQUEST_CODE_GET_INFO = 1;
	private static final int REQUEST_CODE_CANCEL_ORDER = 2;
	private TitleView title;
	private TextView ttitleTv;
	private TextView pnumberTv;
	private ImageViewPager imageVp;
	/**
	 * Six thumbnail slots; setData fills at most this many, whatever the member count.
	 */
	private ImageView[] photoList = new ImageView[6];
	private TextView eventdateTv;
	private TextView vendorTv;
	private TextView deadlineTv;
	private TextView courseTv;
	private TextView remarksTv;
	private TextView entryTv;
	private TextView picIntroTv;
	private TextView picNumTv;
	private ProgressDialog progressDialog;
	private View photoContainer;
	private String eventid;
	/**
	 * A non-empty orderid means the user has already joined, which turns the entry button into a
	 * quit button and makes a click cancel instead of order.
	 */
	private String orderid;
	private String hotline;
	private List<User> members;
	private List<EventPic> pics;
	/**
	 * Read from the intent; it is applied after every other button rule, so it always has the last
	 * word on the entry button.
	 */
	private boolean canceled;
	/**
	 * Stays 0 until a detail reply carries a parsable online price, and that value goes to the
	 * order screen.
	 */
	private float onlinePrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_try_info);
		initView();
		initData();
	}

	/**
	 * Needs eventid to be set first; the reply arrives in onSuccess with REQUEST_CODE_GET_INFO,
	 * and no progress dialog is shown for this fetch.
	 */
	public void getEventInfo() {
		AbsConnectionAdapter<EventInfoResponse> adapter = new JsonConnectionAdapter<EventInfoResponse>(
				new EventInfoRequest(eventid), EventInfoResponse.class);
		new NetAsyncTask(REQUEST_CODE_GET_INFO, null, "http://203.0.113.10/golf/interface/eventdetailInterface", adapter,
				this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void initView() {
		title = (TitleView) findViewById(R.id.title);
		ttitleTv = (TextView) findViewById(R.id.t_title);
		pnumberTv = (TextView) findViewById(R.id.p_num);
		imageVp = (ImageViewPager) findViewById(R.id.image_pager);
		picIntroTv = (TextView) findViewById(R.id.pic_intro);
		picNumTv = (TextView) findViewById(R.id.pic_num);
		photoContainer = findViewById(R.id.photo_container);
		photoList[0] = (ImageView) findViewById(R.id.photo1);
		photoList[1] = (ImageView) findViewById(R.id.photo2);
		photoList[2] = (ImageView) findViewById(R.id.photo3);
		photoList[3] = (ImageView) findViewById(R.id.photo4);
		photoList[4] = (ImageView) findViewById(R.id.photo5);
		photoList[5] = (ImageView) findViewById(R.id.photo6);
		eventdateTv = (TextView) findViewById(R.id.event_date);
		vendorTv = (TextView) findViewById(R.id.vendor);
		deadlineTv = (TextView) findViewById(R.id.dead_line);
		courseTv = (TextView) findViewById(R.id.course);
		remarksTv = (TextView) findViewById(R.id.remarks);
		entryTv = (TextView) findViewById(R.id.entry);
		pnumberTv.setOnClickListener(this);
		entryTv.setOnClickListener(this);
		findViewById(R.id.hot_line).setOnClickListener(this);
	}

	private void initData() {
		canceled = getIntent().getBooleanExtra("canceled", false);
		EventListResponse.EventItem eventItem = (EventListResponse.EventItem) getIntent()
				.getSerializableExtra("event_item");
		// The return is needed because finish() does not stop this method, and every later step
		// relies on eventid.
		if (eventItem == null || TextUtils.isEmpty(eventItem.eventid)) {
			finish();
			return;
		}
		eventid = eventItem.eventid;
		orderid = eventItem.orderid;
		title.setTitle(eventItem.ename);
		ttitleTv.setText(eventItem.ename);
		pnumberTv.setText(eventItem.anum + "/" + eventItem.pnum);
		remarksTv.setText(eventItem.eintro);
		// Button rules run in order and later ones overwrite the text: joined gives quit,
		// otherwise full gives a disabled button, then overdue and canceled override both.
		if(!TextUtils.isEmpty(orderid)){
			entryTv.getBackground().setLevel(1);
			entryTv.setText(R.string.quit_event);
		}else{
			if (eventItem.anum >= eventItem.pnum) {
				entryTv.setEnabled(false);
				entryTv.setText(R.string.event_full);
			}
		}
		if (!TextUtils.isEmpty(eventItem.edate)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			String ndate = sdf.format(date);
			// Zero-padded year-month-day strings sort the same way as the dates they hold, so a
			// positive result means the event day has passed; on the event day itself the result
			// is 0 and entry stays open.
			if (ndate.compareTo(eventItem.edate) > 0) {
				entryTv.setEnabled(false);
				entryTv.setText(R.string.event_overdue);
			}
		}
		if (canceled) {
			entryTv.setEnabled(false);
			entryTv.setText(R.string.event_canceled);
		}
		getEventInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hot_line:
			if (!TextUtils.isEmpty(hotline)) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				Uri data = Uri.parse("tel:" + hotline);
				intent.setData(data);
				startActivity(intent);
			}
			break;
		case R.id.entry:
			// An empty orderid means join, otherwise quit; when the user is logged out, the order
			// starts only after a successful login.
			if (TextUtils.isEmpty(orderid)) {
				if (UserManager.getInstance().isLogIn()) {
					createOrder();
				} else {
					UserManager.getInstance().startLogIn(new UserManager.LoginAction() {
						@Override
						public void onLoginSuccessAction() {
							createOrder();
						}
					});
				}
			} else {
				cancelOrder();
			}
			break;
		case R.id.p_num:
			Intent intent = new Intent(this, EventMemberActivity.class);
			// members is still null here if the detail reply has not arrived yet.
			intent.putParcelableArrayListExtra("enent_member", (ArrayList<? extends Parcelable>) members);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Passes the event, its parsed price and, when known, the course phone to the order screen.
	 */
	private void createOrder() {
		Intent intent = new Intent(this, EventOrderActivity.class);
		intent.putExtra("event_id", eventid);
		intent.putExtra("online_price", onlinePrice);
		if (!TextUtils.isEmpty(hotline)) {
			intent.putExtra("course_phone", hotline);
		}
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result closes this screen; the request code is not checked.
		if (resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	/**
	 * Only asks for confirmation; the cancel request is sent from onButtonClick when the confirm
	 * button is pressed.
	 */
	private void cancelOrder() {
		MessageDialogFragment mdf = new MessageDialogFragment();
		mdf.setOnButtonClickListener(this);
		mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.confirm));
		bundle.putString("message", getString(R.string.event_quit_confirm));
		mdf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mdf.show(ft, "");
	}

	@Override
	public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		switch (requestCode) {
		case REQUEST_CODE_GET_INFO:
			EventInfoResponse response = (EventInfoResponse) responseObj;
			setData(response);
			break;
		case REQUEST_CODE_CANCEL_ORDER:
			Toast.makeText(this, R.string.operation_success, Toast.LENGTH_SHORT).show();
			// RESULT_OK tells the calling screen that the user has left the event.
			setResult(Activity.RESULT_OK);
			finish();
			break;
		}
	}

	/**
	 * Overwrites what initData showed with the server's values and works out the entry button
	 * again from the fresh counts and membership.
	 */
	private void setData(EventInfoResponse response) {
		EventInfoResponse.EventInfo eventInfo = response.detail;
		eventid = eventInfo.eventid;
		title.setTitle(eventInfo.ename);
		ttitleTv.setText(eventInfo.ename);
		try {
			// If the text does not parse, onlinePrice keeps its previous value, which is 0 on the
			// first load.
			onlinePrice = Float.valueOf(eventInfo.olprice);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if (response.epic != null && response.epic.size() > 0) {
			pics = response.epic;
			List<String> picList = new ArrayList<String>();
			for (int i = 0, size = response.epic.size(); i < size; i++) {
				// picaddr is a path relative to the server root, so the base address is prefixed.
				picList.add("http://203.0.113.10/golf/" + response.epic.get(i).picaddr);
			}
			imageVp.setImages(picList);
			imageVp.setOnPageChangeListener(this);
			picIntroTv.setText(pics.get(0).picintro);
			// The counter starts on the first picture; onPageSelected later shows page + 1 because
			// pages count from zero.
			picNumTv.setText("1" + "/" + response.epic.size());
		}
		if (response.users != null) {
			members = response.users;
			// With 9 members, size becomes 6, so six thumbnails load while members keeps all nine
			// for the member list screen.
			int size = response.users.size() > 6 ? 6 : response.users.size();
			if (size > 0) {
				photoContainer.setVisibility(View.VISIBLE);
				for (int i = 0; i < size; i++) {
					ImageLoader.getInstance().displayImage(
							"http://203.0.113.10/golf/" + response.users.get(i).photo, photoList[i]);
				}
			}
			// The search covers every member, not just the six shown, and stops at the first match
			// on the logged-in user's id.
			size = response.users.size();
			String userid = UserManager.getInstance().getUserId();
			for (int i = 0; i < size; i++) {
				User user = response.users.get(i);
				if (user.userid.equals(userid)) {
					orderid = user.orderid;
					break;
				}
			}
		}
		// If no member matched, an orderid that came from the intent is kept.
		if(!TextUtils.isEmpty(orderid)){
			entryTv.getBackground().setLevel(1);
			entryTv.setText(R.string.quit_event);
		}else{
			if (eventInfo.anum >= eventInfo.pnum) {
				entryTv.setEnabled(false);
				entryTv.setText(R.string.event_full);
			}
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String ndate = sdf.format(date);
		if (!TextUtils.isEmpty(eventInfo.edate) && ndate.compareTo(eventInfo.edate) > 0) {
			// This path and the canceled path force the button visible before disabling it.
			entryTv.setVisibility(View.VISIBLE);
			entryTv.setEnabled(false);
			entryTv.setText(R.string.event_overdue);
		}
		if (canceled) {
			entryTv.setVisibility(View.VISIBLE);
			entryTv.setEnabled(false);
			entryTv.setText(R.string.event_canceled);
		}
		deadlineTv.setText(eventInfo.regdate + " " + eventInfo.regtime);
		// hotline is set only here, so the hot line click does nothing until details load.
		hotline = eventInfo.tel;
		eventdateTv.setText(eventInfo.edate + " " + eventInfo.etime);
		// Only the first course's name is shown.
		if (response.course != null && response.course.size() > 0) {
			courseTv.setText(response.course.get(0).cname);
		}
		pnumberTv.setText(eventInfo.anum + "/" + eventInfo.pnum);
		remarksTv.setText(eventInfo.eintro);
		vendorTv.setText(eventInfo.vname);
	}

	@Override
	public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		// Shows the message the server put in its error reply.
		Toast.makeText(this, response.msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onException(int requestCode, Object requestObject, int responseCode) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		// The HTTP response code is formatted into the net_exception string.
		Toast.makeText(this, getString(R.string.net_exception, responseCode), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onButtonClick(int id) {
		switch (id) {
		// confirm button of the quit dialog
		case 0:
			// Any dialog still open is closed before the field is replaced, so it is not left
			// showing with no reference.
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.show();
			CancelOrderRequest request = new CancelOrderRequest(0, orderid);
			AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(request,
					DBHttpResponse.class);
			new NetAsyncTask(REQUEST_CODE_CANCEL_ORDER, null, "http://203.0.113.10/golf/interface/exiteventInterface",
					adapter, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		}
	}

	@Override
	public void onPageSelected(int page, int totalPage) {
		picIntroTv.setText(pics.get(page).picintro);
		picNumTv.setText(page + 1 + "/" + totalPage);
	}

}
