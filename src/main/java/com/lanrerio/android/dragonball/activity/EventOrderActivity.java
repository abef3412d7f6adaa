/*
 * Collects a player name and a contact phone for joining one event, shows the online price, and
 * sends the join request in the background. onCreate reads the event id, online price and course
 * phone from the launching intent, and finishes at once if there is no intent or the id is empty.
 * Otherwise initView wires the title bar, pre-fills the phone from the logged-in user and shows
 * the price for one player. Confirming builds a SubmitEventOrderRequest and runs it through a
 * NetAsyncTask on the thread pool. The three ConnectionListener callbacks dismiss the progress
 * dialog that onClick created, and success returns RESULT_OK and closes the screen.
 */
package com.lanrerio.android.dragonball.activity;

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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.SubmitEventOrderRequest;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;

import java.util.ArrayList;
import java.util.List;

public class EventOrderActivity extends BaseActivity implements
        TitleView.OnTitleViewClickListener, View.OnClickListener,
        ConnectionListener {
    /**
     * Player name field; its text is the only input that confirm requires.
     */
    private EditText playerTv;
    private EditText phoneTv;
    private TextView totalPriceTv;
    private String eventId;
    /**
     * Online price per player from the "online_price" extra; it defaults to 0 when the extra is
     * absent, so the total then shows zero.
     */
    private float onlinePrice;
    /**
     * Number dialled from the title bar image button; null when the caller passed no
     * "course_phone" extra.
     */
    private String coursePhone;
    private int priceColor;

    /**
     * Created on confirm, then cancelled and cleared by whichever callback fires; null while no
     * request is running.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_order);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            eventId = intent.getStringExtra("event_id");
            // The join request needs the event id, so a missing or empty id closes the screen
            // before any view is set up.
            if (TextUtils.isEmpty(eventId)) {
                finish();
            } else {
                onlinePrice = intent.getFloatExtra("online_price", 0);
                coursePhone = intent.getStringExtra("course_phone");
                initView();
            }
        }
    }

    private void initView() {
        TitleView title = (TitleView) findViewById(R.id.title);
        title.setTitle(R.string.order);
        title.setImageBtn(R.drawable.icon_course_dial);
        title.setOnTitleViewClickListener(this);

        playerTv = (EditText) findViewById(R.id.player_name);
        phoneTv = (EditText) findViewById(R.id.phone);
        // Pre-fills the user's own number; it stays editable and is read again on confirm.
        phoneTv.setText(UserManager.getInstance().getPhoneNumber());
        totalPriceTv = (TextView) findViewById(R.id.total_price);
        // Highlight colour used by setOnlinePrice, so it must be set before the call below.
        priceColor = getResources().getColor(R.color.color8);
        // 默认显示线上一个人的总价
        setOnlinePrice(1);

        findViewById(R.id.reserve_confirm).setOnClickListener(this);
    }

    @Override
    public void onTextBtnClick(View view) {

    }

    @Override
    public void onImageBtnClick(View view) {
        // With no course phone the tap does nothing; ACTION_DIAL opens the dialer with the number
        // filled in and does not place the call.
        if (!TextUtils.isEmpty(coursePhone)) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + coursePhone);
            intent.setData(data);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.reserve_confirm:
            String playerName = playerTv.getText().toString();
            if (TextUtils.isEmpty(playerName)) {
                Toast.makeText(this, R.string.no_player_tip, Toast.LENGTH_SHORT)
                        .show();
            } else {
                progressDialog = new ProgressDialog(this);
                progressDialog.show();

                // The list holds exactly one player, so the count passed to setPlayer is always 1.
                List<String> players = new ArrayList<String>();
                players.add(playerName);
                SubmitEventOrderRequest eventRequest = new SubmitEventOrderRequest(
                        eventId, phoneTv.getText().toString());
                eventRequest.setPlayer(playerTv.getText().toString(),
                        players.size());
                AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
                        eventRequest, DBHttpResponse.class);
                // This constructor takes no request code, and the callbacks here ignore
                // requestCode.
                NetAsyncTask courseOrderNetTask = new NetAsyncTask(
                        "http://203.0.113.10/golf/interface/joineventInterface", adapter, this);
                // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead
                // of queuing on the serial default executor.
                courseOrderNetTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
            break;
        }
    }

    /**
     * 设置线上价格
     */
    private void setOnlinePrice(int size) {
        // Builds "label + price" text where only the price part is coloured. For example, a
        // 4-character label and a 6-character price give a span from index 4 to 10.
        SpannableStringBuilder style = new SpannableStringBuilder();
        String payType = getString(R.string.online_price);
        // The total is onlinePrice times size, e.g. 150 × 1 = 150; course_price receives it as a
        // float format argument.
        String priceStr = getString(R.string.course_price, onlinePrice * size);
        int len1 = payType.length();
        int len2 = priceStr.length();

        style.append(payType + priceStr);
        style.setSpan(new ForegroundColorSpan(priceColor), len1, len1 + len2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        totalPriceTv.setText(style);
    }

    @Override
    public void onSuccess(int requestCode, Object requestObject,
            Object responseObj) {
        // Each callback dismisses and clears the dialog first, so it never outlives the request.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        Toast.makeText(this, R.string.event_order_success, Toast.LENGTH_SHORT)
                .show();
        // RESULT_OK tells the launching screen that the join succeeded; EventTravelInfoActivity
        // finishes itself when it receives it.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onError(int requestCode, Object requestObject,
            DBHttpResponse response) {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        // onError and onException show the same generic failure toast; neither the server message
        // nor the response code is shown.
        Toast.makeText(this, R.string.event_order_failed, Toast.LENGTH_SHORT)
                .show();
    }

    @Override
    public void onException(int requestCode, Object requestObject,
            int responseCode) {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }

        Toast.makeText(this, R.string.event_order_failed, Toast.LENGTH_SHORT)
                .show();
    }
}
