/*
 * Shows one event's details and lets the user join or leave it. initData fills the screen from the
 * list item passed in the intent, then getEventInfo requests the full detail. onSuccess routes
 * that response to setData by request code, and setData refreshes the fields, pictures, member
 * thumbnails and entry button. The entry button either opens the order screen, logging in first if
 * needed, or, when an orderid is known, shows a dialog whose onButtonClick sends the exit request.
 * Every network callback first closes any open progress dialog.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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

public class EventMatchInfoActivity extends BaseActivity implements View.OnClickListener, ConnectionListener, MessageDialogFragment.OnButtonClickListener, ImageViewPager.OnPageSelectListener {
	/**
	 * The request codes let the shared ConnectionListener callbacks tell the detail fetch apart
	 * from the exit request.
	 */
	private static final int REQUEST_CODE_GET_INFO = 1;
	private static final int REQUEST_CODE_CANCEL_ORDER = 2;
	private TitleView title;
	private ImageViewPager imageVp;
	private TextView picIntroTv;
	private TextView picNumTv;
	private TextView ttitleTv;
	private TextView priceTv;
	private TextView pnumberTv;
	private TextView eventdateTv;
	private TextView deadlineTv;
	private TextView courseTv;
	private TextView priceIntroTv;
	private TextView remarksTv;
	private TextView vendorTv;
	private TextView schedulingTv;
	private TextView entryTv;

	private String eventid;
	/**
	 * A non-empty orderid means the current user has joined, and it decides whether the entry
	 * button joins or quits. It starts from the intent item and may be replaced from the member
	 * list in setData.
	 */
	private String orderid;
	/**
	 * Phone number from the detail response; it stays empty until setData runs, so the hot line
	 * does nothing before then.
	 */
	private String hotline;
	
	private int priceColor;
	
	/**
	 * Online part of the price, passed to the order screen; it is zero until the detail response
	 * arrives.
	 */
	private float onlinePrice;
	private View photoContainer;
	/**
	 * Six fixed thumbnail slots; setData fills at most this many.
	 */
	private ImageView[] photoList = new ImageView[6];
	private List<User> members;
	private ProgressDialog progressDialog;
	
	private List<EventPic> pics;
	
	/**
	 * Comes from the canceled intent extra; when true it overrides every other entry button state.
	 */
	private boolean canceled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_match_info);
		initView();
		initData();
	}
	
	public void getEventInfo() {
		EventInfoRequest request = new EventInfoRequest(eventid);
		AbsConnectionAdapter<EventInfoResponse> adapter = new JsonConnectionAdapter<EventInfoResponse>(request, EventInfoResponse.class);
		
		new NetAsyncTask(REQUEST_CODE_GET_INFO, null, "http://203.0.113.10/golf/interface/eventdetailInterface", adapter, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void initView() {
		priceColor = getResources().getColor(R.color.color8);
		title = (TitleView) findViewById(R.id.title);
		ttitleTv = (TextView) findViewById(R.id.t_title);
		priceTv = (TextView) findViewById(R.id.price);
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
		schedulingTv = (TextView) findViewById(R.id.scheduling);
		eventdateTv = (TextView) findViewById(R.id.event_date);
		vendorTv = (TextView) findViewById(R.id.vendor);
		deadlineTv = (TextView) findViewById(R.id.dead_line);
		courseTv = (TextView) findViewById(R.id.course);
		priceIntroTv = (TextView) findViewById(R.id.price_detail);
		remarksTv = (TextView) findViewById(R.id.remarks);
		entryTv = (TextView) findViewById(R.id.entry);
		
		pnumberTv.setOnClickListener(this);
		entryTv.setOnClickListener(this);
		findViewById(R.id.hot_line).setOnClickListener(this);
	}

	
	private void initData() {
		// The list screen passes the item as a Serializable under event_item. Without the item or
		// its eventid nothing can be fetched, so the screen closes.
		EventListResponse.EventItem item = (EventListResponse.EventItem) getIntent().getSerializableExtra("event_item");
		if (item == null || TextUtils.isEmpty(item.eventid)) {
			finish();
			return;
		}
		
		eventid = item.eventid;
		orderid = item.orderid;
		title.setTitle(item.ename);
		ttitleTv.setText(item.ename);
		priceTv.setText(getString(R.string.course_price, item.price));
		pnumberTv.setText(item.anum + "/" +  item.pnum);
		remarksTv.setText(item.eintro);
		// Button states are applied in the order joined or full, then overdue, then canceled, each
		// later check overriding the text of an earlier one. Background level 1 marks the quit
		// state.
		if (!TextUtils.isEmpty(orderid)) {
			entryTv.getBackground().setLevel(1);
			entryTv.setText(R.string.quit_event);
		} else {
			if (item.anum >= item.pnum) {
				entryTv.setEnabled(false);
				entryTv.setText(R.string.event_full);
			}
		}
		
		if (!TextUtils.isEmpty(item.edate)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			String ndate = sdf.format(date);
			// Both sides use the zero-padded yyyy-MM-dd form, so string order matches date order;
			// today comparing greater means the event day has passed.
			if (ndate.compareTo(item.edate) > 0) {
				entryTv.setEnabled(false);
				entryTv.setText(R.string.event_overdue);
			}
		}
		
		canceled = getIntent().getBooleanExtra("canceled", false);
		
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
			// hotline is set only after the detail response, so taps before then are ignored.
			if (!TextUtils.isEmpty(hotline)) {
				Intent intent = new Intent(Intent.ACTION_DIAL);
				Uri data = Uri.parse("tel:" + hotline);
				intent.setData(data);
				EventMatchInfoActivity.this.startActivity(intent);
			}
			break;
		case R.id.entry:
			// With no order the user joins, and if not logged in the order screen opens only after
			// login succeeds. With an order, the user is asked to quit.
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
			Intent intent = new Intent(EventMatchInfoActivity.this, EventMemberActivity.class);
			// The key must match the one EventMemberActivity reads. members stays null until
			// setData sees users, and that screen returns early when it gets no list.
			intent.putParcelableArrayListExtra("enent_member", (ArrayList<? extends Parcelable>) members);
			startActivity(intent);
			break;
		default:
			break;
		}
		
	}

	private void createOrder() {
		Intent intent = new Intent(EventMatchInfoActivity.this, EventOrderActivity.class);
		intent.putExtra("event_id", eventid);
		intent.putExtra("online_price", onlinePrice);
		if (!TextUtils.isEmpty(hotline)) {
			intent.putExtra("course_phone", hotline);
		}
		// A RESULT_OK from the order screen makes onActivityResult close this screen too.
		startActivityForResult(intent, 0);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted; only the result code is checked.
		if (resultCode == RESULT_OK) {
			finish();
		}
	};
	
	private void cancelOrder() {
		MessageDialogFragment mdf = new MessageDialogFragment();
		mdf.setOnButtonClickListener(EventMatchInfoActivity.this);
		mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.confirm));
		bundle.putString("message", getString(R.string.event_quit_confirm));
		mdf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mdf.show(ft, "");
	}

	@Override
	public void onSuccess(int requestCode, Object requestObject,
			Object responseObj) {
		if (progressDialog != null) {
			// cancel closes the dialog, and clearing the field keeps later callbacks from touching
			// it again.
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
			// RESULT_OK tells the screen that opened this one that the event was left.
			setResult(RESULT_OK);
			finish();
			break;

		default:
			break;
		}
		
	}
	
	private void setData(EventInfoResponse response) {
		EventInfoResponse.EventInfo eventInfo = response.detail;
		// The server's eventid replaces the one from the intent for later orders.
		eventid = eventInfo.eventid;
		title.setTitle(eventInfo.ename);
		ttitleTv.setText(eventInfo.ename);
		
		onlinePrice = eventInfo.olprice;
		
		if (response.epic != null && response.epic.size() > 0) {
			pics = response.epic;
			List<String> picList = new ArrayList<String>();
			int size = response.epic.size();
			for (int i = 0; i < size; i ++) {
				// Picture paths are relative, so each gets the server base prefix before paging.
				// The counter starts at the first picture, e.g. 1/4.
				picList.add("http://203.0.113.10/golf/" + response.epic.get(i).picaddr);
			}
			imageVp.setImages(picList);
			imageVp.setOnPageChangeListener(this);
			picIntroTv.setText(pics.get(0).picintro);
			picNumTv.setText("1/" + response.epic.size());
		}
		if (response.users != null) {
			members = response.users;
			int size;
			// At most six thumbnails are loaded, e.g. 9 members fill slots 0 to 5, but the loop
			// below still searches all members for the current user's order.
			if (response.users.size() > 6) {
				size = 6;
			} else {
				size = response.users.size();
			}
			if (size > 0) {
				photoContainer.setVisibility(View.VISIBLE);
				for(int i = 0; i < size; i ++) {
					ImageLoader.getInstance().displayImage("http://203.0.113.10/golf/" + response.users.get(i).photo, photoList[i]);
				}
			}
			size = response.users.size();
			String userid = UserManager.getInstance().getUserId();
			for (int i = 0; i < size; i ++) {
				User user = response.users.get(i);
				// Finding the logged-in user among the members recovers their orderid; if none
				// matches, the orderid from the intent is kept.
				if (user.userid.equals(userid)) {
					orderid = user.orderid;
					break;
				}
			}
		}
		
		if (!TextUtils.isEmpty(orderid)) {
			entryTv.getBackground().setLevel(1);
			entryTv.setText(R.string.quit_event);
		} else {
			if (eventInfo.anum >= eventInfo.pnum) {
				entryTv.setEnabled(false);
				entryTv.setText(R.string.event_full);
			}
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String ndate = sdf.format(date);
		// Same overdue and canceled checks as initData, run again because the detail may differ
		// from the list item; these also force the button visible.
		if (!TextUtils.isEmpty(eventInfo.edate) && ndate.compareTo(eventInfo.edate) > 0) {
			entryTv.setVisibility(View.VISIBLE);
			entryTv.setEnabled(false);
			entryTv.setText(R.string.event_overdue);
		}
		
		if (canceled) {
			entryTv.setVisibility(View.VISIBLE);
			entryTv.setEnabled(false);
			entryTv.setText(R.string.event_canceled);
		}
		
		String online = getString(R.string.course_price, String.valueOf(eventInfo.olprice));
		// The offline part is the total minus the online part, e.g. price 500 and olprice 100 give
		// 100 online and 400 offline.
		String offline = getString(R.string.course_price, String.valueOf(eventInfo.price - eventInfo.olprice));
		priceTv.setText(getPriceStr(online, offline));
		schedulingTv.setText(eventInfo.plan);
		deadlineTv.setText(eventInfo.regdate + " " + eventInfo.regtime);
		hotline = eventInfo.tel;
		eventdateTv.setText(eventInfo.edate + " " + eventInfo.etime);
		if (response.course != null && response.course.size() > 0) {
			courseTv.setText(response.course.get(0).cname);
		}
		pnumberTv.setText(eventInfo.anum + "/" +  eventInfo.pnum);
		priceIntroTv.setText(eventInfo.pintro);
		remarksTv.setText(eventInfo.eintro);
		vendorTv.setText(eventInfo.vname);
		
	}
	
	@Override
	public void onError(int requestCode, Object requestObject,
			DBHttpResponse response) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		// Shows the server's message from the error response.
		Toast.makeText(this, response.msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onException(int requestCode, Object requestObject,
			int responseCode) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, getString(R.string.net_exception, responseCode), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onButtonClick(int id) {
		switch(id) {
		// Only button id 0 starts the exit request; any other id does nothing. A previous progress
		// dialog is closed before a new one is shown.
		case 0:
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.show();
			CancelOrderRequest request = new CancelOrderRequest(0, orderid);
			AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(request, DBHttpResponse.class);
			new NetAsyncTask(REQUEST_CODE_CANCEL_ORDER, null, "http://203.0.113.10/golf/interface/exiteventInterface", adapter, this)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		}
		
	}

	@Override
	public void onPageSelected(int page, int totalPage) {
		// page is zero-based, so it indexes pics directly and is shown one higher, e.g. page 2 of
		// 5 shows 3/5. pics is set in setData together with the pager images.
		picIntroTv.setText(pics.get(page).picintro);
		picNumTv.setText((page + 1) + "/" + totalPage);
	}
	
	private CharSequence getPriceStr(String online, String offline) {
		String eventPrice = getString(R.string.event_price, online, offline);
		SpannableStringBuilder ssb = new SpannableStringBuilder(eventPrice);
		// Colors the first occurrence of the online text, then searches for the offline text only
		// after that span, so equal amounts still color two separate spans.
		int start = eventPrice.indexOf(online);
		int end = start + online.length();
		ssb.setSpan(new ForegroundColorSpan(priceColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		start = eventPrice.indexOf(offline, end);
		end = start + offline.length();
		ssb.setSpan(new ForegroundColorSpan(priceColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}
}
