/*
 * Lets the user fill in a team's name, introduction and slogan, pick a location and optionally an
 * avatar, then creates the team on the server and opens its group chat. Activity results from the
 * camera, gallery, crop and location picker fill the bm, location and address fields. The title
 * button checks the form and sends the creation request through NetAsyncTask. The
 * ConnectionListener callbacks chain the remaining steps: a successful creation supplies the team
 * id, the avatar upload runs only if a cropped bitmap exists, and createSuccess ends the flow by
 * starting the chat service, opening ChatActivity and finishing.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.avatar.AvatarUtil;
import com.lanrerio.android.dragonball.bean.Location;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapRequest;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapResponse;
import com.lanrerio.android.dragonball.bean.net.NewTeamResponse;
import com.lanrerio.android.dragonball.bean.net.UpdateOrCreateTeamRequest;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.service.GolfService;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.thread.UpdateDataAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.Directories;
import com.lanrerio.android.dragonball.utils.ImageUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class CreateTeamActivity extends BaseActivity implements TitleView.OnTitleViewClickListener, View.OnClickListener, ConnectionListener {
    /**
     * These codes fall into two groups. The REQUEST_OPEN_* values and REQUEST_GET_LOCATION are
     * handed to AvatarUtil or startActivityForResult and matched in onActivityResult. The
     * REQUEST_CODE_* values label network tasks and come back in the ConnectionListener callbacks,
     * so the repeated numbers 1 and 2 never meet in one switch.
     */
    private static final int REQUEST_OPEN_CAMERA = 1;
    private static final int REQUEST_OPEN_GALLERY = 2;
    private static final int REQUEST_OPEN_ZOOM = 3;
    private static final int REQUEST_CODE_CREATE_TEAM = 1;
    private static final int REQUEST_CODE_SET_AVATAR = 2;
    private static final int REQUEST_GET_LOCATION = 4;
    private EditText teamSloganEt;
    private EditText teamNameEt;
    private EditText teamIntroduceEt;
    private ProgressDialog progressDialog;
    private ImageView avatarIv;
    /**
     * Blocks a second creation request. It is cleared when the request is sent and set again only
     * when creation fails, because on success the activity finishes.
     */
    private boolean createable = true;
    private TextView locationTv;
    /**
     * Cropped avatar from onPhotoTaken; null means no avatar was chosen, so onSuccess skips the
     * upload.
     */
    private Bitmap bm;
    /**
     * address and location are set together from the location picker's result; a non-empty address
     * is the last check before the request reads location's coordinates.
     */
    private String address;
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creat_team);
        initView();
    }

    private void initView() {
        TitleView title = (TitleView) findViewById(R.id.title);
        title.setTitle(R.string.create_team);
        title.setTextBtn(R.string.complete);
        title.setOnTitleViewClickListener(this);
        avatarIv = ((ImageView) findViewById(R.id.avatar));
        teamNameEt = ((EditText) findViewById(R.id.team_name_edit));
        // Length caps are 13 characters for the name, 100 for the introduction and 50 for the
        // slogan.
        teamNameEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(13) });
        teamIntroduceEt = ((EditText) findViewById(R.id.introduce_edit));
        teamIntroduceEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        locationTv = (TextView)findViewById(R.id.location);
        teamSloganEt = ((EditText) findViewById(R.id.slogan_edit));
        teamSloganEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        locationTv.setOnClickListener(this);
        avatarIv.setOnClickListener(this);
    }

    @Override
    public void onTextBtnClick(View v) {
        // Taps are ignored while a creation request is in flight.
        if (createable) {
            
            String teamName = teamNameEt.getText().toString();
            // Each check shows the same toast and stops at the first empty field, so the message
            // does not say which field is missing.
            if (TextUtils.isEmpty(teamName)) {
                Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
                return;
            }

            String teamIntro = teamIntroduceEt.getText().toString();
            if (TextUtils.isEmpty(teamIntro)) {
                Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            
            String slogan = teamSloganEt.getText().toString();
            if (TextUtils.isEmpty(slogan)) {
                Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            
            // An address exists only after a location was picked, and the request below needs that
            // location's longitude and latitude.
            if (TextUtils.isEmpty(address)) {
                Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            
            // The dialog is not cancelable, so the user cannot edit or resubmit while the request
            // runs; the callbacks close it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.show();
            
            createable = false;
            // info travels with the task as its request object and comes back in onSuccess, where
            // the new team id is written into it.
            MultiChatInfo info = new MultiChatInfo();
            info.gname = teamName;
            info.gnum = 1;
            info.userid = UserManager.getInstance().getUserId();
            info.gtype = 3;
            
            UpdateOrCreateTeamRequest request = new UpdateOrCreateTeamRequest(teamName, teamIntro, slogan);
            request.setLocation(address, location.getLongitude(), location.getLatitude());
            
            AbsConnectionAdapter<NewTeamResponse> adapter = new JsonConnectionAdapter<NewTeamResponse>(request, NewTeamResponse.class);
            String url = "http://203.0.113.10/golf/interface/newteamInterface";
            // The thread pool executor lets this request run without queuing behind other
            // AsyncTasks on the default serial executor.
            new NetAsyncTask(REQUEST_CODE_CREATE_TEAM, info, url, adapter, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onImageBtnClick(View v) {
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.avatar:
            // AvatarUtil gets both codes, and its result comes back to onActivityResult under one
            // of them.
            AvatarUtil.setAvatar(this, REQUEST_OPEN_CAMERA, REQUEST_OPEN_GALLERY);
            break;
        case R.id.location:
            Intent intent = new Intent(this, GetLocationActivity.class);
            intent.putExtra("title", getString(R.string.team_location));
            // The picker's answer arrives in onActivityResult under REQUEST_GET_LOCATION, with
            // "location" and "address" extras.
            startActivityForResult(intent, REQUEST_GET_LOCATION);
            break;
        default:
            break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri originalUri = null;
        super.onActivityResult(requestCode, resultCode, data);
        if (0 != resultCode) { // 过滤掉被取消（resultCode 为 0）的结果
            switch (requestCode) {
            case REQUEST_OPEN_CAMERA: // 拍照获取图片
                // The photo at the path from Directories is added to the media store and then
                // scanned, so that a content Uri exists to hand to the crop step.
                final File photoImage = new File(Directories.getPhotoPath());
                try {
                    MediaStore.Images.Media.insertImage(getContentResolver(),
                            photoImage.getAbsolutePath(), photoImage.getName(), null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                MediaScannerConnection.scanFile(this, new String[] { photoImage.getAbsolutePath() }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            // The scan callback may not run on the main thread, so the crop
                            // activity is launched through runOnUiThread.
                            public void onScanCompleted(String path, final Uri uri) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AvatarUtil.openPhotoZoom(CreateTeamActivity.this, REQUEST_OPEN_ZOOM,
                                                uri);
                                    }
                                });
                            }
                        });
                break;
            case REQUEST_OPEN_GALLERY: // 从相册选择图片
                // Falls back to originalUri when the gallery returns no Intent.
                AvatarUtil.openPhotoZoom(this, REQUEST_OPEN_ZOOM,
                        null != data ? data.getData() : originalUri);
                break;
            case REQUEST_OPEN_ZOOM: // 处理裁剪后的图片
                // The cropped image is read from AvatarUtil, not from data; a non-null data only
                // shows that cropping finished.
                if (null != data) {
                    onPhotoTaken();
                }
                break;
            case REQUEST_GET_LOCATION:
                if(data != null){
                    location = data.getParcelableExtra("location");
                    address = data.getStringExtra("address");
                    locationTv.setText(address);
                }
                break;
            }
        }
    }

    private void onPhotoTaken() {
        try {
            bm = AvatarUtil.getCropedBitmap();
            if (bm != null) {
                // The view shows a rounded copy, while bm keeps the square bitmap for the upload.
                avatarIv.setImageBitmap(ImageUtil.getNewRoundedCornerBitmap(bm, false));
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }
    
    public void uploadAvatar(Bitmap bm,MultiChatInfo info) {
        // Scaled to exactly 1000×1000 whatever the crop's aspect ratio, without filtering.
        Bitmap mTempAvatar = Bitmap.createScaledBitmap(bm, 1000, 1000, false);
        MultipartBitmapRequest imageRequest = new MultipartBitmapRequest();
        imageRequest.setData("userid", UserManager.getInstance().getUserId());
        imageRequest.setData("type", "T");
        // The team id comes from info.groupid, which the creation response fills, so this upload
        // can only follow a successful creation; for example, groupid 42 gives {"teamid":"42"}.
        imageRequest.setData("params", "{\"teamid\":\""+info.groupid+"\"}");
        imageRequest.setData("uploadFile", mTempAvatar);
        String urlPath = "http://203.0.113.10/golf/interface/uploadOneFileInterface";
        new UpdateDataAsyncTask(REQUEST_CODE_SET_AVATAR, info, urlPath, imageRequest, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
        // The dialog closes after each step, so the avatar upload runs without one.
        if(progressDialog != null){
            progressDialog.cancel();
            progressDialog = null;
        }
        switch (requestCode) {
        case REQUEST_CODE_CREATE_TEAM:
            NewTeamResponse response = (NewTeamResponse)responseObj;
            MultiChatInfo info = (MultiChatInfo)requestObject;
            info.groupid = response.teamid;
            
            // With an avatar, finishing waits for the upload callback; without one, the flow ends
            // here.
            if(bm != null){
                uploadAvatar(bm, info);
            }
            else{
                createSuccess(info);
            }
            
            
            break;
        case REQUEST_CODE_SET_AVATAR:
            if(progressDialog != null){
                progressDialog.cancel();
                progressDialog = null;
            }
            MultiChatInfo info1 = (MultiChatInfo)requestObject;
            MultipartBitmapResponse response1 = (MultipartBitmapResponse)responseObj;
            // The server's path for the uploaded image goes into the chat info, so the chat
            // carries the team avatar.
            info1.picaddr = response1.path;
            createSuccess(info1);
            break;
        default:
            break;
        }
    }
    
    private void createSuccess(MultiChatInfo info){
        // The service is told to join the new group chat before the chat screen opens, and finish
        // removes the form so Back does not return to it.
        Intent intent = new Intent(this, GolfService.class);
        intent.setAction("join_multichat");
        intent.putExtra("multichat_info", info);
        startService(intent);
        
        Intent intent1 = new Intent(this, ChatActivity.class);
        intent1.putExtra("multichat_info", info);
        startActivity(intent1);
        finish();
    }

    @Override
    public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
        if(progressDialog != null){
            progressDialog.cancel();
            progressDialog = null;
        }
        switch (requestCode) {
        case REQUEST_CODE_CREATE_TEAM:
            // Enables the complete button again so the user can retry.
            createable = true;
            break;
        case REQUEST_CODE_SET_AVATAR:
            // A failed avatar upload does not undo the team: the flow still finishes, with picaddr
            // left unset.
            MultiChatInfo info = (MultiChatInfo)requestObject;
            createSuccess(info);
            break;
        default:
            break;
        }
    }

    @Override
    public void onException(int requestCode, Object requestObject,
            int responseCode) {
        // Handled like onError: a failed creation allows a retry, and a failed upload still opens
        // the chat.
        if(progressDialog != null){
            progressDialog.cancel();
            progressDialog = null;
        }
        switch (requestCode) {
        case REQUEST_CODE_CREATE_TEAM:
            createable = true;
            break;
        case REQUEST_CODE_SET_AVATAR:
            MultiChatInfo info = (MultiChatInfo)requestObject;
            createSuccess(info);
            break;
        default:
            break;
        }
    }

}
