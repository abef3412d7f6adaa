/*
 * Shows one course's reservation screen: course photos, a date and time, and the vendors available
 * at that time. The course id and an optional date and time come from the intent. initDate builds
 * the calendar and dateArray, the formatted pieces that feed both the labels and the HTTP request
 * in getVendorList. The date and time pickers update calendar and dateArray and fetch again, and
 * vendorRequestId drops any response that is not from the newest request. Tapping a vendor avatar
 * requires login and then opens ReserveOrderActivity with the chosen date and time.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.adapter.VendorListAdapter;
import com.lanrerio.android.dragonball.bean.Location;
import com.lanrerio.android.dragonball.bean.net.CourseDetail;
import com.lanrerio.android.dragonball.bean.net.CourseDetailRequest;
import com.lanrerio.android.dragonball.bean.net.CourseDetailResponse;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.customview.ImageViewPager;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.MapUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReserveCourseActivity extends BaseActivity implements ConnectionListener, View.OnClickListener,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,OnAvatarClickListener {

	/**
	 * Formats into five space-separated pieces that the class reads by index: 0 yyyy-MM-dd for
	 * requests, 1 month and day, 2 weekday, 3 HH:mm, 4 the AM/PM marker.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd MM月dd日 E HH:mm a" );
	private int dtcolor;
	private ImageViewPager imageVp;
	private TextView dateTv;
	private TextView timeTv;
	private ListView vendorList;
	private ProgressDialog progressDialog;
	// Only the vendor request with the latest id may update the screen.
	private int vendorRequestId;
	private VendorListAdapter adapter;
	
	private Calendar calendar;
	private String[] dateArray;
	/**
	 * Without a non-empty course id, onCreate sets nothing up and the layout stays empty.
	 */
	private String courseId;
	
	private Location courseLocation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reserve_course);
		Intent intent = getIntent();
		if (intent != null) {
			courseId = intent.getStringExtra("course_id");
			if (!TextUtils.isEmpty(courseId)) {
				// Must run before initView and getVendorList, which both read dateArray.
				initDate();
				initView();
				getVendorList();
			}
		}

	}

	private void getVendorList() {
		// An open dialog is dismissed first, so repeated picker changes leave only one on screen.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		AbsConnectionAdapter<CourseDetailResponse> adapter = new JsonConnectionAdapter<CourseDetailResponse>(
				new CourseDetailRequest(courseId, dateArray[0], dateArray[3]),CourseDetailResponse.class);
		// Each call takes a new id. If the date changes twice quickly, the calls get ids 2 and 3,
		// and a late reply to request 2 is dropped by the checks below.
		final int requestId = ++vendorRequestId;
		// The thread-pool executor lets this task run alongside other AsyncTasks rather than wait
		// in the serial queue.
		new NetAsyncTask("http://203.0.113.10/golf/interface/coursedetailInterface", adapter, new ConnectionListener() {

			@Override
			public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
				if (requestId == vendorRequestId) {
					ReserveCourseActivity.this.onSuccess(requestCode, requestObject, responseObj);
				}
			}

			@Override
			public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
				if (requestId == vendorRequestId) {
					ReserveCourseActivity.this.onError(requestCode, requestObject, response);
				}
			}

			@Override
			public void onException(int requestCode, Object requestObject, int responseCode) {
				if (requestId == vendorRequestId) {
					ReserveCourseActivity.this.onException(requestCode, requestObject, responseCode);
				}
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDestroy() {
		// Responses that arrive after this are ignored.
		vendorRequestId++;
		// The dialog is dismissed here because no ignored response will reach the callbacks that
		// would otherwise close it.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		super.onDestroy();
	}

	private void initView() {
		dtcolor = getResources().getColor(R.color.new_color5);
		// Reading course_id succeeded, so the intent has extras here.
		String name = getIntent().getExtras().getString("course_name");
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(name);
		imageVp = (ImageViewPager) findViewById(R.id.image_pager);
		dateTv = (TextView) findViewById(R.id.date);
		dateTv.setText(getDTStr(dateArray[1], dateArray[2]));
		timeTv = (TextView) findViewById(R.id.time);
		timeTv.setText(getDTStr(dateArray[3], dateArray[4]));
		vendorList = (ListView) findViewById(R.id.vendor_list);
		// Starts with no data; onSuccess fills it.
		adapter = new VendorListAdapter(this, null);
		adapter.setOnAvatarClickListener(this);
		vendorList.setAdapter(adapter);
		findViewById(R.id.location).setOnClickListener(this);
		findViewById(R.id.detail).setOnClickListener(this);
		dateTv.setOnClickListener(this);
		timeTv.setOnClickListener(this);
	}
	
	/**
	 * Fills the dt_tip text with both parts and colours its first str1.length() characters with
	 * dtcolor.
	 */
	private CharSequence getDTStr(String str1, String str2) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.dt_tip, str1, str2));
		ssb.setSpan(new ForegroundColorSpan(dtcolor), 0, str1.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	private void initDate() {
		calendar = Calendar.getInstance();
		Intent intent = getIntent();
		// When both extras parse as yyyy-MM-dd HH:mm, they are used as given without rounding to a
		// half hour.
		String tdate = intent.getStringExtra("tdate");
		String ttime = intent.getStringExtra("ttime");
		
		if (!TextUtils.isEmpty(tdate) && !TextUtils.isEmpty(ttime)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				Date date = sdf.parse(tdate + " " + ttime);
				calendar.setTime(date);
				dateArray = this.sdf.format(date).split(" ");
				return;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// 默认两小时后，按半点取整，限定在5:30到当天18点之间
		calendar.setTimeInMillis(System.currentTimeMillis() + 2 * 60 * 60 * 1000);
		// Rounds up to the half hour: 10:10 now gives 12:10, which becomes 12:30; 12:40 becomes
		// 13:00; times exactly on :00 or :30 stay as they are.
		int minute = calendar.get(Calendar.MINUTE);
		if (minute > 0 && minute < 30) {
			minute = 30;
			calendar.set(Calendar.MINUTE, minute);
		} else if (minute > 30) {
			minute = 0;
			calendar.set(Calendar.MINUTE, minute);
			calendar.add(Calendar.HOUR_OF_DAY, 1);
		} 
	
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// 18:00 or later moves to 05:30 the next day; 17:40 rounds to 18:00 and so becomes 05:30
		// tomorrow. Before 05:00, or at exactly 05:00, becomes 05:30 the same day.
		if (hour > 17) {
			calendar.add(Calendar.DATE, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 5);
			calendar.set(Calendar.MINUTE, 30);
		} else if (hour < 5 || (hour == 5 && minute == 0)) {
			calendar.set(Calendar.HOUR_OF_DAY, 5);
			calendar.set(Calendar.MINUTE, 30);
		}
		Date date = calendar.getTime();
		dateArray = sdf.format(date).split(" ");
	}

	@Override
	public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}

		CourseDetailResponse response = (CourseDetailResponse) responseObj;
		// An empty result leaves the earlier photos and vendors on screen.
		if (response.rows == null || response.rows.size() == 0) {
			return;
		}
		
		CourseDetail detail = response.rows.get(0);
		// Stays null until the first successful response, so a location tap before then does
		// nothing.
		courseLocation = new Location();
		courseLocation.setLongitude(detail.lon);
		courseLocation.setLatitude(detail.lat);
		if (detail.coursepic != null) {
			List<String> picList = new ArrayList<String>();
			for (int i = 0, size = detail.coursepic.size(); i < size; i++) {
				// Each picture path from the response is joined to the server's base URL.
				picList.add("http://203.0.113.10/golf/" + detail.coursepic.get(i).picadrr);
			}
			imageVp.setImages(picList);
		}
		// The adapter is given the HH:mm time before the vendor data.
		adapter.setTime(dateArray[3]);
		adapter.setData(detail.vendor);
	}

	@Override
	public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
		// Errors and exceptions only close the dialog; the list keeps its previous data.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	@Override
	public void onException(int requestCode, Object requestObject, int responseCode) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.location:
			if (courseLocation != null) {
				MapUtil.startNavigationView(this, courseLocation);
			}
			break;
		case R.id.detail:
			Intent intent = new Intent(this, CourseInformationActivity.class);
			intent.putExtra("course_id", courseId);
			startActivity(intent);
			break;
		case R.id.date:
			// Seeded from calendar, whose months are zero-based just as DatePickerDialog expects.
			DatePickerDialog dateDialog = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
			dateDialog.show();
			break;
		case R.id.time:
			// The picker opens in 24-hour mode at the current hour and minute.
			TimePickerDialog timePickerDialog = new TimePickerDialog(this, this, calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), true);
			timePickerDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Only the date changes; the hour and minute stay, so pieces 3 and 4 of dateArray are left
		// alone.
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DATE, dayOfMonth);
		Date date = calendar.getTime();
		String[] dArray = sdf.format(date).split(" ");
		dateArray[0] = dArray[0];
		dateArray[1] = dArray[1];
		dateArray[2] = dArray[2];
		dateTv.setText(getDTStr(dateArray[1], dateArray[2]));
		getVendorList();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		int min;
		// Snaps to the nearest half hour: :00–:14 become :00, :15–:44 become :30, and :45–:59
		// become the next hour. 23:50 becomes 00:00 on the next date, since the lenient calendar
		// rolls hour 24 over.
		if (minute < 15) {
			min = 0;
		} else if (minute >= 15 && minute < 45) {
			min = 30;
		} else {
			min = 0;
			hourOfDay = hourOfDay + 1;
		}
		
		// All five pieces are refreshed because rounding up from 23:45 or later can move the date.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, min);
		Date date = calendar.getTime();
		String[] dArray = sdf.format(date).split(" ");
		dateArray[0] = dArray[0];
		dateArray[1] = dArray[1];
		dateArray[2] = dArray[2];
		dateArray[3] = dArray[3];
		dateArray[4] = dArray[4];
		dateTv.setText(getDTStr(dateArray[1], dateArray[2]));
		timeTv.setText(getDTStr(dateArray[3], dateArray[4]));
		getVendorList();
	}

	@Override
	public void onAavatarClick(final int position) {
	    // A logged-out user must log in first; position is captured so the reservation continues
	    // after login succeeds.
	    if (UserManager.getInstance().isLogIn()) {
	    	onReserveClick(position);
	    } else {
	    	UserManager.getInstance().startLogIn(new UserManager.LoginAction() {
				
				@Override
				public void onLoginSuccessAction() {
					onReserveClick(position);
				}
			});
	    }
		
	}

	private void onReserveClick(int position) {
		// The date and time are passed in the same tdate and ttime form that initDate parses.
		CourseDetail.VendorItem item = adapter.getItem(position);
		Intent intent = new Intent(this, ReserveOrderActivity.class);
		intent.putExtra("vendor", item);
		intent.putExtra("tdate", dateArray[0]);
		intent.putExtra("ttime", dateArray[3]);
		intent.putExtra("course_id", courseId);
		startActivity(intent);
	}
}
