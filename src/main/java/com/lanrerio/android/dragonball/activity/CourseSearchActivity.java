/*
 * Lets the user find a course by typing. Every edit of the search field is passed to the shared
 * SearchManager singleton, whose results arrive as messages on this screen's handler and are
 * pushed into the list adapter. The handler must be registered with SearchManager before the first
 * query is issued, and onCreate does them in that order. Tapping a result either returns it to the
 * caller or opens ReserveCourseActivity, depending on a flag read from the launching intent.
 */
package com.lanrerio.android.dragonball.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.ResultListAdapter;
import com.lanrerio.android.dragonball.search.CourseResult;
import com.lanrerio.android.dragonball.search.SearchManager;

import java.util.ArrayList;

public class CourseSearchActivity extends BaseActivity implements
		TextWatcher, AdapterView.OnItemClickListener {

	private ResultListAdapter adapter;
	/**
	 * True when the launching intent set "course_search_return"; stays false if that extra is
	 * absent or there is no intent.
	 */
	private boolean isReturn;

	private Handler mainHandler;

	@Override
	protected void onDestroy() {
		// Drop pending results and hand the singleton a handler that does not reference this screen.
		mainHandler.removeCallbacksAndMessages(null);
		SearchManager.getInstance().setMainHandler(new Handler());
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_course_search);

		initView();

		Intent data = getIntent();
		if (data != null) {
			isReturn = data.getBooleanExtra("course_search_return", false);
		}

		// Runs on the main thread; each message's obj is taken as the whole result list and
		// replaces the adapter's data.
		mainHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				ArrayList<CourseResult> result = (ArrayList<CourseResult>) msg.obj;
				adapter.setData(result);
			}

		};
		SearchManager.getInstance().setMainHandler(mainHandler);

		// Issued after the handler is set so its results reach this screen; the text watcher only
		// fires on edits, so without this call nothing is queried until the user types.
		SearchManager.getInstance().query(null);
	}

	private void initView() {
		EditText searchEt = (EditText) findViewById(R.id.search);
		searchEt.addTextChangedListener(this);

		ListView list = (ListView) findViewById(R.id.result);
		adapter = new ResultListAdapter(this, null);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit, so each keystroke starts a new query with the whole current text.
		SearchManager.getInstance().query(s.toString());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CourseResult result = (CourseResult) adapter.getItem(position);
		// -1 is the value of Activity.RESULT_OK; the caller reads the CourseResult from the
		// "selected_course" extra. In the other branch only the id and name are forwarded, and
		// this screen closes so going back does not return to it.
		if (isReturn) {
			Intent data = new Intent();
			data.putExtra("selected_course", result);
			setResult(-1, data);
			finish();
		} else {
			Intent intent = new Intent(this, ReserveCourseActivity.class);
			intent.putExtra("course_id", result.getCourseId());
			intent.putExtra("course_name", result.getCourseName());
			startActivity(intent);
			finish();
		}
	}

}
