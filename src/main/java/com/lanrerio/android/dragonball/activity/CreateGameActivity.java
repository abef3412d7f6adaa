/*
 * Builds a form for proposing a game at a course, then sends it to the server as a
 * CreateGameRequest. onCreate picks a default start time, and initView shows it and wires every
 * choice view to one click handler. Each option group keeps its current view in a selected*Tv
 * field, the course comes back from CourseSearchActivity through onActivityResult, and the
 * price-detail codes are written straight into this activity by the nested dialog fragment.
 * Pressing the title's text button reads all fields, shows a blocking progress dialog and starts a
 * NetAsyncTask whose three callbacks close that dialog.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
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
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.TriParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.CreateGameRequest;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GameInfo;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.search.CourseResult;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CreateGameActivity extends BaseActivity implements
		TitleView.OnTitleViewClickListener, View.OnClickListener,
		DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, ConnectionListener {

	private TextView dateTv;
	private TextView timeTv;
	private EditText priceEt;
	private TextView priceDetailTv;
	private EditText descriptionEt;

	/**
	 * Each option group is a fixed array of views plus a field holding the chosen one;
	 * selectChoice keeps exactly one view of a group marked selected.
	 */
	private TextView[] gamerNum = new TextView[3];
	private TextView selectedGamerNumTv;
	private TextView[] payTypes = new TextView[3];
	private TextView selectedPayTypeTv;
	private TextView[] gameTypes = new TextView[3];
	private TextView selectedGameTypeTv;
	private TextView[] demand = new TextView[4];
	private TextView selectedDemandTv;
	private TextView courseTv;

	/**
	 * Holds the chosen date and time together; the pickers open at its values and write back into
	 * it, and both text views are formatted from it.
	 */
	private Calendar calendar;
	private ParameterTranslate payTrans = new ParameterTranslate(
			R.array.pay_type_2, " ");
	private ParameterTranslate gameTrans = new ParameterTranslate(
			R.array.game_type, " ");
	private ParameterTranslate demandTrans = new ParameterTranslate(
			R.array.demand, " ");
	private TriParameterTranslate priceDetailTrans = new TriParameterTranslate(
			R.array.price_detail_type, " ");

	/**
	 * Output is the date and the time separated by one space, which initView, onDateSet and
	 * onTimeSet split on to fill the two text views.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private ProgressDialog progressDialog;

	/**
	 * Stays null until a course is returned from the search screen; submission is refused while it
	 * is empty.
	 */
	private String courseId;
	/**
	 * Comma-joined codes set by the price-detail dialog; null if that dialog was never confirmed.
	 */
	private String priceDetailCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_game);

		calendar = Calendar.getInstance();
		// The default start is two hours from now, rounded up to the next half hour and kept
		// between 05:30 and the 17 o'clock hour. For example, 14:10 becomes 16:10 and then 16:30;
		// 16:45 becomes 18:45, rounds to 19:00, and since the hour is past 17 moves to 05:30 the
		// next day. Minutes of exactly 0 or 30 are left as they are.
		calendar.setTimeInMillis(System.currentTimeMillis() + 2 * 3600 * 1000);
		int minute = calendar.get(Calendar.MINUTE);
		if (minute > 0 && minute < 30) {
			minute = 30;
			calendar.set(Calendar.MINUTE, minute);
		} else if (minute > 30) {
			minute = 0;
			calendar.set(Calendar.MINUTE, minute);
			calendar.add(Calendar.HOUR_OF_DAY, 1);
		}
		// The hour is read after rounding, so a rollover from the minute step counts; 03:00 gives
		// 05:00, and since the minute is 0 that also becomes 05:30.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (hour > 17) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 5);
			calendar.set(Calendar.MINUTE, 30);
		} else if (hour < 5 || (hour == 5 && minute == 0)) {
			calendar.set(Calendar.HOUR_OF_DAY, 5);
			calendar.set(Calendar.MINUTE, 30);
		}

		initView();
	}

	private void initView() {

		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.create_game);
		title.setTextBtn(R.string.complete);
		title.setOnTitleViewClickListener(this);

		courseTv = (TextView) findViewById(R.id.course);
		courseTv.setOnClickListener(this);

		Date date = calendar.getTime();
		String dates = sdf.format(date);
		String[] dArray = dates.split(" ");

		dateTv = (TextView) findViewById(R.id.game_date);
		dateTv.setText(dArray[0]);
		dateTv.setOnClickListener(this);
		timeTv = (TextView) findViewById(R.id.game_time);
		timeTv.setText(dArray[1]);
		timeTv.setOnClickListener(this);

		gamerNum[0] = (TextView) findViewById(R.id.two);
		gamerNum[1] = (TextView) findViewById(R.id.three);
		gamerNum[2] = (TextView) findViewById(R.id.four);
		// The first view of each group starts selected, so every group has a value even if the
		// user never taps it.
		selectedGamerNumTv = gamerNum[0];
		selectedGamerNumTv.setSelected(true);
		selectedGamerNumTv.setOnClickListener(this);
		gamerNum[0].setOnClickListener(this);
		gamerNum[1].setOnClickListener(this);
		gamerNum[2].setOnClickListener(this);

		priceDetailTv = (TextView) findViewById(R.id.price_detail);
		priceDetailTv.setOnClickListener(this);

		priceEt = (EditText) findViewById(R.id.price);

		payTypes[0] = (TextView) findViewById(R.id.aa);
		payTypes[1] = (TextView) findViewById(R.id.loser);
		payTypes[2] = (TextView) findViewById(R.id.host);
		selectedPayTypeTv = payTypes[0];
		selectedPayTypeTv.setSelected(true);
		selectedPayTypeTv.setOnClickListener(this);
		payTypes[1].setOnClickListener(this);
		payTypes[2].setOnClickListener(this);

		gameTypes[0] = (TextView) findViewById(R.id.anyway);
		gameTypes[1] = (TextView) findViewById(R.id.no_gambling);
		gameTypes[2] = (TextView) findViewById(R.id.gambling);
		selectedGameTypeTv = gameTypes[0];
		selectedGameTypeTv.setSelected(true);
		selectedGameTypeTv.setOnClickListener(this);
		gameTypes[1].setOnClickListener(this);
		gameTypes[2].setOnClickListener(this);

		demand[0] = (TextView) findViewById(R.id.demand_anyway);
		demand[1] = (TextView) findViewById(R.id.opposite_sex);
		demand[2] = (TextView) findViewById(R.id.close_in_age);
		demand[3] = (TextView) findViewById(R.id.close_in_handicap);
		selectedDemandTv = demand[0];
		selectedDemandTv.setSelected(true);
		selectedDemandTv.setOnClickListener(this);
		demand[1].setOnClickListener(this);
		demand[2].setOnClickListener(this);
		demand[3].setOnClickListener(this);

		descriptionEt = (EditText) findViewById(R.id.description);
	}

	@Override
	public void onTextBtnClick(View v) {
		GameInfo gameInfo = new GameInfo();
		if (TextUtils.isEmpty(courseId)) {
			return;
		}
		gameInfo.cid = courseId;
		gameInfo.bdate = dateTv.getText().toString();
		gameInfo.btime = timeTv.getText().toString();

		// The chosen player-count view's label is parsed as the number, so those labels must be
		// plain digits.
		gameInfo.pnum = Integer.valueOf(selectedGamerNumTv.getText().toString());

		String price = priceEt.getText().toString();
		// A price with anything but digits aborts silently, as does a missing course above; no
		// message is shown.
		if (!TextUtils.isDigitsOnly(price)) {
			return;
		}
		gameInfo.fee = priceEt.getText().toString();
		gameInfo.feecon = priceDetailCode;
		String payTv = selectedPayTypeTv.getText().toString();
		// Each selected label is passed through its ParameterTranslate before being stored in the
		// request.
		gameInfo.feetype = payTrans.encodeValue(payTv);
		String gameTv = selectedGameTypeTv.getText().toString();
		gameInfo.brule = gameTrans.encodeValue(gameTv);
		String demandTv = selectedDemandTv.getText().toString();
		gameInfo.breq = demandTrans.encodeValue(demandTv);
		String description = descriptionEt.getText().toString();
		if (description == null) {
			description = "";
		}
		gameInfo.bintro = description;

		// Not cancelable, so the form cannot be submitted again until one of the three callbacks
		// below closes it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.show();
		CreateGameRequest request = new CreateGameRequest(gameInfo);
		AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
				request, DBHttpResponse.class);
		NetAsyncTask task = new NetAsyncTask(
				"http://203.0.113.10/golf/interface/saveBallInterface",
				adapter, this);
		// Runs on the shared thread pool; the outcome comes back through onSuccess, onError or
		// onException on this activity.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	public void onImageBtnClick(View v) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.course:
			Intent searchCourseintent = new Intent(this,
					CourseSearchActivity.class);
			// The flag makes CourseSearchActivity finish with RESULT_OK and a "selected_course"
			// extra instead of opening the reservation screen.
			searchCourseintent.putExtra("course_search_return", true);
			startActivityForResult(searchCourseintent, 0);
			break;
		case R.id.game_date:
			DatePickerDialog dateDialog = new DatePickerDialog(this, this,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
			dateDialog.show();
			break;
		case R.id.game_time:
			TimePickerDialog timePickerDialog = new TimePickerDialog(this,
					this, calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), true);
			timePickerDialog.show();
			break;
		case R.id.two:
		case R.id.three:
		case R.id.four:
			TextView view = (TextView) v;
			selectedGamerNumTv = selectChoice(view, gamerNum);
			break;
		case R.id.price_detail:
			// A new fragment each time; its OK button fills priceDetailCode and priceDetailTv.
			PriceDetailSelectorDialogFragment dialog = new PriceDetailSelectorDialogFragment();
			dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			dialog.show(ft, "");
			break;
		case R.id.aa:
		case R.id.loser:
		case R.id.host:
			view = (TextView) v;
			selectedPayTypeTv = selectChoice(view, payTypes);
			break;
		case R.id.anyway:
		case R.id.no_gambling:
		case R.id.gambling:
			view = (TextView) v;
			selectedGameTypeTv = selectChoice(view, gameTypes);
			break;
		case R.id.demand_anyway:
		case R.id.opposite_sex:
		case R.id.close_in_age:
		case R.id.close_in_handicap:
			view = (TextView) v;
			selectedDemandTv = selectChoice(view, demand);
			break;
		default:
			break;
		}
	}

	/**
	 * Marks tv selected and every other view of the group unselected, and returns tv so the caller
	 * can store it as the group's choice.
	 */
	private TextView selectChoice(TextView tv, TextView[] tvArray) {
		for (int i = 0; i < tvArray.length; i++) {
			if (tv == tvArray[i]) {
				tvArray[i].setSelected(true);
			} else {
				tvArray[i].setSelected(false);
			}
		}
		return tv;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is Activity.RESULT_OK; cancelling the search leaves the earlier course name and id
		// unchanged.
		if (resultCode == -1 && data != null) {
			CourseResult course = (CourseResult) data
					.getSerializableExtra("selected_course");
			if (course != null) {
				courseId = course.courseId;
				courseTv.setText(course.courseName);
			}

		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Only the date fields change, so a time picked earlier is kept; the full value is
		// reformatted and just its date part shown.
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		Date date = calendar.getTime();
		String dates = sdf.format(date);
		String[] dArray = dates.split(" ");
		dateTv.setText(dArray[0]);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Mirrors onDateSet, but only the time part of the formatted value is shown.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		Date date = calendar.getTime();
		String dates = sdf.format(date);
		String[] dArray = dates.split(" ");
		timeTv.setText(dArray[1]);
	}

	/**
	 * Confirming writes priceDetailCode and priceDetailTv of the hosting CreateGameActivity.
	 * Each opening creates a new fragment, and all six choices start unselected.
	 */
	public static class PriceDetailSelectorDialogFragment extends DialogFragment
			implements View.OnClickListener {

		/**
		 * Filled in onCreateView in layout order; their selected state records the user's picks.
		 */
		private TextView[] choices = new TextView[6];

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Clears the window background so only the inflated layout is visible.
			getDialog().getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));

			View view = inflater.inflate(
					R.layout.dialog_price_detail_selector, container, false);
			choices[0] = (TextView) view.findViewById(R.id.pay_for_green);
			choices[1] = (TextView) view.findViewById(R.id.pay_for_tip);
			choices[2] = (TextView) view.findViewById(R.id.pay_for_buggy);
			choices[3] = (TextView) view.findViewById(R.id.pay_for_caddie);
			choices[4] = (TextView) view.findViewById(R.id.pay_for_meal);
			choices[5] = (TextView) view.findViewById(R.id.pay_for_store);

			for (int i = 0; i < choices.length; i++) {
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
				// Relies on the host being a CreateGameActivity; the cast fails for any other
				// host.
				CreateGameActivity activity = (CreateGameActivity) getActivity();
				activity.priceDetailCode = "";
				// Codes are joined with "," and marks with "/", each with a leading separator that
				// is stripped below. With two picks whose codes are X and Y, the code string grows
				// ",X" then ",X,Y" and becomes "X,Y". Labels with no code are skipped, and if
				// nothing is picked both strings end empty.
				String markArray = "";
				for (int i = 0; i < choices.length; i++) {
					if (choices[i].isSelected()) {
						String value = choices[i].getText().toString();
						String code = activity.priceDetailTrans.encodeValue(value);
						if (code != null) {
							activity.priceDetailCode += "," + code;
							String mark = activity.priceDetailTrans.getMark(code);
							markArray += "/" + mark;
						}
					}
				}
				activity.priceDetailCode = activity.priceDetailCode.replaceFirst(",", "");
				markArray = markArray.replaceFirst("/", "");
				activity.priceDetailTv.setText(markArray);
				dismiss();
				break;
			default:
				// Any other clicked view is one of the six choices, which toggle independently, so
				// several can be picked.
				v.setSelected(!v.isSelected());
				break;
			}

		}
	}

	/**
	 * RESULT_OK tells the caller a game was created; the screen then closes.
	 */
	@Override
	public void onSuccess(int requestCode, Object requestObject,
			Object responseObj) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, "成功发起约球", Toast.LENGTH_SHORT).show();
		setResult(-1);
		finish();
	}

	/**
	 * On a failed request the form stays open with its values, so the user can submit again.
	 */
	@Override
	public void onError(int requestCode, Object requestObject,
			DBHttpResponse responseObj) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, "发起失败", Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onException(int requestCode, Object requestObject,
			int errorType) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, "发起失败", Toast.LENGTH_SHORT).show();
	}

}
