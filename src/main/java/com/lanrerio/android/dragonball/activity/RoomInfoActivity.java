/*
 * Shows and edits one group chat: its name, member avatars and a do-not-disturb switch, and lets
 * the user add members or leave the group. The MultiChatInfo passed in the intent is the working
 * copy. A local "multichat_changed" broadcast replaces it with MultiChatManager's version and
 * rebinds the views. Renaming, adding members and leaving each run a NetAsyncTask whose request
 * code routes the result to onSuccess, onError or onException. Those callbacks close the shared
 * progress dialog and then ask GolfService to update local data.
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
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.bean.net.AddGroupUserRequest;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.MultichatRequest;
import com.lanrerio.android.dragonball.bean.net.NewGroupResponse;
import com.lanrerio.android.dragonball.bean.net.UpdateOrCreateGroupRequest;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.customview.PhotoWallGridView;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.EditDialogFragment;
import com.lanrerio.android.dragonball.fragment.MessageDialogFragment;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.service.GolfService;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;

public class RoomInfoActivity extends BaseActivity implements View.OnClickListener,
		ConnectionListener, CompoundButton.OnCheckedChangeListener, OnAvatarClickListener,
		EditDialogFragment.OnTextEditListener {
	/**
	 * Request codes tag each NetAsyncTask so the shared callbacks can tell which operation
	 * finished.
	 */
	private static final int REQUEST_CODE_QUIT = 1;
	private static final int REQUEST_CODE_MODIFY_NAME = 2;
	private static final int REQUEST_CODE_ADD_CONTACT = 3;

	/**
	 * Holds the non-cancelable dialog shown while a request runs; every callback cancels it and
	 * clears the field.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Current group; gname is changed before a rename request is sent and put back if that request
	 * fails.
	 */
	private MultiChatInfo roomInfo;

	private TextView roomNameTv;
	private MultichatPhotoWallAdapter adapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_info);

		roomInfo = (MultiChatInfo) getIntent().getSerializableExtra(
				"multichat_info");
		// Without a group id nothing can be loaded or sent, so the screen closes at once.
		if (roomInfo != null && roomInfo.groupid != null) {
			initView();
			bindView(roomInfo);
			// The receiver is registered before the refresh request goes to GolfService, so a
			// "multichat_changed" broadcast sent after that request reaches this screen.
			LocalBroadcastManager lbm = LocalBroadcastManager
					.getInstance(DragonBallApplication.getInstance());
			IntentFilter filter = new IntentFilter();
			filter.addAction("multichat_changed");
			lbm.registerReceiver(receiver, filter);

			Intent intent = new Intent(this, GolfService.class);
			intent.setAction("update_multichat_and_contact");
			intent.putExtra("multichat_id", roomInfo.groupid);
			startService(intent);
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(DragonBallApplication.getInstance())
				.unregisterReceiver(receiver);
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads by the current group id; if the manager has no entry, the old info and views
			// are kept.
			MultiChatInfo tempInfo = MultiChatManager.getInstance()
					.getMultiChatInfo(roomInfo.groupid);
			if (tempInfo != null) {
				roomInfo = tempInfo;
				bindView(roomInfo);
			}
		}
	};

	private void initView() {
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.room);

		roomNameTv = (TextView) findViewById(R.id.room_name);

		// The do-not-disturb flag is stored under the group id
		SharedPreferences sp = SharedPreferencesManager.getInstance()
				.getSharedPreferences();
		CheckBox disturbSwitch = (CheckBox) findViewById(R.id.disturb_check);
		// The default of false means a group with no stored key is not muted.
		disturbSwitch.setChecked(sp.getBoolean(roomInfo.groupid, false));

		View quitBtn = findViewById(R.id.quit_room);
		quitBtn.setOnClickListener(this);

		PhotoWallGridView grid = (PhotoWallGridView) findViewById(R.id.photo_wall);
		// The adapter starts with no member data; bindView supplies the list.
		adapter = new MultichatPhotoWallAdapter(this, null, roomInfo);
		adapter.setOnAvatarClickListener(this);
		grid.setAdapter(adapter);

		// The add button becomes the grid's last cell, and its click is handled in onClick under
		// R.id.aa.
		ImageView add = new ImageView(this);
		add.setId(R.id.aa);
		add.setImageResource(R.drawable.icon_add_multichat);
		add.setOnClickListener(this);
		grid.addTailView(add);

		// The listener is attached only after setChecked, so restoring the saved state does not
		// write it back.
		disturbSwitch.setOnCheckedChangeListener(this);
		roomNameTv.setOnClickListener(this);
	}

	private void bindView(MultiChatInfo info) {
		roomNameTv.setText(info.gname);

		List<MultichatContact> contacts = MultiChatManager.getInstance()
				.getMultichatContactByGroupId(info.groupid);
		// Each member is added as-is, so MultichatContact must be usable as a
		// SimpleContactSelectorAdapter; an empty member list gives an empty grid.
		List<SimpleContactListAdapter.SimpleContactSelectorAdapter> datalist = new ArrayList<SimpleContactListAdapter.SimpleContactSelectorAdapter>();
		int size = contacts.size();
		for (int i = 0; i < size; i++) {
			datalist.add(contacts.get(i));
		}
		adapter.setData(datalist);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aa: {
			Intent intent = new Intent(this, ContactSelectActivity.class);
			// Current member ids go in "selected_contact" so the picker can show them as already
			// chosen; the extra is left out when the group has no members. The pick comes back to
			// onActivityResult under request code 0.
			intent.putExtra("check_mode", 1);
			intent.putExtra("title",
					getString(R.string.select_contact));
			List<MultichatContact> contacts = MultiChatManager.getInstance()
					.getMultichatContactByGroupId(roomInfo.groupid);
			if (contacts.size() > 0) {
				ArrayList<String> ids = new ArrayList<String>();
				for (int i = 0; i < contacts.size(); i++) {
					ids.add(contacts.get(i).userid);
				}
				intent.putStringArrayListExtra(
						"selected_contact", ids);
			}
			startActivityForResult(intent, 0);
		}
			break;
		case R.id.room_name:
			setRoomName();
			break;
		case R.id.quit_room:
			quitRoom();
			break;
		default:
			break;
		}
	}

	private void setRoomName() {

		EditDialogFragment edf = new EditDialogFragment();
		edf.setOnTextEditListener(this);
		edf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.edit_room_name));
		// The dialog limits the new name to 13 characters, and the typed text comes back through
		// onTextEdit.
		bundle.putInt("max_length", 13);
		edf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		edf.show(ft, "");

	}

	private void quitRoom() {
		MessageDialogFragment mdf = new MessageDialogFragment();
		mdf.setOnButtonClickListener(new MessageDialogFragment.OnButtonClickListener() {

			@Override
			public void onButtonClick(int buttonId) {
				switch (buttonId) {
				// Button id 0 confirms leaving; any other button only closes the dialog. The
				// request carries no request object, so onSuccess reads the group id from
				// roomInfo.
				case 0: {
					progressDialog = new ProgressDialog(RoomInfoActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.show();
					AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
							new MultichatRequest(roomInfo.groupid),
							DBHttpResponse.class);
					NetAsyncTask task = new NetAsyncTask(REQUEST_CODE_QUIT,
							null, "http://203.0.113.10/golf/interface/delgroupuserInterface", adapter,
							RoomInfoActivity.this);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
					break;
				default:
					break;
				}
			}
		});

		mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.confirm));
		bundle.putString("message", getString(R.string.room_quit_confirm));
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
		case REQUEST_CODE_QUIT: {
			// RESULT_OK tells the calling screen the user left, and the service is asked to drop
			// the group locally before this screen closes.
			setResult(RESULT_OK);
			Intent intent = new Intent(this, GolfService.class);
			intent.setAction("quit_multichat");
			intent.putExtra("multichat_id", roomInfo.groupid);
			startService(intent);
			finish();
		}
			break;
		case REQUEST_CODE_MODIFY_NAME: {
			Intent intent = new Intent(this, GolfService.class);
			intent.setAction("update_multichat");
			// roomInfo already holds the new name, because updateProfile set it before sending the
			// request.
			intent.putExtra("multichat_info", roomInfo);
			startService(intent);
			Toast.makeText(this, R.string.set_nickname_success,
					Toast.LENGTH_SHORT).show();
		}
			break;
		case REQUEST_CODE_ADD_CONTACT: {
			Intent intent = new Intent(this, GolfService.class);
			intent.setAction("add_multichat_chontacts");
			// requestObject is the id array that addContact handed to NetAsyncTask, which holds
			// the newly picked users. The existing member ids are sent alongside them.
			intent.putExtra("multichat_contact",
					(String[]) requestObject);
			intent.putExtra("multichat_id", roomInfo.groupid);

			List<MultichatContact> contacts = MultiChatManager.getInstance()
					.getMultichatContactByGroupId(roomInfo.groupid);
			if (contacts.size() > 0) {
				ArrayList<String> ids = new ArrayList<String>();
				for (int i = 0; i < contacts.size(); i++) {
					ids.add(contacts.get(i).userid);
				}
				intent.putStringArrayListExtra(
						"selected_contact", ids);
			}
			startService(intent);
		}
			break;
		default:
			break;
		}

	}

	@Override
	public void onError(int requestCode, Object requestObject,
			DBHttpResponse response) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		// Only a failed rename needs undoing; other failures leave local state as it was.
		restoreRoomName(requestCode, requestObject);
		// response.msg is the error text from the server response.
		Toast.makeText(this, response.msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onException(int requestCode, Object requestObject,
			int responseCode) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		restoreRoomName(requestCode, requestObject);
		Toast.makeText(this,
				getString(R.string.net_exception, responseCode),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * For a rename, requestObject is the old name that updateProfile passed in. Example: renaming
	 * "A" to "B" sets gname to "B" at once; if the request fails, this puts "A" back in both
	 * roomInfo and the name view.
	 */
	private void restoreRoomName(int requestCode, Object requestObject) {
		if (requestCode == REQUEST_CODE_MODIFY_NAME) {
			roomInfo.gname = (String) requestObject;
			roomNameTv.setText(roomInfo.gname);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result is treated as a contact pick, since the picker is the only activity this
		// screen starts for a result.
		if (resultCode == RESULT_OK) {
			String[] oppositeIds = data
					.getStringArrayExtra("selected_contact");
			addContact(oppositeIds);
		}
	}

	private void addContact(String[] oppositeIds) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.show();
		AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
				new AddGroupUserRequest(roomInfo.groupid, oppositeIds),
				DBHttpResponse.class);
		NetAsyncTask task = new NetAsyncTask(REQUEST_CODE_ADD_CONTACT,
				oppositeIds, "http://203.0.113.10/golf/interface/addgroupuserInterface", adapter, this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences sp = SharedPreferencesManager.getInstance()
				.getSharedPreferences();
		// Unchecking removes the key instead of storing false; reads default to false, so both
		// states mean not muted.
		if (isChecked) {
			sp.edit().putBoolean(roomInfo.groupid, true).apply();
		} else {
			sp.edit().remove(roomInfo.groupid).apply();
		}
	}

	@Override
	public void onAavatarClick(int position) {
		MultichatContact contact = (MultichatContact) adapter.getItem(position);
		// Tapping your own avatar opens your profile settings instead of a contact profile.
		if (contact.userid.equals(UserManager.getInstance().getUserId())) {
			Intent intent = new Intent(this, ProfileSettingActivity.class);
			startActivity(intent);
		} else {
			ContactInfo info = ContactManager.getInstance().getContactInfo(
					contact.userid);
			// A member who is not in the contact list still gets a ContactInfo holding only the
			// user id, so ProfileActivity always receives one.
			if (info == null) {
				info = new ContactInfo();
				info.userid = contact.userid;
			}
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("contact_info", info);
			startActivity(intent);
		}
	}

	@Override
	public void onTextEdit(String str) {
		// The view is updated first because updateProfile reads the new name back from it.
		roomNameTv.setText(str);
		updateProfile();
	}

	private void updateProfile() {
		String groupName = roomNameTv.getText().toString();
		// An empty name shows a toast and sends nothing, and a name equal to the current one is
		// ignored without a message.
		if (TextUtils.isEmpty(groupName)) {
			Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT)
					.show();
		} else if (!groupName.equals(roomInfo.gname)) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.show();
			// The old name rides along as the request object so restoreRoomName can roll back if
			// the request fails.
			String oldName = roomInfo.gname;
			roomInfo.gname = groupName;
			UpdateOrCreateGroupRequest request = new UpdateOrCreateGroupRequest(
					groupName, "");
			request.setGroupId(roomInfo.groupid);
			AbsConnectionAdapter<NewGroupResponse> adapter = new JsonConnectionAdapter<NewGroupResponse>(
					request, NewGroupResponse.class);
			NetAsyncTask task = new NetAsyncTask(REQUEST_CODE_MODIFY_NAME,
					oldName, "http://203.0.113.10/golf/interface/newgroup2Interface", adapter, this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// Hides the soft keyboard after sending, but only while the input method is active.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
}
