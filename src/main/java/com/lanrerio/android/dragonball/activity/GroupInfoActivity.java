/*
 * Shows a group chat's details screen: avatar, name, intro, location, latest event, a member photo
 * wall and a join or quit button. onCreate decides membership from the local MultiChatManager
 * cache. Members are refreshed through GolfService and a local broadcast, and non-members through
 * a direct detail request; each refresh ends in bindPhotoWall then bindView. Admin edits to name,
 * intro, location or avatar come back through a dialog listener or onActivityResult and are sent
 * as NetAsyncTask or UpdateDataAsyncTask requests, whose results arrive in onSuccess, onError or
 * onException keyed by a REQUEST_CODE_ value. The single progressDialog field is shown before each
 * blocking request and cancelled and cleared by whichever callback arrives.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.MultichatPhotoWallAdapter;
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.adapter.SimpleContactListAdapter;
import com.lanrerio.android.dragonball.avatar.AvatarUtil;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.Location;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.bean.net.AddGroupUserRequest;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GroupDetailResponse;
import com.lanrerio.android.dragonball.bean.net.GroupEventListRequest;
import com.lanrerio.android.dragonball.bean.net.GroupEventListResponse;
import com.lanrerio.android.dragonball.bean.net.MultichatRequest;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapRequest;
import com.lanrerio.android.dragonball.bean.net.NewGroupResponse;
import com.lanrerio.android.dragonball.bean.net.UpdateOrCreateGroupRequest;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.customview.PhotoWallGridView;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.EditDialogFragment;
import com.lanrerio.android.dragonball.fragment.MessageDialogFragment;
import com.lanrerio.android.dragonball.msgcenter.SysMessageCommand;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.service.GolfService;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.thread.UpdateDataAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.Directories;
import com.lanrerio.android.dragonball.utils.ImageUtil;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;
import com.lanrerio.android.dragonball.xmpp.XmppNetwork;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConnectionListener so network tasks started here report back by request code, and
 * OnAvatarClickListener and OnCheckedChangeListener receive photo wall taps and the two member
 * switches.
 */
