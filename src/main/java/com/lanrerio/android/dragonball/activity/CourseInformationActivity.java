/*
 * Shows details of one course, fetched over HTTP for the "course_id" extra. onCreate builds the
 * views, shows a progress dialog and runs a NetAsyncTask with a JsonConnectionAdapter that reads
 * the CourseDetailRequest reply as a CourseIntroResponse. The outcome arrives through the
 * ConnectionListener callbacks, each of which dismisses the dialog. onSuccess fills eight text
 * views and the picture strip from the first row and keeps the course phone number, which the
 * title's image button dials. Tapping a picture opens PictureViewActivity with the full URLs of
 * the non-empty pictures and the tapped index adjusted to that list.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.FairwayPicAdapter;
import com.lanrerio.android.dragonball.bean.net.CourseDetailRequest;
import com.lanrerio.android.dragonball.bean.net.CourseIntro;
import com.lanrerio.android.dragonball.bean.net.CourseIntroResponse;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.customview.HorizontalListView;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class CourseInformationActivity extends BaseActivity implements ConnectionListener
        , TitleView.OnTitleViewClickListener, AdapterView.OnItemClickListener{
    private FairwayPicAdapter adapter;

    private TextView courseModelTv;
    private TextView courseAreaTv;
    private TextView greenGlassTv;
    private TextView courseDataTv;
    private TextView fairwayLengthTv;
    private TextView fairwayGlassTv;
    private TextView designerTv;
    private TextView buggyTv;
    private TextView courseSummaryTv;
    private TextView courseEstablishmentTv;

    private ProgressDialog progressDialog;

    /**
     * Course phone number from the last successful response; while it is null or empty the dial
     * button does nothing.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_info);

        Intent intent = getIntent();
        if (intent != null) {
            String courseId = intent.getStringExtra("course_id");
            // With no intent or an empty "course_id", neither initView nor the request runs, so
            // the layout shows without title setup or listeners.
            if (!TextUtils.isEmpty(courseId)) {
                initView();
                // Shown before the request starts so that whichever callback arrives can cancel
                // it.
                progressDialog = new ProgressDialog(this);
                progressDialog.show();
                AbsConnectionAdapter<CourseIntroResponse> adapter  =
                        new JsonConnectionAdapter<>
                                (new CourseDetailRequest(courseId),
                                        CourseIntroResponse.class);
                // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside others
                // instead of queuing on AsyncTask's default serial executor.
                final String url = "http://203.0.113.10/golf/interface/courseintroInterface";
                (new NetAsyncTask(url, adapter, this)).executeOnExecutor
                        (AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    private void initView()
    {
        TitleView title = (TitleView)findViewById(R.id.title);
        title.setTitle(R.string.course_info);
        title.setImageBtn(R.drawable.icon_course_dial);
        title.setOnTitleViewClickListener(this);

        HorizontalListView imageVp = (HorizontalListView)findViewById(R.id.image_pager);
        // Starts with no pictures; onSuccess supplies them.
        adapter = new FairwayPicAdapter(null);
        imageVp.setAdapter(adapter);
        imageVp.setOnItemClickListener(this);

        courseModelTv = (TextView)findViewById(R.id.course_model);
        courseAreaTv = (TextView)findViewById(R.id.course_area);
        greenGlassTv = (TextView)findViewById(R.id.green_glass);
        courseDataTv = (TextView)findViewById(R.id.course_data);
        fairwayLengthTv = (TextView)findViewById(R.id.fairway_length);
        fairwayGlassTv = (TextView)findViewById(R.id.fairway_glass);
        designerTv = (TextView)findViewById(R.id.designer);
        buggyTv = (TextView)findViewById(R.id.buggy);
        courseSummaryTv = (TextView)findViewById(R.id.course_summary);
        courseEstablishmentTv = (TextView)findViewById(R.id.course_establishment);
    }

    @Override
    public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
        // Cancelling and nulling the dialog means a later callback finds nothing to cancel;
        // onError and onException do the same.
        if (progressDialog != null)
        {
            progressDialog.cancel();
            progressDialog = null;
        }

        CourseIntroResponse response  = (CourseIntroResponse)responseObj;
        // Only the first row is shown; null or empty rows leave the views and phone as they were.
        if (response.rows != null && response.rows.size() != 0)
        {
            CourseIntro detail = response.rows.get(0);
            phone = detail.coursetel;

            courseModelTv.setText(detail.coursemode);
            courseAreaTv.setText(detail.coursearea);
            greenGlassTv.setText(detail.greengrass);
            courseDataTv.setText(detail.coursedata);
            fairwayLengthTv.setText(detail.fairwaylen);
            fairwayGlassTv.setText(detail.fairwaygrass);
            courseSummaryTv.setText(detail.courseintro);
            courseEstablishmentTv.setText(detail.courseest);
            // A null picture list keeps the adapter's current list.
            if (detail.coursepic != null)
            {
                adapter.setAvatarList(detail.coursepic);
            }
        }
    }

    @Override
    public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
        // A failed request only removes the progress dialog, and the views stay empty.
        if (progressDialog != null)
        {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    public void onException(int requestCode, Object requestObject, int responseCode) {
        if (progressDialog != null)
        {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    public void onTextBtnClick(View view) {

    }

    @Override
    public void onImageBtnClick(View view) {
        if (!TextUtils.isEmpty(phone)) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL with a tel: URI opens the dialer with the number filled in; the user
            // still places the call.
            Uri data = Uri.parse("tel:"+phone);
            intent.setData(data);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int size = adapter.getCount();
        List<PictureViewActivity.PicViewData> datas = new ArrayList<PictureViewActivity.PicViewData>();
        // Rows without a picture address are skipped, and each skipped row before the tapped one
        // lowers picPos so it still indexes the tapped picture in datas. Example: rows [a, empty,
        // c] with position 2 give datas [a, c] and picPos 1.
        int picPos = position;
        for (int i = 0; i < size; i++) {
            CourseIntro.FairwayPic fairway = adapter.getItem(i);
            if (fairway == null || TextUtils.isEmpty(fairway.picadrr)) {
                if (i < position) picPos--;
                continue;
            }

            PictureViewActivity.PicViewData data = new PictureViewActivity.PicViewData();
            // picadrr is joined to the server's base path to make an absolute URL.
            data.url = "http://203.0.113.10/golf/"+fairway.picadrr;
            datas.add(data);
        }

        Intent intent = new Intent(this, PictureViewActivity.class);
        intent.putParcelableArrayListExtra("pic_view_data", (ArrayList)datas);
        // PictureViewActivity receives the filtered list and the index of the tapped picture
        // within it.
        intent.putExtra("pic_view_data_pos", picPos);
        startActivity(intent);
    }
}
