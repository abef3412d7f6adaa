/*
 * Shows a pull-to-refresh list of discounted courses near the user's current location for one of
 * the next seven days, limited to a province chosen from the title button. The tabs built in
 * initView each carry a yyyy-MM-dd date tag. Choosing a tab or a province, or making a refresh
 * gesture, resets or advances page and calls getCourseList, which waits for a location fix before
 * sending the request. The response callbacks replace or extend the adapter's rows and set the
 * volatile updateFinished flag, which the list's background refresh tasks poll to learn when
 * loading is done.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.DiscountListAdapter;
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.CourseListItem;
import com.lanrerio.android.dragonball.bean.net.CourseListRequest;
import com.lanrerio.android.dragonball.bean.net.CourseListResponse;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.constant.LocationConstant;
import com.lanrerio.android.dragonball.customview.PullToRefreshListView;
import com.lanrerio.android.dragonball.customview.RefreshableListView;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.MenuDialogFragment;
import com.lanrerio.android.dragonball.location.LocationServer;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DiscountListActivity extends BaseActivity implements View.OnClickListener, ConnectionListener,OnAvatarClickListener,AdapterView.OnItemClickListener,TitleView.OnTitleViewClickListener{
    private DiscountListAdapter adapter;
    private TextView selectedTv;
    private PullToRefreshListView discountList;
    /**
     * 1-based page of results; page 1 replaces the list and higher pages append to it.
     */
    private int page = 1;
    /**
     * Set by the network callbacks, checked by onUpdateStart so that requests do not overlap, and
     * polled by the refresh tasks' background threads, hence volatile. It starts false while the
     * request from onCreate is pending.
     */
    private volatile boolean updateFinished;
    private int offset;
    private TitleView title;
    /**
     * Converts between province names and the codes in R.array.province_code.
     */
    private ParameterTranslate provinceTrans = new ParameterTranslate(R.array.province_code," ");
    private TextView[] week = new TextView[7];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount_list);
        
        initView();
        getCourseList();
    }

    private void initView(){
        title = (TitleView)findViewById(R.id.title);
        title.setTitle(R.string.on_sale);
        title.setTextBtn(LocationConstant.getInstance().getProvincename());
        title.setTextBtnRightDrawable(R.drawable.icon_discovery_city_arrow);
        title.setOnTitleViewClickListener(this);
        
        week[0] = (TextView)findViewById(R.id.tab1);
        week[1] = (TextView)findViewById(R.id.tab2);
        week[2] = (TextView)findViewById(R.id.tab3);
        week[3] = (TextView)findViewById(R.id.tab4);
        week[4] = (TextView)findViewById(R.id.tab5);
        week[5] = (TextView)findViewById(R.id.tab6);
        week[6] = (TextView)findViewById(R.id.tab7);
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so offset starts between 0 and 6 and indexes
        // R.array.week.
        offset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        TypedArray array = getResources().obtainTypedArray(R.array.week);
        // Tab i shows the weekday i days from today and is tagged with that date. For example, on
        // a Thursday offset starts at 4, so the labels use indices 4, 5, 6, 0, 1, 2, 3 and the
        // tags run from today through six days ahead.
        for(int i = 0; i < week.length; i++){
            offset = offset % 7;
            week[i].setText(array.getString(offset));
            Date date = calendar.getTime();
            week[i].setTag(sdf.format(date));
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            week[i].setOnClickListener(this);
            offset++;
        }
        // The TypedArray must be recycled once the labels are read.
        array.recycle();
        // Today's tab starts selected, so the request from onCreate uses today's date.
        selectedTv = week[0];
        selectedTv.setSelected(true);
        
        discountList = (PullToRefreshListView)findViewById(R.id.course_list);
        adapter = new DiscountListAdapter(this, null);
        adapter.setOnAvatarClickListener(this);
        discountList.setAdapter(adapter);
        discountList.setOnItemClickListener(this);
        discountList.addPushUpRefreshFeature(this);
        discountList.addPullDownRefreshFeature(this);
        discountList.setOnPushUpUpdateTask(pullTask);
        discountList.setOnUpdateTask(updateTask);
    }

    @Override
    public void onClick(View v) {
        // Tapping the tab that is already selected does nothing.
        if(v != selectedTv){
            selectedTv.setSelected(false);
            selectedTv = (TextView)v;
            selectedTv.setSelected(true);
            updateFinished = false;
            page = 1;
            getCourseList();
            // The refresh animation starts after the request is sent; with updateFinished false,
            // its start hook cannot send a second request, and its background wait ends when this
            // request's callback arrives.
            discountList.startUpdateImmediate();
        }
    }
    
    private void setProvince(){
        MenuDialogFragment mdf = new MenuDialogFragment(0);
        mdf.setOnSingleChoiceClickListener(new MenuDialogFragment.OnSingleChoiceClickListener() {
            @Override
            public void onSingleChoiceClick(int id, Object obj, int i) {
                String province = obj.toString();
                title.setTextBtn(province);
                // The province is saved as both code and name in LocationConstant before page 1 is
                // reloaded.
                LocationConstant.getInstance().setProvince(provinceTrans.encodeValue(province), province);
                page = 1;
                getCourseList();
            }
        });
        mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.province));
        ArrayList<String> menuItem = new ArrayList<String>();
        // The menu lists every province name that provinceTrans holds.
        for(int i = 0; i < provinceTrans.getValues().length; i++){
            menuItem.add(provinceTrans.getValues()[i]);
        }
        bundle.putStringArrayList("menu_item", menuItem);
        mdf.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        mdf.show(ft, "");
    }
    
    private void getCourseList(){
        // The request is built inside the location callback, so it carries fresh coordinates; the
        // selected tab's date and the page are read at that moment, not when getCourseList was
        // called.
        LocationServer.getInstance().startLocationUpdating(new LocationServer.LocationUpdateCallback() {
            @Override
            public void onLocationUpdate(double latitude, double longitude) {
                LogUtil.d(TAG, "onLocationUpdate");
                String date = (String)selectedTv.getTag();
                
                CourseListRequest request = new CourseListRequest(CourseListRequest.CourseListType.DISCOUNT, longitude, latitude);
                request.setPage(page);
                request.setDate(date);
                AbsConnectionAdapter<CourseListResponse> adapter = new JsonConnectionAdapter<CourseListResponse>(request, CourseListResponse.class);
                String urlStr = "http://203.0.113.10/golf/interface/courselistInterface";
                // The date string is passed as the request object so that onSuccess can tell which
                // tab the response belongs to.
                new NetAsyncTask(0, date, urlStr, adapter, DiscountListActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
        // A response for a tab that is no longer selected is dropped without touching the adapter.
        if(!selectedTv.getTag().equals(requestObject)){
            return;
        }
        CourseListResponse response = (CourseListResponse)responseObj;
        adapter.setDate((String)requestObject);
        if(page == 1){
            adapter.setData(response.rows);
        }
        else{
            adapter.addData(response.rows);
        }
        updateFinished = true;
    }

    @Override
    public void onError(int requestCode, Object requestObject,
            DBHttpResponse response) {
        // Undoes the step made by a push-up, so the next push-up asks for the same page again;
        // page 1 is never lowered.
        if(page > 1){
            page--;
        }
        updateFinished = true;
    }

    @Override
    public void onException(int requestCode, Object requestObject,
            int responseCode) {
        if(page > 1){
            page--;
        }
        updateFinished = true;
    }

    @Override
    public void onAavatarClick(int position) {
        // Avatar clicks pass the adapter position directly, with no header offset, unlike
        // onItemClick.
        CourseListItem item = (CourseListItem)adapter.getItem(position);
        Intent intent = new Intent(this, CourseInformationActivity.class);
        intent.putExtra("course_id", item.courseid);
        startActivity(intent);
    }

    private RefreshableListView.OnUpdateTask updateTask = new RefreshableListView.OnUpdateTask() {
        @Override
        public void updateUI() {
        }

        @Override
        public void updateBackground() {
            // Blocks this background step in 100 ms sleeps until a callback sets updateFinished.
            while(!updateFinished){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onUpdateStart() {
            // Starts a new load only when none is pending, and reloads from page 1 so the list is
            // replaced.
            if (updateFinished) {
                updateFinished = false;
                page = 1;
                getCourseList();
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
                // Moves to the next page; if the request fails, the error callbacks step back.
                page++;
                getCourseList();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the list header
        CourseListItem item = (CourseListItem)adapter.getItem(position-1);
        Intent intent = new Intent(this, ReserveCourseActivity.class);
        intent.putExtra("course_id", item.courseid);
        intent.putExtra("course_name", item.coursename);
        intent.putExtra("tdate", (String)selectedTv.getTag());
        // ttime holds a range such as "08:00~10:00", and only the start, "08:00", is passed on.
        intent.putExtra("ttime", item.ttime.split("~")[0]);
        startActivity(intent);
    }

    @Override
    public void onTextBtnClick(View v) {
        // The title's text button opens the province menu.
        setProvince();
    }

    @Override
    public void onImageBtnClick(View v) {
        
    }
}
