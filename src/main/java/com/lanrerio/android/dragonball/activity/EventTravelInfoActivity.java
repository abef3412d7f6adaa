/*
 * Shows the details of one event and lets the user join it, leave it, dial its hotline or open its
 * member list. initData first fills the views from the EventItem in the intent and sets the entry
 * button state, then getEventInfo fetches the full detail. setData later overwrites those views,
 * stores the hotline and online price, and looks for the current user's order id in the member
 * list. The entry button either opens EventOrderActivity (logging in first if needed) or, when an
 * order id is known, asks for confirmation and sends a cancel request. Both network calls report
 * to the same callbacks, which tell them apart by request code.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

public class EventTravelInfoActivity extends BaseActivity implements
        View.OnClickListener, ConnectionListener, MessageDialogFragment.OnButtonClickListener,
        ImageViewPager.OnPageSelectListener {
    /**
     * Request codes given to NetAsyncTask so onSuccess can tell the detail fetch (1) from the
     * cancel request (2).
     */
    private final static int REQUEST_CODE_CANCEL_ORDER = 2;
    private final static int REQUEST_CODE_GET_INFO = 1;
    /**
     * Taken from the detail response; it stays null until setData runs, so dialling and the
     * "course_phone" extra are skipped before then.
     */
    private String hotline;

    private TitleView title;
    private TextView ttitleTv;
    private TextView priceTv;
    private TextView pnumberTv;
    private ImageViewPager imageVp;
    private TextView picIntroTv;
    private TextView picNumTv;
    /**
     * Six avatar slots; setData fills at most this many, however many members there are.
     */
    private ImageView[] photoList;
    private TextView schedulingTv;
    private TextView deadlineTv;
    private TextView eventdateTv;
    private TextView vendorTv;
    private TextView remarksTv;
    private TextView priceIntroTv;
    private TextView entryTv;
    private View photoContainer;

    private String eventid;
    /**
     * Non-empty means the current user has joined, which turns the entry button into a leave
     * button. It comes from the intent item and may be replaced by a match in the member list.
     */
    private String orderid;
    private List<EventPic> pics;
    private List<User> members;
    private int priceColor;

    private ProgressDialog progressDialog;

    /**
     * From the "canceled" extra; when true, the entry button is disabled whatever other state
     * applies.
     */
    private boolean canceled;

    /**
     * Set only by setData; ordering before the detail arrives passes 0 to EventOrderActivity.
     */
    private float onlinePrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_info);
        // initView must run first because initData writes to the views it looks up.
        initView();
        initData();

    }


    public void getEventInfo() {
        EventInfoRequest eventInfoRequest = new EventInfoRequest(eventid);
        AbsConnectionAdapter<EventInfoResponse> adapter = new JsonConnectionAdapter<EventInfoResponse>(
                eventInfoRequest, EventInfoResponse.class);
        // Uses request code 1 and no request object, so onSuccess routes the result to setData.
        NetAsyncTask courseCollectionTask = new NetAsyncTask(
                REQUEST_CODE_GET_INFO, null,
                "http://203.0.113.10/golf/interface/eventdetailInterface", adapter, this);
        courseCollectionTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

    }


    private void initView() {

        photoList = new ImageView[6];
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
        priceIntroTv = (TextView) findViewById(R.id.price_detail);
        remarksTv = (TextView) findViewById(R.id.remarks);
        entryTv = (TextView) findViewById(R.id.entry);

        pnumberTv.setOnClickListener(this);
        entryTv.setOnClickListener(this);
        findViewById(R.id.hot_line).setOnClickListener(this);
    }

    private void initData() {
        canceled = getIntent().getBooleanExtra("canceled", false);
        EventListResponse.EventItem eventItem = (EventListResponse.EventItem) getIntent().getSerializableExtra("event_item");
        // The event id is needed for the detail request, so a missing item or id closes the
        // screen.
        if (eventItem == null || TextUtils.isEmpty(eventItem.eventid)) {
            finish();
        } else {
            eventid = eventItem.eventid;
            orderid = eventItem.orderid;
            title.setTitle(eventItem.ename);
            ttitleTv.setText(eventItem.ename);

            priceTv.setText(this.getString(R.string.course_price, eventItem.price));
            pnumberTv.setText(eventItem.anum + "/" + eventItem.pnum);
            remarksTv.setText(eventItem.eintro);
            // The checks run in order, and later ones overwrite the text: joined gives the leave
            // label, otherwise full disables the button. Overdue and cancelled then override both,
            // so a joined but cancelled event shows event_canceled, disabled.
            if (!TextUtils.isEmpty(orderid)) {
                // Moves the button background drawable to level 1 to mark the leave state.
                entryTv.getBackground().setLevel(1);
                entryTv.setText(R.string.quit_event);
            } else if (eventItem.anum >= eventItem.pnum) {
                entryTv.setEnabled(false);
                entryTv.setText(R.string.event_full);
            }

            if (!TextUtils.isEmpty(eventItem.edate)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date();
                String ndate = sdf.format(date);
                // Zero-padded yyyy-MM-dd strings sort like the dates they hold, so today compares
                // greater only once the event day has passed; on the event day itself the event is
                // not overdue. This relies on edate using the same format.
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
            // With no order id this is the join path; a logged-out user logs in first, and the
            // login callback then calls createOrder.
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
            // Passes the members loaded by setData; the list is null until the detail arrives. The
            // key is spelled "enent_member", so the receiving screen must read the same key.
            intent.putParcelableArrayListExtra("enent_member",
                    (ArrayList<User>) members);
            startActivity(intent);
            break;
        }
    }

    private void createOrder() {
        Intent intent = new Intent(this, EventOrderActivity.class);
        intent.putExtra("event_id", eventid);
        // Stored as a float, matching getFloatExtra in EventOrderActivity.
        intent.putExtra("online_price", onlinePrice);
        if (!TextUtils.isEmpty(hotline)) {
            intent.putExtra("course_phone", hotline);
        }
        // The request code 0 is never checked; onActivityResult reacts only to the result code.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // EventOrderActivity returns RESULT_OK after a successful join, so this screen closes too.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    private void cancelOrder() {
        // The dialog's button clicks come back through onButtonClick, where id 0 sends the cancel
        // request.
        MessageDialogFragment mdf = new MessageDialogFragment();
        mdf.setOnButtonClickListener(this);
        mdf.setStyle(MessageDialogFragment.STYLE_NO_TITLE, 0);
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
            // RESULT_OK after leaving tells the caller that the event state changed.
            setResult(RESULT_OK);
            finish();
            break;
        }
    }

    private void setData(EventInfoResponse response) {
        // Detail fields overwrite what initData showed from the intent item.
        EventInfoResponse.EventInfo eventInfo = response.detail;
        eventid = eventInfo.eventid;

        title.setTitle(eventInfo.ename);
        ttitleTv.setText(eventInfo.ename);
        
        onlinePrice = eventInfo.olprice;

        // Each picture path gets the server base prefix before it goes to the pager. The first
        // picture's intro and a "1/n" counter stay until the user pages. When there are no
        // pictures, pics keeps its old value, which is null if no pictures were ever loaded.
        if (response.epic != null && response.epic.size() > 0) {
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
        
        if (response.users != null) {
        	members = response.users;
        	int size;
        	// At most six avatars are shown: with 9 members, slots 0 to 5 are filled.
        	if (response.users.size() > 6) {
        		size = 6;
        	} else {
        		size = response.users.size();
        	}
        	if (size > 0) {
        		photoContainer.setVisibility(View.VISIBLE);
        		for (int i = 0; i < size; i++) {
        			ImageLoader.getInstance().displayImage("http://203.0.113.10/golf/" +response.users.get(i).photo,
        					photoList[i]);
        		}
        	}
        	// All members are scanned, not only the first six; the first one whose userid matches
        	// sets orderid. Without a match, orderid keeps the value from the intent.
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
        
        // Same order of checks as initData, except that overdue and cancelled also make the button
        // visible.
        if (!TextUtils.isEmpty(orderid)) {
            entryTv.getBackground().setLevel(1);
            entryTv.setText(R.string.quit_event);
        } else if (eventInfo.anum >= eventInfo.pnum ) {
            entryTv.setEnabled(false);
            entryTv.setText(R.string.event_full);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String ndate = sdf.format(date);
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
        
        String online = this.getString(R.string.course_price, String.valueOf(eventInfo.olprice));
        // The offline part is price minus olprice: price 500 and olprice 200 show 200 online and
        // 300 offline.
        String offline = this.getString(R.string.course_price, String.valueOf(eventInfo.price - eventInfo.olprice));
        priceTv.setText(getPriceStr(online, offline));
        schedulingTv.setText(eventInfo.plan);
        // Storing the hotline here enables the hotline tap and the "course_phone" extra.
        hotline = eventInfo.tel;
        pnumberTv.setText(eventInfo.anum + "/" + eventInfo.pnum);
        deadlineTv.setText(eventInfo.regdate + " " + eventInfo.regtime);
        eventdateTv.setText(eventInfo.edate + " " + eventInfo.etime);
        priceIntroTv.setText(eventInfo.pintro);
        vendorTv.setText(eventInfo.vname);
        remarksTv.setText(eventInfo.eintro);
    }

    @Override
    public void onError(int requestCode, Object requestObject,
            DBHttpResponse response) {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        // Shows the server message for either request.
        Toast.makeText(this, response.msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onException(int requestCode, Object requestObject,
            int responseCode) {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        // net_exception is formatted with the HTTP response code.
        Toast.makeText(this, getString(R.string.net_exception, responseCode),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onButtonClick(int id) {
        switch (id) {
        // Only id 0 sends the cancel request; other ids do nothing here.
        case 0:
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }

            // Any earlier dialog is cancelled first so that only one is showing.
            progressDialog = new ProgressDialog(this);
            progressDialog.show();

            CancelOrderRequest request = new CancelOrderRequest(0, orderid);
            AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
                    request, DBHttpResponse.class);
            NetAsyncTask task = new NetAsyncTask(
                    REQUEST_CODE_CANCEL_ORDER,
                    null, "http://203.0.113.10/golf/interface/exiteventInterface", adapter,
                    this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            break;
        }
    }

    @Override
    public void onPageSelected(int page, int totalPage) {
        // The page index is zero-based and the counter one-based: page 0 of 5 shows "1/5".
        picIntroTv.setText(pics.get(page).picintro);
        picNumTv.setText((page + 1)  + "/" + totalPage);
    }

    private CharSequence getPriceStr(String online, String offline) {
        String eventPrice = getString(R.string.event_price, online, offline);

        SpannableStringBuilder style = new SpannableStringBuilder(eventPrice);
        // Colours the online and offline amounts inside the event_price text, each at its first
        // occurrence.
        int start = eventPrice.indexOf(online);
        int end = start + online.length();
        style.setSpan(new ForegroundColorSpan(priceColor), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second search starts at the end of the first match, so equal amounts (e.g. 250 and
        // 250) colour two different occurrences.
        start = eventPrice.indexOf(offline, end);
        end = start + offline.length();
        style.setSpan(new ForegroundColorSpan(priceColor), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return style;

    }
}
