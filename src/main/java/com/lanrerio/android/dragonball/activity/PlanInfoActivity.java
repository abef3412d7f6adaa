/*
 * Shows one plan's details, which are loaded from the server, and lets the user reserve it or
 * cancel an existing reservation. onCreate binds the views, then initData takes the plan id from
 * the intent (a serialized plan item or a plain id), and getPlanInfo requests the details. The
 * shared ConnectionListener callbacks tell the answers apart by request code: the info answer
 * fills the screen through setData, and the cancel answer closes the screen. The entry button acts
 * on orderid: when it is empty, the button opens the order screen, logging in first if needed.
 * When orderid is set, it asks for confirmation in a dialog, and onButtonClick then sends the
 * cancel request behind a progress dialog.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.DialogFragment;
import android.app.FragmentManager;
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
import com.lanrerio.android.dragonball.bean.net.EventPic;
import com.lanrerio.android.dragonball.bean.net.PlanInfoRequest;
import com.lanrerio.android.dragonball.bean.net.PlanInfoResponse;
import com.lanrerio.android.dragonball.bean.net.PlanListResponse;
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

import java.util.ArrayList;
import java.util.List;

public class PlanInfoActivity extends BaseActivity implements View.OnClickListener, ConnectionListener, ImageViewPager.OnPageSelectListener, MessageDialogFragment.OnButtonClickListener {

    /**
     * Request codes tell the shared callbacks which request answered.
     */
    private static final int REQUEST_CODE_GET_INFO = 1;
    private static final int REQUEST_CODE_CANCEL_ORDER = 2;

    private TitleView title;
    private TextView ttitleTv;
    private TextView priceTv;
    private TextView pnumberTv;

    private TextView picIntroTv;
    private TextView picNumTv;
    private View photoContainer;
    /**
     * Six avatar slots, matching the cap of six applied in setData.
     */
    private ImageView[] photoList = new ImageView[6];
    /**
     * Kept so that page changes can show each picture's intro text.
     */
    private List<EventPic> pics;
    /**
     * Members from the info response, passed on to EventMemberActivity.
     */
    private List<User> members;

    private ImageViewPager imageVp;

    private TextView eventdateTv;
    private TextView vendorTv;
    private TextView courseTv;
    private TextView priceIntroTv;
    private TextView remarksTv;

    private TextView entryTv;
    private ProgressDialog progressDialog;

    /**
     * Set from the intent, then replaced by the server's packid in setData.
     */
    private String planId;
    /**
     * Plan start date from the server, passed to the order screen as "tdate".
     */
    private String sDate;
    /**
     * A non-empty value means the current user already holds a reservation, and the entry button
     * then cancels instead of ordering.
     */
    private String orderid;

    /**
     * Course phone from the server; the hot line click does nothing until it is loaded.
     */
    private String tel;

    private int priceColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_info);

        // initView must run first because initData writes into the title views it binds.
        initView();
        initData();
        
        getPlanInfo();
    }

    /**
     * The answer arrives in onSuccess with REQUEST_CODE_GET_INFO, or in onError/onException.
     */
    private void getPlanInfo() {
        PlanInfoRequest request = new PlanInfoRequest(planId);
        AbsConnectionAdapter<PlanInfoResponse> adapter = new JsonConnectionAdapter<PlanInfoResponse>(
                request, PlanInfoResponse.class);
        NetAsyncTask task = new NetAsyncTask(REQUEST_CODE_GET_INFO, null,
                "http://203.0.113.10/golf/interface/packagedetailInterface", adapter, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
        photoList[0] = (ImageView)findViewById(R.id.photo1);
        photoList[1] = (ImageView)findViewById(R.id.photo2);
        photoList[2] = (ImageView)findViewById(R.id.photo3);
        photoList[3] = (ImageView)findViewById(R.id.photo4);
        photoList[4] = (ImageView)findViewById(R.id.photo5);
        photoList[5] = (ImageView)findViewById(R.id.photo6);

        eventdateTv = (TextView) findViewById(R.id.event_date);
        vendorTv = (TextView) findViewById(R.id.vendor);
        courseTv = (TextView) findViewById(R.id.course);
        priceIntroTv = (TextView) findViewById(R.id.price_inculde);
        remarksTv = (TextView) findViewById(R.id.remarks);

        entryTv = (TextView) findViewById(R.id.entry);
        entryTv.setOnClickListener(this);
        
        if(!TextUtils.isEmpty(orderid)){
            entryTv.getBackground().setLevel(1);
            entryTv.setText(R.string.cancel_reserve);
        }
        
        View hotLine = findViewById(R.id.hot_line);
        hotLine.setOnClickListener(this);
    }

    public void initData() {
        // Two ways to start: a serialized "plan_item" with a packid shows its name and price at
        // once; otherwise a "uid" string extra carries the plan id. With neither, the activity
        // finishes.
        PlanListResponse.PlanItem planItem = (PlanListResponse.PlanItem) getIntent().getSerializableExtra("plan_item");
        
        if(planItem!=null && !TextUtils.isEmpty(planItem.packid)){
            planId = planItem.packid;
            orderid = planItem.orderid;
            
            title.setTitle(planItem.pname);
            ttitleTv.setText(planItem.pname);
            // Provisional price; setData replaces it with the weekday/weekend price text.
            priceTv.setText(getString(R.string.course_price, planItem.price));
            
            getPlanInfo();
        } else {
            String packid = getIntent().getStringExtra("uid");
            if(TextUtils.isEmpty(packid)){
                finish();
            } else {
                planId = packid;
                getPlanInfo();
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.hot_line:
            // ACTION_DIAL only fills in the number in the dialer; nothing is called.
            if(!TextUtils.isEmpty(tel)){
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + tel);
                intent.setData(data);
                startActivity(intent);
            }
            break;

        case R.id.entry:
            // When no one is logged in, createOrder runs from the login success callback instead.
            if(TextUtils.isEmpty(orderid)){
                if(UserManager.getInstance().isLogIn()){ 
                    createOrder();
                }else{
                    UserManager.getInstance().startLogIn(new UserManager.LoginAction() {
                        
                        @Override
                        public void onLoginSuccessAction() {
                            createOrder();
                        }
                    });
                }
            } else { // 取消订单
                cancelOrder();
            }
            break;
        // This view gets its click listener only in setData, so this case is reachable only after
        // the details have loaded.
        case R.id.p_num:
            Intent intent = new Intent(this, EventMemberActivity.class);
            intent.putParcelableArrayListExtra("enent_member", (ArrayList<? extends Parcelable>) members);
            startActivity(intent);
            break;
        }
    }

    /**
     * The prices are the ones stored by setData; they are still 0 if the details have not arrived.
     */
    private void createOrder() {
        Intent intent = new Intent(this, PlanOrderActivity.class);
        intent.putExtra("plan_id", planId);
        intent.putExtra("weekday_online_price", weekdayPrice);
        intent.putExtra("weekend_online_price", weekendPrice);
        intent.putExtra("tdate", sDate);
        if (!TextUtils.isEmpty(tel)) {
            intent.putExtra("course_phone", tel);
        }

        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK closes this screen; the request code is not checked.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Only asks for confirmation; the request itself is sent from onButtonClick.
     */
    private void cancelOrder(){
        MessageDialogFragment mdf = new MessageDialogFragment();
        mdf.setOnButtonClickListener(this);
        mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.confirm));
        bundle.putString("message", getString(R.string.plan_cancel_confirm));
        mdf.setArguments(bundle);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mdf.show(ft, "");
    }
    
    @Override
    public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
        switch (requestCode) {
        case REQUEST_CODE_GET_INFO:
            PlanInfoResponse response = (PlanInfoResponse) responseObj;
            setData(response);
            break;
        case REQUEST_CODE_CANCEL_ORDER:
            // The progress dialog was created in onButtonClick right before the cancel request was
            // sent.
            progressDialog.cancel();
            progressDialog = null;
            Toast.makeText(this, R.string.operation_success, Toast.LENGTH_SHORT).show();
            finish();
            break;
        }
    }

    /**
     * Stored by setData for createOrder.
     */
    private float weekdayPrice;
    private float weekendPrice;
    private void setData(PlanInfoResponse response) {
        PlanInfoResponse.PlanInfo planInfo = response.detail;

        // Default course name, replaced below by the first entry of response.course when that list
        // is non-empty.
        courseTv.setText(planInfo.cname); // 给一个默认值
        planId=planInfo.packid;
        sDate = planInfo.sdate;

        title.setTitle(planInfo.pname);
        ttitleTv.setText(planInfo.pname);

        weekdayPrice = planInfo.wprice;
        weekendPrice = planInfo.hprice;

        // Picture URLs are built by prefixing each picaddr with the server base; the intro and
        // counter start at the first picture and then follow onPageSelected.
        if (response.epic != null && !response.epic.isEmpty()) {
            pics = response.epic;
            List<String> picList = new ArrayList<String>();
            int size = response.epic.size();
            for (int i = 0; i < size; i++) {
                picList.add("http://203.0.113.10/golf/" + response.epic.get(i).picaddr);
            }
            imageVp.setImages(picList);
            imageVp.setOnPageChangeListener(this);
            picIntroTv.setText(pics.get(0).picintro);
            picNumTv.setText("1/" + response.epic.size());
        }

        if(response.users != null ){
            members = response.users;
            int size = response.users.size();
            // Shows at most six avatars: with 8 users, 6 are shown. With 0 users, the container
            // keeps its layout visibility.
            if(size>6){
                size = 6;
            }
            if(size>0){
                photoContainer.setVisibility(View.VISIBLE);
                for (int i = 0; i < size; i++) {
                    ImageLoader.getInstance().displayImage("http://203.0.113.10/golf/" + response.users.get(i).photo, photoList[i]);
                }
            }
            
            // size is reset to the full list so that all users are searched, not only the six
            // shown; the first user whose id equals the logged-in user's supplies orderid.
            size = response.users.size();
            String userid = UserManager.getInstance().getUserId();
            for(int i=0;i<size;i++){
                User user = response.users.get(i);
                if(user.userid.equals(userid)){
                    orderid = user.orderid;
                    break;
                }
            }
        }
        
        // Switches the entry button to cancel mode once a reservation is known, whether it came
        // from the intent or from this response.
        if(!TextUtils.isEmpty(orderid)){
            entryTv.getBackground().setLevel(1);
            entryTv.setText(R.string.cancel_reserve);
        }

        if (response.course != null && response.course.size() > 0) {
            courseTv.setText(response.course.get(0).cname);
        }

        pnumberTv.setText(getString(R.string.plan_player, planInfo.anum));
        pnumberTv.setOnClickListener(this);
        tel = planInfo.tel;
        eventdateTv.setText(getString(R.string.period_format, planInfo.sdate, planInfo.edate));
        vendorTv.setText(planInfo.vname);
        priceIntroTv.setText(planInfo.plan);
        remarksTv.setText(planInfo.intro);

        // String.valueOf on a float keeps the decimal, so 120f becomes "120.0" inside the
        // course_price format.
        String wprice = getString(R.string.course_price, String.valueOf(planInfo.wprice));
        String hprice = getString(R.string.course_price, String.valueOf(planInfo.hprice));

        CharSequence priceStr = getPriceStr(wprice, hprice);

        priceTv.setText(priceStr);
    }

    /**
     * Colors the weekday and the holiday price inside the combined text. The second search starts
     * where the first match ends, so equal prices such as two "120.0" strings color two separate
     * spots.
     */
    private CharSequence getPriceStr(String wprice, String hprice) {

        String planPrice = getString(R.string.plan_price, wprice, hprice);
        SpannableStringBuilder ssb = new SpannableStringBuilder(planPrice);

        int start, end;

        start = planPrice.indexOf(wprice);
        end = start + wprice.length();
        ssb.setSpan(new ForegroundColorSpan(priceColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        start = planPrice.indexOf(hprice, end);
        end = start + hprice.length();
        ssb.setSpan(new ForegroundColorSpan(priceColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    @Override
    public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
        // Both request codes share this callback; a progress dialog exists only while a cancel is
        // pending.
        if(progressDialog!=null){
            progressDialog.cancel();
            progressDialog = null;
        }
        
        Toast.makeText(this, response.msg, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onException(int requestCode, Object requestObject, int responseCode) {
        if(progressDialog!=null){
            progressDialog.cancel();
            progressDialog = null;
        }

        // The HTTP or internal response code is shown in the net_exception message.
        Toast.makeText(this, getString(R.string.net_exception, responseCode), Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onPageSelected(int page, int totalPage) {
        picIntroTv.setText(pics.get(page).picintro);
        // Example: page 0 of 4 shows "1/4".
        picNumTv.setText((page + 1) + "/" + totalPage);
    }

    @Override
    public void onButtonClick(int id) {
        // Only button id 0 starts the cancel request; any other id does nothing.
        switch(id){
        case 0:
            // Dismisses any leftover dialog so that only one progress dialog is on screen.
            if(progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.show();
            
            // The answer comes back in onSuccess under REQUEST_CODE_CANCEL_ORDER, which closes the
            // screen.
            CancelOrderRequest request = new CancelOrderRequest(0, orderid);
            AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
                    request, DBHttpResponse.class);
            NetAsyncTask task = new NetAsyncTask(REQUEST_CODE_CANCEL_ORDER, null,
                    "http://203.0.113.10/golf/interface/cancelreserveInterface", adapter, this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            
            break;
        }
        
    }
}
