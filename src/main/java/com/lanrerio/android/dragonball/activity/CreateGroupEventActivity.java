/*
 * Builds an event form for the chat whose id arrives as the multichat_id extra, and posts the
 * event to the server. The shared calendar holds the chosen start time, starting two hours ahead.
 * The date and time pickers update it, and two labels show its formatted parts. A course is chosen
 * through CourseSearchActivity, and the nested dialog fragment writes fee conditions directly into
 * the activity's priceDetailCode and label. onTextBtnClick checks the fields in order, stops at
 * the first failure with a toast, and otherwise starts one network request whose callbacks close
 * the progress dialog and then finish with RESULT_OK or show a failure toast.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.TriParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.CreateGroupEventRequest;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GroupEventInfo;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.search.CourseResult;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.utils.ChatUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CreateGroupEventActivity extends BaseActivity implements TitleView.OnTitleViewClickListener, View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ConnectionListener {

	private int eventType;
	private Calendar calendar;
	private String multichatid;
	private String courseId;
	/**
	 * The formatted text splits on its single space into a yyyy-MM-dd part for dateTv and an HH:mm
	 * part for timeTv. initView, onDateSet and onTimeSet all rely on that split.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private EditText nameEt;
	private TextView courseTv;
	private TextView dateTv;
	private TextView timeTv;
	private TextView priceDetailTv;
	/**
	 * Comma-joined fee codes from the price dialog. It is null until the dialog's OK is pressed
	 * and is sent as feecon without checks.
	 */
	private String priceDetailCode;
	/**
	 * Translates between the dialog's choice labels, their codes and their short marks, using
	 * R.array.price_detail_type.
	 */
	private TriParameterTranslate priceDetailTrans = new TriParameterTranslate(R.array.price_detail_type, " ");
	private EditText memberCountEt;
	private EditText priceEt;
	private EditText prizeEt;
	private EditText descriptionEt;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group_event);
		calendar = Calendar.getInstance();
		// 2 * 3600 * 1000 is 7,200,000 ms, so the default start is two hours from now. It passes
		// the not-in-the-past check unless the user moves it earlier.
		calendar.setTimeInMillis(System.currentTimeMillis() + 2 * 3600 * 1000);
		multichatid = getIntent().getStringExtra("multichat_id");
		// Without a chat id there is nothing to attach the event to, so the screen closes and
		// initView is never called.
		if(TextUtils.isEmpty(multichatid))
			finish();
		else{
			// Team chats get event type 2 and other chats type 1, as decided by ChatUtil.isTeam.
			if(ChatUtil.isTeam(multichatid)==true)
				eventType = 2;
			else
				eventType = 1;
			initView();
		}
	}

	private void initView() {
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.create_group_event_title);
		title.setTextBtn(R.string.create_group_event);
		title.setOnTitleViewClickListener(this);
		nameEt = (EditText) findViewById(R.id.event_name);
		courseTv = (TextView) findViewById(R.id.course);
		courseTv.setOnClickListener(this);
		Date date = calendar.getTime();
		String [] dateArray = sdf.format(date).split(" ");
		dateTv = (TextView) findViewById(R.id.event_date);
		dateTv.setText(dateArray[0]);
		dateTv.setOnClickListener(this);
		timeTv = (TextView) findViewById(R.id.start_time);
		timeTv.setText(dateArray[1]);
		timeTv.setOnClickListener(this);
		memberCountEt = (EditText) findViewById(R.id.event_member_count);
		priceDetailTv = (TextView) findViewById(R.id.price_detail);
		priceDetailTv.setOnClickListener(this);
		priceEt = (EditText) findViewById(R.id.price);
		prizeEt = (EditText) findViewById(R.id.event_prize);
		descriptionEt = (EditText) findViewById(R.id.description);
	}

	@Override
	public void onTextBtnClick(View view) {
		GroupEventInfo info = new GroupEventInfo();
		info.gtid = multichatid;
		info.etype = eventType;
		String eventName = nameEt.getText().toString();
		if(TextUtils.isEmpty(eventName)){
			Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
			return;
		}else
			info.ename = eventName;
		if(TextUtils.isEmpty(courseId)){
			Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
			return;
		}else
			info.cid = courseId;
		// bdate and btime come from the label texts, while the past check below uses calendar.
		// onDateSet and onTimeSet keep the two in step.
		info.bdate = dateTv.getText().toString();
		info.btime = timeTv.getText().toString();
		if(TextUtils.isEmpty(info.bdate)||TextUtils.isEmpty(info.btime)){
			Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		Calendar cal = Calendar.getInstance();
		// Compares the chosen start with the current moment, so a form left open past its start
		// time is also refused.
		if(calendar.before(cal)){
			Toast.makeText(this, R.string.date_error_tip, Toast.LENGTH_SHORT).show();
			return;
		}
		String pnum = memberCountEt.getText().toString();
		// The member count must be non-empty digits that fit in an int; anything else is refused
		// with the same toast.
		if(!TextUtils.isEmpty(pnum) && TextUtils.isDigitsOnly(pnum)){
			try{
				info.pnum = Integer.valueOf(pnum);
			}catch(NumberFormatException e){
				Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
				return;
			}
		}else{
			Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		String price = priceEt.getText().toString();
		// The price must be digits only, so values with decimals or signs, such as 12.5 or -3, are
		// refused.
		if(TextUtils.isDigitsOnly(price))
			info.fee = price;
		else{
			Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// feecon and award are not validated and are sent even when null or empty.
		info.feecon = priceDetailCode;
		info.award = prizeEt.getText().toString();
		String description = descriptionEt.getText().toString();
		if(TextUtils.isEmpty(description)){
			Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
			return;
		}else 
			info.intro = description;
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.show();
		AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(new CreateGroupEventRequest(info), DBHttpResponse.class);
		// This constructor takes no request code or request object, and the callbacks below ignore
		// both arguments.
		new NetAsyncTask("http://203.0.113.10/golf/interface/newgroupeventInterface", adapter, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.price_detail:
			PriceDetailSelectorDialogFragment dialog = new PriceDetailSelectorDialogFragment();
			// A new fragment is created each time, so earlier toggles are not restored. OK always
			// rebuilds the code from the current toggles.
			dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			dialog.show(ft, "");
			break;
		case R.id.course:
			Intent intent = new Intent(this,CourseSearchActivity.class);
			// The course_search_return flag is set for CourseSearchActivity. Its result comes back
			// under request code 0, the only code this activity starts with, so onActivityResult
			// does not check requestCode.
			intent.putExtra("course_search_return", true);
			startActivityForResult(intent, 0);
			break;
		case R.id.event_date:
			// Both pickers open at the calendar's current values. The time picker uses the 24-hour
			// clock to match the HH:mm label.
			DatePickerDialog dateDialog = new DatePickerDialog(this, this,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dateDialog.show();
			break;
		case R.id.start_time:
			TimePickerDialog timePickerDialog = new TimePickerDialog(this, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
			timePickerDialog.show();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			// A result without a selected_course extra leaves the previous course in place.
			CourseResult  result=(CourseResult)data.getSerializableExtra("selected_course");
			if (result != null) {
				courseId = result.courseId;
				courseTv.setText(result.courseName);
			}
		}
	}
	
	@Override
	public void onImageBtnClick(View view) {
	}
	
	public static class PriceDetailSelectorDialogFragment extends DialogFragment implements View.OnClickListener{
		
		/**
		 * One entry for each fee toggle in the dialog layout, in the order set in onCreateView.
		 */
		private TextView [] choices = new TextView[6];

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Color value 0 is fully transparent, so only the inflated layout's own background
			// shows.
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
			View view = inflater.inflate(R.layout.dialog_price_detail_selector, container, false);
			choices[0] = (TextView) view.findViewById(R.id.pay_for_green);
			choices[1] = (TextView) view.findViewById(R.id.pay_for_tip);
			choices[2] = (TextView) view.findViewById(R.id.pay_for_buggy);
			choices[3] = (TextView) view.findViewById(R.id.pay_for_caddie);
			choices[4] = (TextView) view.findViewById(R.id.pay_for_meal);
			choices[5] = (TextView) view.findViewById(R.id.pay_for_store);
			for(int i = 0;i < choices.length;i++){
				choices[i].setOnClickListener(this);
			}
			view.findViewById(R.id.cancel).setOnClickListener(this);
			view.findViewById(R.id.ok).setOnClickListener(this);
			return view;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				dismiss();
				break;
			case R.id.ok:
				CreateGroupEventActivity activity = (CreateGroupEventActivity) getActivity();
				activity.priceDetailCode = "";
				String markArray = "";
				// Each selected choice's label is encoded, and labels with no code are skipped.
				// With codes A and B selected, the loop builds ",A,B" and "/markA/markB".
				for(int i = 0;i < choices.length;i++){
					if(choices[i].isSelected()){
						String value = choices[i].getText().toString();
						String code = activity.priceDetailTrans.encodeValue(value);
						if(code != null){
							activity.priceDetailCode += ("," + code);
							String mark = activity.priceDetailTrans.getMark(code);
							markArray += "/" + mark;
						}
					}
				}
				// replaceFirst removes only the leading separator, turning ",A,B" into "A,B". With
				// nothing selected, both strings stay empty and the label is cleared.
				activity.priceDetailCode = activity.priceDetailCode.replaceFirst(",", "");
				markArray = markArray.replaceFirst("/", "");
				activity.priceDetailTv.setText(markArray);
				dismiss();
				break;
			default:
				// Any other clicked view is one of the six choices. Clicking toggles its selected
				// state, which OK then reads.
				v.setSelected(!v.isSelected());
				break;
			}
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Only the date fields change, so the chosen hour and minute are kept. The label is
		// redrawn from the formatted calendar.
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		Date date = calendar.getTime();
		String [] dArray = sdf.format(date).split(" ");
		dateTv.setText(dArray[0]);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Seconds and milliseconds from the initial now-plus-two-hours value are kept, so the past
		// check compares to the millisecond.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		Date date = calendar.getTime();
		String [] dArray = sdf.format(date).split(" ");
		timeTv.setText(dArray[1]);
	}

	@Override
	public void onSuccess(int requestCode, Object requestObject,
			Object responseObj) {
		if(progressDialog != null){
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, R.string.group_evnet_create_success, Toast.LENGTH_SHORT).show();
		// RESULT_OK tells the calling screen that an event was added.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onError(int requestCode, Object requestObject,
			DBHttpResponse response) {
		if(progressDialog != null){
			progressDialog.cancel();
			progressDialog = null;
		}
		// The form stays open with its values, so the user can send again.
		Toast.makeText(this, R.string.group_evnet_create_failed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onException(int requestCode, Object requestObject,
			int responseCode) {
		if(progressDialog != null){
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, R.string.group_evnet_create_failed, Toast.LENGTH_SHORT).show();
	}
}
