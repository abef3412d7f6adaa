/*
 * Lets the user enter a group name, introduction and location, optionally pick and crop an avatar
 * from the camera or gallery, and then creates the group on the server. Camera and gallery results
 * both lead to a crop step through onActivityResult, and the crop result is stored in the shared
 * bm field. The complete button checks the input and starts the create request. onSuccess then
 * either uploads bm, tagged with the new group id, or finishes at once. Each success path, and
 * also a failed avatar upload, ends in createSuccess, which joins the chat through GolfService and
 * opens ChatActivity.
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
import com.lanrerio.android.dragonball.bean.net.NewGroupResponse;
import com.lanrerio.android.dragonball.bean.net.UpdateOrCreateGroupRequest;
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

public class CreateGroupActivity extends BaseActivity implements
		TitleView.OnTitleViewClickListener, View.OnClickListener, ConnectionListener {

	/**
	 * Request codes for startActivityForResult. REQUEST_OPEN_CAMERA shares the value 1 with
	 * REQUEST_CODE_CREATE_GROUP without conflict: these codes come back through onActivityResult,
	 * while the network codes come back through the ConnectionListener callbacks.
	 */
	private static final int REQUEST_OPEN_CAMERA = 1;
	private static final int REQUEST_OPEN_GALLERY = 2;
	private static final int REQUEST_OPEN_ZOOM = 3;
	/**
	 * Request codes given to the network tasks and handed back as requestCode in onSuccess,
	 * onError and onException.
	 */
	private static final int REQUEST_CODE_CREATE_GROUP = 1;
	private static final int REQUEST_CODE_SET_AVATAR = 2;
	private static final int REQUEST_GET_LOCATION = 4;

	private EditText groupNameEt;
	private EditText groupIntroduceEt;
	private TextView locationTv;
	private ImageView avatarIv;
	private ProgressDialog progressDialog;
	/**
	 * Cropped avatar set by onPhotoTaken. It stays null when no avatar was chosen, and then
	 * onSuccess skips the upload.
	 */
	private Bitmap bm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creat_group);
		initView();
	}

	private void initView(){
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.create_group);
		title.setTextBtn(R.string.complete);
		title.setOnTitleViewClickListener(this);
		avatarIv = (ImageView) findViewById(R.id.avatar);
		groupNameEt = (EditText) findViewById(R.id.group_name_edit);
		// Limits the name to 13 characters and, with the next filter, the introduction to 100
		// while the user types.
		groupNameEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
		groupIntroduceEt = (EditText) findViewById(R.id.introduce_edit);
		groupIntroduceEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
		locationTv = (TextView) findViewById(R.id.location);
		locationTv.setOnClickListener(this);
		avatarIv.setOnClickListener(this);
	}
	@Override
	public void onTextBtnClick(View view) {
		// createable is cleared once a request is sent and is set back only by onError or
		// onException for the create request. Further taps while the request runs therefore do
		// nothing.
		if(createable){
			String groupName = groupNameEt.getText().toString();
			if(TextUtils.isEmpty(groupName)){
				Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			String groupIntro = groupIntroduceEt.getText().toString();
			if(TextUtils.isEmpty(groupIntro)){
				Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			// address is filled in only by a REQUEST_GET_LOCATION result, together with location,
			// which the request below reads for its coordinates.
			if(TextUtils.isEmpty(address)){
				Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
				return;
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.show();
			createable = false;
			// info travels with the task as its request object and comes back in onSuccess, where
			// the server's group id is added to it.
			MultiChatInfo info = new MultiChatInfo();
			info.gname = groupName;
			info.gnum = 1;
			info.userid = UserManager.getInstance().getUserId();
			info.gtype = 2;
			UpdateOrCreateGroupRequest request = new UpdateOrCreateGroupRequest(groupName, groupIntro);
			request.setLocation(address, location.getLongitude(), location.getLatitude());
			AbsConnectionAdapter<NewGroupResponse> adapter = new JsonConnectionAdapter<NewGroupResponse>(request, NewGroupResponse.class);
			new NetAsyncTask(REQUEST_CODE_CREATE_GROUP, info, "http://203.0.113.10/golf/interface/newgroup2Interface", adapter, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void onImageBtnClick(View view) {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.avatar:
				// AvatarUtil is given the camera and gallery codes, and the chosen source's result
				// returns to onActivityResult under one of them.
				AvatarUtil.setAvatar(this, REQUEST_OPEN_CAMERA, REQUEST_OPEN_GALLERY);
				break;
			case R.id.location:
				Intent intent = new Intent(this, GetLocationActivity.class);
				intent.putExtra("title", getString(R.string.group_location));
				startActivityForResult(intent, REQUEST_GET_LOCATION);
				break;

			default:
				break;
		}

	}
	private Location location;
	private String address;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0 is Activity.RESULT_CANCELED, so backing out of the camera, gallery, crop or location
		// screen leaves everything unchanged.
		if (resultCode == 0)
			return;
		switch (requestCode) {
		case REQUEST_OPEN_CAMERA:
			// The camera photo is read from the file at Directories.getPhotoPath() rather than
			// from data, and it is added to the media store before cropping.
			File photoImage = new File(Directories.getPhotoPath());
			try {
				MediaStore.Images.Media.insertImage(getContentResolver(), photoImage.getAbsolutePath(), 
						photoImage.getName(), null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			//通知相册更新
			MediaScannerConnection.scanFile(this, new String[] { photoImage.getAbsolutePath() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
			            @Override
			            public void onScanCompleted(String path, final Uri uri) {
			            	// The scan callback is not on the main thread, so the crop screen is
			            	// started through runOnUiThread with the content Uri the scan
			            	// produced.
			            	CreateGroupActivity.this.runOnUiThread(new Runnable() {
			            	    @Override
			            	    public void run() {
			            	        AvatarUtil.openPhotoZoom(CreateGroupActivity.this, REQUEST_OPEN_ZOOM, uri);
			            	    }
			            	});
			            }
					});
			break;
		case REQUEST_OPEN_GALLERY:
			Uri uri = null;
			if (data != null) {
				uri = data.getData();
			}
			// uri stays null when the gallery returns no data, and it is passed to openPhotoZoom
			// unchanged.
			AvatarUtil.openPhotoZoom(CreateGroupActivity.this, REQUEST_OPEN_ZOOM, uri);
			break;
		case REQUEST_OPEN_ZOOM:
			if(data != null)
				onPhotoTaken();
			break;
		case REQUEST_GET_LOCATION:
			if(data != null){
				location = data.getParcelableExtra("location");
				address = data.getStringExtra("address");
				locationTv.setText(address);
			}
			break;
		default:
			break;
		}

	}
	
	/**
	 * Loads the crop result from AvatarUtil into bm and shows a rounded copy. An OutOfMemoryError
	 * is printed and swallowed, so the view keeps the image it showed before.
	 */
	private void onPhotoTaken() {
		try {
			bm = AvatarUtil.getCropedBitmap();
			if (bm != null) {
				avatarIv.setImageBitmap(ImageUtil.getNewRoundedCornerBitmap(bm, false));
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	private boolean createable = true;

	public void uploadAvatar(Bitmap bm,MultiChatInfo info) {
		// The avatar is always sent at 1000 by 1000 pixels, so a non-square crop is stretched. The
		// params field carries the group id as JSON, for example {"groupid":"42"}.
		Bitmap tempAvatar = Bitmap.createScaledBitmap(bm, 1000, 1000, false);
		MultipartBitmapRequest request = new MultipartBitmapRequest();
		request.setData("userid", UserManager.getInstance().getUserId());
		request.setData("type", "G");
		request.setData("params", "{\"groupid\":\"" + info.groupid + "\"}");
		request.setData("uploadFile", tempAvatar);
		// The same info object is the request object here, so the REQUEST_CODE_SET_AVATAR
		// callbacks receive a group that already carries its id.
		new UpdateDataAsyncTask(REQUEST_CODE_SET_AVATAR, info, "http://203.0.113.10/golf/interface/uploadOneFileInterface", request, this).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onSuccess(int requestCode, Object requestObject,
			Object responseObj) {
		switch (requestCode) {
		case REQUEST_CODE_CREATE_GROUP:
			NewGroupResponse response = (NewGroupResponse) responseObj;
			MultiChatInfo info = (MultiChatInfo) requestObject;
			info.groupid = response.groupid;
			// When there is an avatar, the dialog stays up during the upload and is closed in the
			// REQUEST_CODE_SET_AVATAR branch instead.
			if (bm != null){
				uploadAvatar(bm, info);
			}else{
				if(progressDialog != null){
					progressDialog.cancel();
					progressDialog = null;
				}
				createSuccess(info);
			}
			break;
		case REQUEST_CODE_SET_AVATAR:
			if(progressDialog != null){
				progressDialog.cancel();
				progressDialog = null;
			}
			MultiChatInfo info2 = (MultiChatInfo) requestObject;
			MultipartBitmapResponse srsponse = (MultipartBitmapResponse) responseObj;
			// The server path of the uploaded file becomes the group's picture address before the
			// chat opens.
			info2.picaddr = srsponse.path;
			createSuccess(info2);
		break;
		default:
			break;
		}

	}
	
	/**
	 * Asks GolfService to join the new multi-chat, opens ChatActivity with the same info, and
	 * closes this screen so that back does not return to the form.
	 */
	private void createSuccess(MultiChatInfo info){
		Intent intent = new Intent(this, GolfService.class);
		intent.setAction("join_multichat");
		intent.putExtra("multichat_info", info);
		startService(intent);
		Intent chatIntent = new Intent(this, ChatActivity.class);
		chatIntent.putExtra("multichat_info", info);
		startActivity(chatIntent);
		finish();
	}

	@Override
	public void onError(int requestCode, Object requestObject,
			DBHttpResponse response) {
		if(progressDialog != null){
			progressDialog.cancel();
			progressDialog = null;
		}
		switch (requestCode) {
		case REQUEST_CODE_CREATE_GROUP:
			// Only a failed create re-enables the complete button. The group does not exist yet,
			// so the user may try again.
			createable = true;
			break;
		case REQUEST_CODE_SET_AVATAR:
			// A failed avatar upload still counts as a created group because the group id already
			// exists. The chat opens without a picture address.
			MultiChatInfo info2 = (MultiChatInfo) requestObject;
			createSuccess(info2);
		break;
		default:
			break;
		}

	}

	@Override
	public void onException(int requestCode, Object requestObject,
			int responseCode) {
		// Same handling as onError, for requests that ended in an exception rather than an error
		// response.
		if(progressDialog != null){
			progressDialog.cancel();
			progressDialog = null;
		}
		switch (requestCode) {
		case REQUEST_CODE_CREATE_GROUP:
			createable = true;
			break;
		case REQUEST_CODE_SET_AVATAR:
			MultiChatInfo info2 = (MultiChatInfo) requestObject;
			createSuccess(info2);
		break;
		default:
			break;
		}

	}

}