public class GroupInfoActivity extends BaseActivity implements View.OnClickListener,
		ConnectionListener, OnAvatarClickListener,CompoundButton.OnCheckedChangeListener {
	/**
	 * Request codes for network tasks, passed to NetAsyncTask or UpdateDataAsyncTask and matched
	 * in onSuccess. REQUEST_CODE_ADD_CONTACT is also used with startActivityForResult, where its
	 * value 1 is handled as REQUEST_ADD_CONTACT.
	 */
	private static final int REQUEST_CODE_ADD_CONTACT = 1;
	private static final int REQUEST_CODE_QUIT = 2;
	private static final int REQUEST_CODE_DELETE_CONTACT = 3;
	private static final int REQUEST_CODE_MODIFY = 4;
	private static final int REQUEST_CODE_GET_INFO = 5;
	private static final int REQUEST_CODE_EVENT = 6;
	private static final int REQUEST_CODE_SET_AVATAR = 7;
	private PhotoWallGridView grid;
	private TextView nameTv, locationTv, introTv, buttonTv,eventTv;
	private ImageView avatarIv;
	private TitleView title;
	/**
	 * containme is true when the group is in the local MultiChatManager cache and gates
	 * member-only UI and actions. hasAdd and hasDelete make sure the add and delete tail views go
	 * into the grid once, although binding runs again on every refresh.
	 */
	private boolean containme,hasAdd,hasDelete;
	private MultichatPhotoWallAdapter adapter;
	private MultiChatInfo groupInfo;
	private ProgressDialog progressDialog;
	/**
	 * Coordinates and address of the group, seeded from groupInfo in bindView and replaced by
	 * GetLocationActivity's result; updateProfile sends them with every modify request.
	 */
	private Location location;
	private CheckBox topSwitch,disturbSwitch;// 设置免打扰和置顶
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they share numeric
	 * values with the REQUEST_CODE_ set but arrive through a separate callback.
	 */
	private static final int REQUEST_ADD_CONTACT = 1;// 增加成员
	private static final int REQUEST_GET_LOCATION = 2;// 获取球会位置
	private static final int REQUEST_OPEN_CAMERA = 3;// 获取拍摄头像
	private static final int REQUEST_OPEN_GALLERY = 4;// 从相册获取图片
	private static final int REQUEST_OPEN_ZOOM = 5;// 编辑图片
	private String address;
	
	/**
	 * The intent must carry a MultiChatInfo with a groupid under multichat_info, otherwise the
	 * activity closes at once. The cached contact list is bound immediately so the screen is
	 * filled before any refresh returns.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info);

		// 获取跳转过来的对象信息
		groupInfo = (MultiChatInfo) getIntent().getSerializableExtra(
				"multichat_info");
		if (groupInfo == null || groupInfo.groupid == null) {
			finish();
		} else {

			MultiChatManager.getInstance().getMultiChatInfo(groupInfo.groupid);
			// Membership is inferred from the local cache: a group the user belongs to has a
			// cached entry.
			containme = MultiChatManager.getInstance().getMultiChatInfo(groupInfo.groupid) != null;
			List<MultichatContact> contacts = MultiChatManager.getInstance().getMultichatContactByGroupId(
					groupInfo.groupid);
			initView();
			bindPhotoWall(contacts);
			bindView(groupInfo);
			// 查询球会信息
			if (containme) {
				// Members get live updates: the receiver rebinds on each multichat_changed
				// broadcast, and GolfService is asked to refresh this group and its contacts.
				LocalBroadcastManager lbm = LocalBroadcastManager
						.getInstance(DragonBallApplication.getInstance());
				IntentFilter filter = new IntentFilter();
				filter.addAction("multichat_changed");
				lbm.registerReceiver(receiver, filter);

				Intent intent = new Intent(this, GolfService.class);
				intent.setAction("update_multichat_and_contact");
				intent.putExtra("multichat_id",
						groupInfo.groupid);
				startService(intent);
			} else {
				// Non-members have no cached copy, so the detail is fetched from the server and
				// applied in onSuccess under REQUEST_CODE_GET_INFO, replacing groupInfo and the
				// contact list.
				AbsConnectionAdapter<GroupDetailResponse> adapter = new JsonConnectionAdapter<GroupDetailResponse>(
						new MultichatRequest(groupInfo.groupid),
						GroupDetailResponse.class);
				new NetAsyncTask(REQUEST_CODE_GET_INFO, null,
						"http://203.0.113.10/golf/interface/groupdetailInterface", adapter, this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			//球会活动
			if(UserManager.getInstance().isLogIn()){
				// The event list is requested only for logged-in users; onSuccess shows just its
				// first row.
				AbsConnectionAdapter<GroupEventListResponse> adapter = new JsonConnectionAdapter<GroupEventListResponse>(
						new GroupEventListRequest(groupInfo.groupid, 1),
						GroupEventListResponse.class);
				new NetAsyncTask(REQUEST_CODE_EVENT, null,
						"http://203.0.113.10/golf/interface/groupeventlistInterface", adapter, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(DragonBallApplication.getInstance())
				.unregisterReceiver(receiver);
	}
	
	/**
	 * Looks up views and wires listeners. It reads groupInfo and containme, so it must run after
	 * onCreate has set both.
	 */
	private void initView() {
		title = (TitleView) findViewById(R.id.title);
		avatarIv = (ImageView) findViewById(R.id.avatar);
		// picaddr is a path appended to the server's base address; an empty or null value falls
		// back to the bundled default avatar.
		if (!TextUtils.isEmpty(groupInfo.picaddr)) {
			ImageLoader.getInstance().displayImage(
					"http://203.0.113.10/golf/" + groupInfo.picaddr, avatarIv);
		} else {
			avatarIv.setImageResource(R.drawable.default_avatar);
		}
		nameTv = (TextView) findViewById(R.id.name);
		locationTv = (TextView) findViewById(R.id.location);
		eventTv = (TextView)findViewById(R.id.event);
		introTv = (TextView) findViewById(R.id.introduce);
		buttonTv = (TextView) findViewById(R.id.btn);

		if (containme) {
			SharedPreferences sp = SharedPreferencesManager.getInstance()
					.getSharedPreferences();
			disturbSwitch = (CheckBox) findViewById(R.id.disturb_check);
			// The checked state is set before the listener is attached, so restoring the saved
			// value does not write back to preferences. The do-not-disturb flag is stored with the
			// group id itself as its key and defaults to false.
			disturbSwitch.setChecked(sp.getBoolean(groupInfo.groupid, false));
			disturbSwitch.setOnCheckedChangeListener(this);
			
			topSwitch = (CheckBox) findViewById(R.id.top_check);
			// Only one thread can be pinned: a single preference key holds the pinned id, so this
			// box is checked only when that id equals this group's id.
			String topid = sp.getString("top_opposite_id", "");
			topSwitch.setChecked(topid.equals(groupInfo.groupid));
			topSwitch.setOnCheckedChangeListener(this);
			
			// Only members can open the full event list from here.
			eventTv.setOnClickListener(this);
		}else{
			// Non-members do not see the do-not-disturb and pin rows, and the two CheckBox fields
			// stay null.
			this.findViewById(R.id.disturb_setting_container).setVisibility(View.GONE);
			this.findViewById(R.id.top_thread_container).setVisibility(View.GONE);
		}
		
		grid = (PhotoWallGridView) findViewById(R.id.photo_wall);
		// Created with null data; bindPhotoWall fills it.
		adapter = new MultichatPhotoWallAdapter(this, null, groupInfo);
		adapter.setOnAvatarClickListener(this);
		grid.setAdapter(adapter);
		buttonTv.setOnClickListener(this);
		// Tapping the grid itself leaves delete mode.
		grid.setOnClickListener(this);
		
		// setAdmin enables these two views and adds arrows for admins.
		nameTv.setOnClickListener(this);
		introTv.setOnClickListener(this);
	}
	
	/**
	 * Reloads groupInfo and its contacts from the cache on each broadcast; if the group is no
	 * longer cached, for example after quitting, the screen keeps its current data.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			
			MultiChatInfo temp = MultiChatManager.getInstance().getMultiChatInfo(groupInfo.groupid);
			if (temp != null) {
				groupInfo = temp;
				List<MultichatContact> contacts = MultiChatManager.getInstance().getMultichatContactByGroupId(
						groupInfo.groupid);
				bindPhotoWall(contacts);
				bindView(groupInfo);
			}
		}
	};
	
	private void bindView(MultiChatInfo info) {
		// The title is formatted from the group name and its gnum field.
		title.setTitle(getString(R.string.group_title, info.gname, info.gnum));
		nameTv.setText(info.gname);
		locationTv.setText(info.gaddr);
		introTv.setText(info.gintro);
		// address mirrors the shown location so updateProfile can tell when GetLocationActivity
		// has changed it.
		address = info.gaddr;
		
		// A fresh Location is built on every bind. lat and lon are strings: if lat is null or not
		// a number, Double.valueOf throws before either coordinate is set, and if only lon fails,
		// latitude is set but longitude is not. Both failures are only logged.
		location = new Location();
		try {
			location.setLatitude(Double.valueOf(info.lat));
			location.setLongitude(Double.valueOf(info.lon));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Admin status is checked against the current groupInfo. The delete tail view is added
		// once, while setAdmin runs on every bind and re-applies the same listeners and drawables.
		if(info.isAdmin(UserManager.getInstance().getUserId())){
			if(!hasDelete){
				ImageView del = new ImageView(this);
				del.setId(R.id.delete);
				del.setImageResource(R.drawable.icon_delete_multichat);
				del.setOnClickListener(this);
				grid.addTailView(del);
				hasDelete = true;
			}
			setAdmin();
		}
		
	
	}
	
	/**
	 * Sorts contacts in place, hands them to the adapter and sets the join or quit label.
	 * groupInfo must already be the group being shown, since the comparator reads its owner and
	 * admins.
	 */
	private void bindPhotoWall(List<MultichatContact> contacts) {
		// 排序成员信息，让群主，管理员在前面
		Collections.sort(contacts, new Comparator<MultichatContact>() {
			@Override
			public int compare(MultichatContact lhs, MultichatContact rhs) {
				// Weighs the owner as 2, an admin as 1 and others as 0, and returns right weight
				// minus left weight, so heavier entries sort first. Example: left is an admin (-1)
				// and right is the owner (+2), result 1, so the owner comes first; two plain
				// members give 0, and Collections.sort is stable so their order is kept.
				int result = 0;
				if (lhs.userid.equals(groupInfo.userid)) {
					result -= 2;
				} else if (groupInfo.admins != null) {
					for (int i = 0; i < groupInfo.admins.length; i++) {
						if (lhs.userid.equals(groupInfo.admins[i])) {
							result -= 1;
							break;
						}
					}
				}
				if (rhs.userid.equals(groupInfo.userid)) {
					result += 2;
				} else if (groupInfo.admins != null) {
					for (int i = 0; i < groupInfo.admins.length; i++) {
						if (rhs.userid.equals(groupInfo.admins[i])) {
							result += 1;
							break;
						}
					}
				}
				return result;
			}
		});
		// Passed again because groupInfo may have been replaced by a refresh since the adapter was
		// created.
		adapter.setMultichatInfo(groupInfo);
		// MultichatContact items are added here as SimpleContactSelectorAdapter entries, the type
		// the adapter takes.
		List<SimpleContactListAdapter.SimpleContactSelectorAdapter> datalist = new ArrayList<SimpleContactListAdapter.SimpleContactSelectorAdapter>();
		int size = contacts.size();
		for (int i = 0; i < size; i++) {
			datalist.add(contacts.get(i));
		}
		adapter.setData(datalist);
		// Members see the quit label and, once, an add tail view added with index 0; non-members
		// see the join label.
		if (containme) {
			buttonTv.setText(R.string.quit_group);
			if(!hasAdd){
				ImageView add = new ImageView(this);
				add.setId(R.id.aa);
				add.setImageResource(R.drawable.icon_add_multichat);
				add.setOnClickListener(this);
				grid.addTailView(0, add);
				hasAdd = true;
			}
		} else {
			buttonTv.setText(R.string.join_game);
		}
	}
	
	/**
	 * Turns on admin editing: avatar taps open the photo picker, name and intro become enabled
	 * with a forward arrow, and the location row gets an arrow and a click listener.
	 */
	private void setAdmin(){
		avatarIv.setOnClickListener(this);
		Drawable arrow = getResources().getDrawable(R.drawable.icon_forward_arrow);
		nameTv.setEnabled(true);
		nameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
		introTv.setEnabled(true);
		introTv.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
		locationTv.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
		locationTv.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches by view id; the delete and add tail views are built in code and given
		// R.id.delete and R.id.aa so their taps land here.
		switch (v.getId()) {
		case R.id.delete:
			adapter.setDeleteMode(true);
			break;
		case R.id.avatar:
			// Lets the user take or pick a photo; the result comes back to onActivityResult and
			// leads on to cropping.
			AvatarUtil.setAvatar(this,REQUEST_OPEN_CAMERA,REQUEST_OPEN_GALLERY);
			break;
		case R.id.location:
			// The picked location returns under REQUEST_GET_LOCATION and is saved at once through
			// updateProfile.
			Intent intent = new Intent(this,GetLocationActivity.class);
			intent.putExtra("title", getString(R.string.group_location));
			startActivityForResult(intent, REQUEST_GET_LOCATION);
			break;
		case R.id.aa:
			adapter.setDeleteMode(false);
			// Current member ids are sent as pre-selected. The result returns under request code
			// 1, handled as REQUEST_ADD_CONTACT, and the picked ids go to addContact.
			intent = new Intent(this, ContactSelectActivity.class);
			intent.putExtra("check_mode", 1);
			intent.putExtra("title", getString(R.string.select_contact));
			List<MultichatContact> contacts = MultiChatManager.getInstance().getMultichatContactByGroupId(
					groupInfo.groupid);
			if (contacts.size() > 0) {
				ArrayList<String> ids = new ArrayList<String>();
				for (int i = 0; i < contacts.size(); i++) {
					ids.add(contacts.get(i).userid);
				}
				intent.putStringArrayListExtra("selected_contact", ids);
			}
			startActivityForResult(intent, REQUEST_CODE_ADD_CONTACT);
			break;
		case R.id.photo_wall:
			adapter.setDeleteMode(false);
			break;
		case R.id.btn:
			// Members get a quit confirmation. Non-members send a join request, logging in first
			// if needed and joining from the login success callback.
			if (containme) {
				quitGroup();
			} else {
				if (UserManager.getInstance().isLogIn()) {
					joinGroup();
				} else {
					UserManager.getInstance().startLogIn(
							new UserManager.LoginAction() {
								@Override
								public void onLoginSuccessAction() {
									joinGroup();
								}
							});
				}
			}
			break;
		case R.id.name:
			// Name edits are limited to 13 characters, intro edits below to 100.
			setText(nameTv, 13,getString(R.string.edit_group_name));
			break;
		case R.id.event:
			 intent = new Intent(this,GroupEventListActivity.class);
			intent.putExtra("group_id", groupInfo.groupid);
			startActivity(intent);
			break;
		case R.id.introduce:
			setText(introTv, 100,getString(R.string.edit_group_intro));
			break;
		default:
			break;
		}

	}
	
	/**
	 * Opens an edit dialog prefilled with the view's current text. On confirm, the text is written
	 * to the view and updateProfile compares every field against groupInfo. A limit of 0 or less
	 * sends no max_length.
	 */
	private void setText(final TextView view, int limit, String title){
		EditDialogFragment edf = new EditDialogFragment();
		edf.setOnTextEditListener(new EditDialogFragment.OnTextEditListener() {
			public void onTextEdit(String str) {
				view.setText(str);
				updateProfile();
			}
		});
		edf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		
		if(limit > 0){
			bundle.putInt("max_length", limit);
		}
		bundle.putString("edit_text", view.getText().toString());
		edf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		edf.show(ft, "");
	}
	
	/**
	 * Reads the edited values from the views and address, and sends one modify request when at
	 * least one differs from groupInfo. An empty name or intro does not count as a change and
	 * shows a toast from valueChanged; an empty address is skipped without a toast.
	 */
	private void updateProfile(){
		boolean hasChanged = false;
		String groupName = nameTv.getText().toString();
		if(valueChanged(groupInfo.gname,groupName)){
			hasChanged = true;
		}
		String groupIntro = introTv.getText().toString();
		if(valueChanged(groupInfo.gintro,groupIntro)){
			hasChanged = true;
		}
		
		if(!TextUtils.isEmpty(address) && valueChanged(groupInfo.gaddr,address)){
			hasChanged = true;
		}
		
		if(hasChanged){
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			// Order matters: onSuccess for REQUEST_CODE_MODIFY reads index 0 as name, 1 intro, 2
			// address, 3 longitude and 4 latitude back into groupInfo.
			String[] values = {groupName, groupIntro, address,
					String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude())};
			
			// All fields are sent together, so editing one field also resends the unchanged ones.
			UpdateOrCreateGroupRequest request = new UpdateOrCreateGroupRequest(groupName,groupIntro);
			request.setLocation(address, location.getLongitude(), location.getLatitude());
			request.setGroupId(groupInfo.groupid);
			AbsConnectionAdapter<NewGroupResponse> adapter = new JsonConnectionAdapter<NewGroupResponse>(request,NewGroupResponse.class);
			new NetAsyncTask(REQUEST_CODE_MODIFY,values, "http://203.0.113.10/golf/interface/newgroup2Interface", adapter, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			} 
		}
	}
	
	/**
	 * Returns true only for a non-empty new value that differs from the old one; empty input gives
	 * false plus a toast, so a cleared field never reaches the server. Example: old null and new
	 * "A" gives true; old "A" and new "A" gives false.
	 */
	private boolean valueChanged(String oldValue,String replaceValue){
		boolean z = false;
		if(TextUtils.isEmpty(replaceValue)){
			Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
		}else if(!replaceValue.equals(oldValue)){
			z = true;
		}
		return z;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled. data may be null only for the camera, which writes
		// to a known file path instead of returning an intent.
		if (RESULT_OK == resultCode && (data != null || requestCode == REQUEST_OPEN_CAMERA)) {
			Uri fallbackUri = null;
			switch (requestCode) {
			case REQUEST_ADD_CONTACT:
				// The picker returns the chosen ids as a String array under selected_contact.
				String[] oppositeIds = data.getStringArrayExtra("selected_contact");
				addContact(oppositeIds);
				break;
			case REQUEST_GET_LOCATION:
				// Both location and address are replaced, then updateProfile sends them if address
				// is non-empty and differs from groupInfo.
				location= data.getParcelableExtra("location");
				address = data.getStringExtra("address");
				locationTv.setText(address);
				updateProfile();
				break;
			case REQUEST_OPEN_CAMERA:
				// The photo is copied into the media store and scanned, and the crop screen is
				// opened from the scan callback with the URI it reports, posted to the UI thread
				// because that callback may run on another thread.
				File photoImage = new File(Directories.getPhotoPath());
				try {
					MediaStore.Images.Media.insertImage(getContentResolver(),
							photoImage.getAbsolutePath(),
							photoImage.getName(), null);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				MediaScannerConnection.scanFile(
						this,
						new String[] { photoImage.getAbsolutePath() },
						null,
						new MediaScannerConnection.OnScanCompletedListener() {
							public void onScanCompleted(String path, final Uri uri) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AvatarUtil.openPhotoZoom(GroupInfoActivity.this,
												REQUEST_OPEN_ZOOM, uri);
									}
								});
							}
						});
				break;
			case REQUEST_OPEN_GALLERY:
				// The gallery URI is handed straight to the crop screen.
				AvatarUtil.openPhotoZoom(GroupInfoActivity.this, REQUEST_OPEN_ZOOM,
						data != null ? data.getData() : fallbackUri);
				break;
			case REQUEST_OPEN_ZOOM:
				// Cropping finished; onPhotoTaken reads the cropped bitmap.
				if (data != null) {
					onPhotoTaken();
				}
				break;
			}
		}
	}
	
	/**
	 * Shows the cropped image rounded in place, then uploads a scaled copy as type G with the
	 * group id in the params JSON. The dialog shown first is cleared here when no bitmap is found
	 * or memory runs out, and otherwise by the upload's callback.
	 */
	private void onPhotoTaken(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.show();
		try {
			Bitmap bm = AvatarUtil.getCropedBitmap();
			if(bm != null){
				avatarIv.setImageBitmap(ImageUtil.getNewRoundedCornerBitmap(bm, false));
				// createScaledBitmap does not keep the aspect ratio, so a non-square crop is
				// stretched to 1000 by 1000.
				Bitmap tempAvatar = Bitmap.createScaledBitmap(bm, 1000, 1000, false);
				MultipartBitmapRequest request = new MultipartBitmapRequest();			
				request.setData("userid",UserManager.getInstance().getUserId());
				request.setData("type", "G");
				request.setData("params", "{\"groupid\":\""+groupInfo.groupid+"\"}");
				request.setData("uploadFile", tempAvatar);
				new UpdateDataAsyncTask(REQUEST_CODE_SET_AVATAR,null, "http://203.0.113.10/golf/interface/uploadOneFileInterface", request, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				progressDialog.cancel();
				progressDialog = null;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
		}
	}
	
	/**
	 * 添加联系人
	 * 
	 * @param oppositeIds
	 */
	private void addContact(String[] oppositeIds) {
		// The selected ids go into the request and also serve as the task's request object, so
		// onSuccess can pass them to GolfService.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.show();
		AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
				new AddGroupUserRequest(groupInfo.groupid,
						oppositeIds), DBHttpResponse.class);
		new NetAsyncTask(REQUEST_CODE_ADD_CONTACT,oppositeIds,
				"http://203.0.113.10/golf/interface/addgroupuserInterface", adapter, this)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * 退出多聊群
	 */
	private void quitGroup() {
		// Only button id 0 sends the leave request; any other id does nothing here.
		MessageDialogFragment mdf = new MessageDialogFragment();
		mdf.setOnButtonClickListener(new MessageDialogFragment.OnButtonClickListener() {
			@Override
			public void onButtonClick(int id) {
				switch(id){
				case 0:
					// Uses the same delete endpoint as removing a member, but with only the group
					// id.
					progressDialog = new ProgressDialog(GroupInfoActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.show();
					AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
							new MultichatRequest(groupInfo.groupid),DBHttpResponse.class);
					new NetAsyncTask(REQUEST_CODE_QUIT,null,
							"http://203.0.113.10/golf/interface/delgroupuserInterface", adapter, GroupInfoActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				}
			}
	
		});
		mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.confirm));
		bundle.putString("message", getString(R.string.group_quit_confirm));
		mdf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mdf.show(ft, "");
	}
	
	/**
	 * 申请加入群
	 */
	private void joinGroup(){
		// Asks the owner over XMPP to admit the user: a system command addressed to
		// groupInfo.userid carries the user id and group id as JSON params. Nothing changes
		// locally; containme stays false and the toast only says the request was sent.
		String myname = UserManager.getInstance().getContactInfo().aliasname;
		SysMessageCommand command = new SysMessageCommand();
		command.to = groupInfo.userid;
		command.title = getString(R.string.join_group);
		command.content = getString(R.string.join_group_content, myname,groupInfo.gname);
		command.btype = 12;
		command.level = 1;
		command.otype = "";

		JSONObject params = new JSONObject();
		try {
			params.put("userid", UserManager.getInstance().getUserId());
			params.put("gtid", groupInfo.groupid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		command.params = params.toString();
		XmppNetwork.getInstance().sendCommand(command);
		Toast.makeText(this, R.string.join_multichat_hint, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handles every request started here: the dialog is cleared first, then the request code picks
	 * how the result is applied. requestObject is whatever was passed to the task: the ids array,
	 * the removed contact or the values array.
	 */
	@Override
	public void onSuccess(int requestCode, Object requestObject,
			Object responseObj) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Intent intent;
		MultichatContact contact;
		switch (requestCode) {
		case REQUEST_CODE_ADD_CONTACT:
			intent = new Intent(this, GolfService.class);
			intent.setAction("add_multichat_chontacts");
			// GolfService updates local data for the added ids.
			intent.putExtra("multichat_contact", (String[])requestObject);
			intent.putExtra("multichat_id", groupInfo.groupid);
			startService(intent);
			break;
		case REQUEST_CODE_QUIT:
			// RESULT_OK tells the caller the user left before this screen closes.
			setResult(RESULT_OK);
			intent = new Intent(this, GolfService.class);
			intent.setAction("quit_multichat");
			intent.putExtra("multichat_id", groupInfo.groupid);
			startService(intent);
			finish();
			break;
		case REQUEST_CODE_DELETE_CONTACT:
			contact = (MultichatContact)requestObject;
			intent = new Intent(this, GolfService.class);
			intent.setAction("delete_multichat_contact");
			intent.putExtra("multichat_contact", contact);
			intent.putExtra("multichat_id", groupInfo.groupid);
			startService(intent);
			break;
		case REQUEST_CODE_MODIFY:
			// Copied into groupInfo so later comparisons in updateProfile use the saved values,
			// then persisted through GolfService.
			String[] values = (String[])requestObject;
			groupInfo.gname = values[0];
			groupInfo.gintro = values[1];
			groupInfo.gaddr = values[2];
			groupInfo.lon = values[3];
			groupInfo.lat = values[4];
			intent = new Intent(this, GolfService.class);
			intent.setAction("update_multichat");
			intent.putExtra("multichat_info", groupInfo);
			startService(intent);
			Toast.makeText(this, R.string.set_nickname_success, Toast.LENGTH_SHORT).show();
			break;
		case REQUEST_CODE_GET_INFO:
			GroupDetailResponse detailResponse = (GroupDetailResponse)responseObj;
			// The server's detail replaces groupInfo before rebinding; bindPhotoWall runs first
			// because its sort reads the new owner and admins.
			groupInfo = detailResponse.getMultiChatInfo();
			bindPhotoWall(detailResponse.getMultichatContacts());
			bindView(groupInfo);
			break;
		case REQUEST_CODE_EVENT:
			GroupEventListResponse eventResponse = (GroupEventListResponse)responseObj;
			// Only the first event is shown, as three lines: name, date with time, then cname.
			if(eventResponse.rows != null && eventResponse.rows.size() != 0){
				GroupEventListResponse.GroupEvent event = eventResponse.rows.get(0);
				StringBuilder sb = new StringBuilder(event.ename);
				sb.append("\r\n");
				sb.append(String.valueOf(event.bdate) + " " + event.btime);
				sb.append("\r\n");
				sb.append(event.cname);
				eventTv.setText(sb.toString());
			}
			break;
		case REQUEST_CODE_SET_AVATAR:
			Toast.makeText(this, R.string.set_nickname_success, Toast.LENGTH_SHORT).show();
			break;
		}

	}

	@Override
	public void onError(int requestCode, Object requestObject,
			DBHttpResponse response) {
		// Clears the dialog and shows the server's message; views keep any text already set by an
		// edit.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, response.msg , Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onException(int requestCode, Object requestObject,
			int responseCode) {
		// Clears the dialog and shows a network error that includes the response code.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, this.getString(R.string.net_exception, responseCode) , Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onAavatarClick(int position) {
		// In delete mode, tapping any member other than the current user and the owner sends a
		// removal request with the contact as request object. Otherwise the user's own avatar
		// opens their settings and any other opens a profile, built from just the user id when the
		// contact is not cached.
		MultichatContact contact = (MultichatContact)adapter.getItem(position);
		if (adapter.isDelMode() && !contact.userid.equals(UserManager.getInstance().getUserId()) && !contact.userid.equals(groupInfo.userid)) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.show();
			AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
					new MultichatRequest(groupInfo.groupid,contact.userid),DBHttpResponse.class);
			new NetAsyncTask(REQUEST_CODE_DELETE_CONTACT,
					contact, "http://203.0.113.10/golf/interface/delgroupuserInterface", adapter, this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if(contact.userid.equals(UserManager.getInstance().getUserId())){
			startActivity(new Intent(this,ProfileSettingActivity.class));
			
		}else {
			ContactInfo info = ContactManager.getInstance().getContactInfo(contact.userid);
			if(info == null){
				info = new ContactInfo();
				info.userid = contact.userid;
			}
			Intent intent = new Intent(this,ProfileActivity.class);
			intent.putExtra("contact_info", info);
			startActivity(intent);
		}

	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only members have these boxes. Unchecking do-not-disturb removes the key rather than
		// writing false, which reads back as false. The pin key holds one id, so checking here
		// unpins any other thread, and the top_thread_changed broadcast lets listeners refresh.
		SharedPreferences sp = SharedPreferencesManager.getInstance().getSharedPreferences();
		switch(buttonView.getId()){
		case R.id.disturb_check:
			if(isChecked){
				sp.edit().putBoolean(groupInfo.groupid, true).apply();
			}else{
				sp.edit().remove(groupInfo.groupid).apply();
			}
			break;
		case R.id.top_check:
			if(isChecked){
				sp.edit().putString("top_opposite_id", groupInfo.groupid).apply();
			}else{
				sp.edit().remove("top_opposite_id").apply();
			}
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
			lbm.sendBroadcast(new Intent("top_thread_changed"));
			break;
			
		}
	}

}
