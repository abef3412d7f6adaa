/*
 * Shows one team (a group chat record) with its member photo wall, name, location, intro, slogan
 * and latest event, and lets members quit, add people or edit settings, while non-members can ask
 * to join. onCreate decides membership from the local MultiChatManager record. It then fills the
 * views either from that record, refreshed through GolfService and a change broadcast, or from a
 * server detail request. Server calls go through NetAsyncTask or UpdateDataAsyncTask with a
 * request code, and their results come back to onSuccess, onError or onException, which share one
 * progressDialog field and switch on that code. Edits start in onClick, pass through edit dialogs
 * or onActivityResult, and end in updateProfile, whose values are written into teamInfo only after
 * the server accepts them.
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
import com.lanrerio.android.dragonball.bean.net.AddTeamUserRequest;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.DeleteTeamUserRequest;
import com.lanrerio.android.dragonball.bean.net.GroupEventListRequest;
import com.lanrerio.android.dragonball.bean.net.GroupEventListResponse;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapRequest;
import com.lanrerio.android.dragonball.bean.net.NewTeamResponse;
import com.lanrerio.android.dragonball.bean.net.TeamDetailResponse;
import com.lanrerio.android.dragonball.bean.net.TeamRequest;
import com.lanrerio.android.dragonball.bean.net.UpdateOrCreateTeamRequest;
import com.lanrerio.android.dragonball.bean.net.VcaptainSettingRequest;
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
import com.lanrerio.android.dragonball.utils.ChatUtil;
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

public class TeamInfoActivity extends BaseActivity implements View.OnClickListener,
		ConnectionListener, OnAvatarClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Request codes handed to the network tasks and matched in onSuccess; they form a separate set
	 * from the activity result codes further down, although the numeric values overlap.
	 */
	private static final int REQUEST_CODE_ADD_CONTACT = 1;
	private static final int REQUEST_CODE_QUIT = 2;
	private static final int REQUEST_CODE_DELETE_CONTACT = 3;
	private static final int REQUEST_CODE_MODIFY = 4;
	private static final int REQUEST_CODE_GET_INFO = 5;
	private static final int REQUEST_CODE_EVENT = 6;
	private static final int REQUEST_CODE_SET_AVATAR = 7;
	private static final int REQUEST_CODE_SET_VCAPTAIN = 8;

	/**
	 * Current team record; replaced whole by the change broadcast and by the server detail
	 * response, and patched field by field after a successful edit.
	 */
	private MultiChatInfo teamInfo;

	private PhotoWallGridView grid;

	private ImageView avatarIv;
	private TextView nameTv;
	private TextView locationTv;
	private TextView introTv;
	private TextView sloganTv;
	private TextView eventTv;
	private TextView buttonTv;

	private CheckBox disturbSwitch;
	private CheckBox topSwitch;

	private TitleView title;

	private MultichatPhotoWallAdapter adapter;

	/**
	 * True when the group exists in the local MultiChatManager store, which this screen treats as
	 * the user being a member; set once in onCreate.
	 */
	private boolean containme;
	/**
	 * Guard flags so the add and delete tiles are added to the grid only once, since bindPhotoWall
	 * and bindView run again on every refresh.
	 */
	private boolean hasAdd;
	private boolean hasDelete;

	/**
	 * The single progress dialog shown while a blocking request runs; every network callback
	 * cancels and clears it, so only one is tracked at a time.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Pending location for the team, seeded from teamInfo in bindView and replaced by the location
	 * picker result before updateProfile sends it.
	 */
	private String address;
	private Location location;

	/**
	 * Activity result codes matched in onActivityResult. The add tile launches its picker with
	 * REQUEST_CODE_ADD_CONTACT, whose value is also 1, so that result is handled by this
	 * constant's case.
	 */
	private static final int REQUEST_ADD_CONTACT = 1;

	private static final int REQUEST_GET_LOCATION = 2;

	private static final int REQUEST_OPEN_CAMERA = 3;

	private static final int REQUEST_OPEN_GALLERY = 4;

	private static final int REQUEST_OPEN_ZOOM = 5;

	private View vcaptainContainer;
	private TextView vcaptainTv;
	private static final int REQUEST_SET_VCAPTAIN = 6;

	/**
	 * Runs when a multichat_changed broadcast arrives; rereads the local record and member list
	 * and rebinds both, and ignores the event when the group is no longer stored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			MultiChatInfo temp = MultiChatManager.getInstance()
					.getMultiChatInfo(teamInfo.groupid);
			if (temp != null) {
				teamInfo = temp;
				List<MultichatContact> contacts = MultiChatManager.getInstance()
						.getMultichatContactByGroupId(teamInfo.groupid);
				bindPhotoWall(contacts);
				bindView(teamInfo);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_info);
		teamInfo = (MultiChatInfo) getIntent().getSerializableExtra(
				"multichat_info");
		// Without a team id nothing can be loaded, so the screen closes at once.
		if (teamInfo == null || teamInfo.groupid == null) {
			finish();
			return;
		}
		MultiChatManager.getInstance().getMultiChatInfo(teamInfo.groupid);
		// Membership is inferred only from whether the local store holds this group.
		containme = (MultiChatManager.getInstance().getMultiChatInfo(
				teamInfo.groupid) != null);
		List<MultichatContact> contacts = MultiChatManager.getInstance()
				.getMultichatContactByGroupId(teamInfo.groupid);
		// Views and the adapter must exist before the two bind calls, which write into them.
		initView();
		bindPhotoWall(contacts);
		bindView(teamInfo);
		if (containme) {
			// Members get live updates: the receiver is registered before GolfService is asked to
			// refresh this group, so any multichat_changed broadcast raised after that request can
			// be received.
			LocalBroadcastManager lbm = LocalBroadcastManager
					.getInstance(DragonBallApplication.getInstance());
			IntentFilter filter = new IntentFilter();
			filter.addAction("multichat_changed");
			lbm.registerReceiver(receiver, filter);
			Intent intent = new Intent(this, GolfService.class);
			intent.setAction("update_multichat_and_contact");
			intent.putExtra("multichat_id", teamInfo.groupid);
			startService(intent);
		} else {
			// Non-members have no local record, so the detail and member list come from the server
			// and are bound in onSuccess under REQUEST_CODE_GET_INFO.
			AbsConnectionAdapter<TeamDetailResponse> adapter = new JsonConnectionAdapter<TeamDetailResponse>(
					new TeamRequest(teamInfo.groupid),
					TeamDetailResponse.class);
			new NetAsyncTask(REQUEST_CODE_GET_INFO, null,
					"http://203.0.113.10/golf/interface/teamdetailInterface", adapter,
					this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		// The latest event is fetched only for logged-in users; the first row of the reply fills
		// eventTv.
		if (UserManager.getInstance().isLogIn()) {
			AbsConnectionAdapter<GroupEventListResponse> adapter = new JsonConnectionAdapter<GroupEventListResponse>(
					new GroupEventListRequest(teamInfo.groupid, 1),
					GroupEventListResponse.class);
			new NetAsyncTask(REQUEST_CODE_EVENT, null,
					"http://203.0.113.10/golf/interface/groupeventlistInterface", adapter,
					this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver so the application-scoped broadcast manager keeps no reference
		// to this activity after it is destroyed.
		LocalBroadcastManager.getInstance(DragonBallApplication.getInstance())
				.unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void initView() {
		title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.room);
		avatarIv = (ImageView) findViewById(R.id.avatar);
		// picaddr is a path relative to the server base, so it is joined to that base before
		// loading; an empty value shows the default avatar instead.
		if (!TextUtils.isEmpty(teamInfo.picaddr)) {
			ImageLoader.getInstance().displayImage("http://203.0.113.10/golf/" + teamInfo.picaddr,
			        avatarIv);
		} else {
			avatarIv.setImageResource(R.drawable.default_avatar);
		}
		nameTv = (TextView) findViewById(R.id.name);
		locationTv = (TextView) findViewById(R.id.location);
		eventTv = (TextView) findViewById(R.id.event);
		introTv = (TextView) findViewById(R.id.introduce);
		buttonTv = (TextView) findViewById(R.id.btn);
		sloganTv = (TextView) findViewById(R.id.slogan);
		vcaptainTv = (TextView) findViewById(R.id.vcaptain_setting);
		vcaptainContainer = findViewById(R.id.vcaptain_setting_container);
		// Mute and pin switches apply only to members. Mute is stored as a boolean keyed by the
		// group id itself, while the pin is a single id under top_opposite_id, so at most one
		// thread is pinned.
		if (containme) {
			SharedPreferences sp = SharedPreferencesManager.getInstance()
					.getSharedPreferences();
			disturbSwitch = (CheckBox) findViewById(R.id.disturb_check);
			disturbSwitch.setChecked(sp.getBoolean(teamInfo.groupid, false));
			disturbSwitch.setOnCheckedChangeListener(this);
			topSwitch = (CheckBox) findViewById(R.id.top_check);
			String topid = sp.getString("top_opposite_id", "");
			topSwitch.setChecked(topid.equals(teamInfo.groupid));
			topSwitch.setOnCheckedChangeListener(this);
			eventTv.setOnClickListener(this);
		} else {
			findViewById(R.id.disturb_setting_container).setVisibility(
					View.GONE);
			findViewById(R.id.top_thread_container)
					.setVisibility(View.GONE);
		}
		grid = (PhotoWallGridView) findViewById(R.id.photo_wall);
		// The adapter starts with no data; bindPhotoWall supplies the sorted member list.
		adapter = new MultichatPhotoWallAdapter(this, null, teamInfo);
		adapter.setOnAvatarClickListener(this);
		grid.setAdapter(adapter);
		buttonTv.setOnClickListener(this);
		grid.setOnClickListener(this);
		nameTv.setOnClickListener(this);
		introTv.setOnClickListener(this);
		sloganTv.setOnClickListener(this);
	}

	private void bindView(MultiChatInfo info) {
		title.setTitle(getString(R.string.group_title, info.gname, info.gnum));
		nameTv.setText(info.gname);
		locationTv.setText(info.gaddr);
		introTv.setText(info.gintro);
		sloganTv.setText(info.slogan);
		// Copies the stored address and coordinates into the pending edit fields, so a later
		// updateProfile resends them unchanged unless the picker replaced them.
		address = info.gaddr;
		location = new Location();
		// Coordinates arrive as strings; a missing one throws NullPointerException from
		// Double.valueOf and a non-numeric one NumberFormatException, and either leaves that
		// coordinate and any after it unset on the new Location.
		try {
			location.setLatitude(Double.valueOf(info.lat));
			location.setLongitude(Double.valueOf(info.lon));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Admins get a delete tile on the photo wall and editable fields; hasDelete keeps the tile
		// from being added again on each rebind.
		if (info.isAdmin(UserManager.getInstance().getUserId())) {
			if (hasDelete == false) {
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
	 * Sorts the caller's list in place, then hands it to the adapter and sets the main button and
	 * add tile for the membership state.
	 */
	private void bindPhotoWall(List<MultichatContact> contacts) {
		// The captain sorts first, then the admins, then everyone else
		Collections.sort(contacts, new Comparator<MultichatContact>() {

			@Override
			public int compare(MultichatContact lhs, MultichatContact rhs) {
				// lhs scores -2 as captain or -1 as an admin, and rhs adds +2 or +1, so a negative
				// result puts lhs first. Example: lhs an admin and rhs the captain gives -1 + 2 =
				// 1, so the captain moves ahead; two ordinary members give 0 and keep their order,
				// since Collections.sort is stable.
				int result = 0;
				if (lhs.userid.equals(teamInfo.userid)) {
					result = result - 2;
				} else if (teamInfo.admins != null) {
					for (int i = 0; i < teamInfo.admins.length; ++i) {
						if (lhs.userid.equals(teamInfo.admins[i])) {
							--result;
							break;
						}
					}
				}
				if (rhs.userid.equals(teamInfo.userid)) {
					result = result + 2;
				} else if (teamInfo.admins != null) {
					for (int i = 0; i < teamInfo.admins.length; ++i) {
						if (rhs.userid.equals(teamInfo.admins[i])) {
							++result;
							break;
						}
					}
				}
				return result;
			}

		});
		// The adapter gets the current record as well, because teamInfo may have been replaced
		// since initView.
		adapter.setMultichatInfo(teamInfo);
		// Copies members into a list of the adapter's element type; MultichatContact is added
		// directly, so it is a SimpleContactSelectorAdapter.
		List<SimpleContactListAdapter.SimpleContactSelectorAdapter> datalist = new ArrayList<SimpleContactListAdapter.SimpleContactSelectorAdapter>();
		int size = contacts.size();
		for (int i = 0; i < size; ++i) {
			datalist.add(contacts.get(i));
		}
		adapter.setData(datalist);
		// Members see a quit button and an add tile, others a join button; the add tile is
		// inserted at index 0 of the grid's tail views, once, as guarded by hasAdd.
		if (containme) {
			buttonTv.setText(R.string.quit_team);
			if (hasAdd == false) {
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
	 * Turns on editing for admins: avatar, name, intro, slogan and location become clickable and
	 * show a forward arrow. Only the main admin also sees the vice-captain row, showing the first
	 * entry of admins as the current vice-captain, and loses the quit button.
	 */
	private void setAdmin() {
		avatarIv.setOnClickListener(this);
		Drawable arrow = getResources().getDrawable(
				R.drawable.icon_forward_arrow);
		nameTv.setEnabled(true);
		nameTv.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
		introTv.setEnabled(true);
		introTv.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
		sloganTv.setEnabled(true);
		sloganTv.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);
		locationTv.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow,
				null);
		locationTv.setOnClickListener(this);
		if (teamInfo.isMainAdmin(UserManager.getInstance().getUserId())) {
			vcaptainContainer.setVisibility(View.VISIBLE);
			vcaptainTv.setCompoundDrawablesWithIntrinsicBounds(null, null,
					arrow, null);
			vcaptainTv.setOnClickListener(this);
			if (teamInfo.admins != null && teamInfo.admins.length > 0) {
				String vcaptid = teamInfo.admins[0];
				vcaptainTv.setText(ChatUtil.getContactName(vcaptid, ""));
			}
			buttonTv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The delete tile switches the wall into delete mode; tapping the add tile or the grid
		// itself switches it back.
		case R.id.delete:
			adapter.setDeleteMode(true);
			break;
		case R.id.avatar:
			AvatarUtil.setAvatar(this, REQUEST_OPEN_CAMERA,
					REQUEST_OPEN_GALLERY);
			break;
		// The picked place returns under REQUEST_GET_LOCATION and is saved at once.
		case R.id.location:
			Intent intent1 = new Intent(this, GetLocationActivity.class);
			intent1.putExtra("title", getString(R.string.team_location));
			startActivityForResult(intent1, REQUEST_GET_LOCATION);
			break;
		case R.id.aa:
			adapter.setDeleteMode(false);
			// Opens the multi-select picker (check_mode 1) with current member ids preselected,
			// read fresh from the local store rather than from the adapter.
			Intent intent = new Intent(this, ContactSelectActivity.class);
			intent.putExtra("check_mode", 1);
			intent.putExtra("title", getString(R.string.select_contact));
			List<MultichatContact> contacts = MultiChatManager.getInstance()
					.getMultichatContactByGroupId(teamInfo.groupid);
			if (contacts.size() > 0) {
				ArrayList<String> ids = new ArrayList<String>();
				for (int i = 0; i < contacts.size(); ++i) {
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
			// Members are asked to confirm quitting; non-members send a join request, logging in
			// first if needed, with joinTeam run from the login success callback.
			if (containme) {
				quitTeam();
			} else {
				if (UserManager.getInstance().isLogIn()) {
					joinTeam();
				} else {
					UserManager.getInstance().startLogIn(
							new UserManager.LoginAction() {

								@Override
								public void onLoginSuccessAction() {
									joinTeam();
								}

							});
				}

			}
			break;
		case R.id.name:
			// Name, intro and slogan each open an edit dialog capped at 13, 100 and 50 characters.
			setText(nameTv, 13, getString(R.string.edit_team_name));
			break;
		case R.id.event:
			// Reachable only for members, since initView sets this listener only when containme is
			// true.
			Intent intent2 = new Intent(this, GroupEventListActivity.class);
			intent2.putExtra("group_id", teamInfo.groupid);
			startActivity(intent2);
			break;
		case R.id.introduce:
			setText(introTv, 100, getString(R.string.edit_team_intro));
			break;
		case R.id.slogan:
			setText(sloganTv, 50, getString(R.string.edit_team_slogan));
			break;
		case R.id.vcaptain_setting:
			// Single-select picker (check_mode 0) limited to this group through multichat_id; the
			// choice comes back under REQUEST_SET_VCAPTAIN.
			Intent intent3 = new Intent(this, ContactSelectActivity.class);
			intent3.putExtra("check_mode", 0);
			intent3.putExtra("title", getString(R.string.choose_vcaptain));
			intent3.putExtra("multichat_id", teamInfo.groupid);
			startActivityForResult(intent3, REQUEST_SET_VCAPTAIN);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens an edit dialog prefilled with the view's current text, passing the limit only when
	 * positive. On confirm the new text is written into the view first, because updateProfile
	 * reads all three text views and compares them with teamInfo.
	 */
	private void setText(final TextView view, int limit, String title) {
		EditDialogFragment edf = new EditDialogFragment();
		edf.setOnTextEditListener(new EditDialogFragment.OnTextEditListener() {

			@Override
			public void onTextEdit(String str) {
				view.setText(str);
				updateProfile();
			}
		});
		edf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		if (limit > 0) {
			bundle.putInt("max_length", limit);
		}
		bundle.putString("edit_text", view.getText().toString());
		edf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		edf.show(ft, "");
	}

	/**
	 * Sends an update only when at least one field differs from teamInfo. Every check still runs
	 * after a change is found, so each emptied name, intro or slogan shows its own toast.
	 */
	public void updateProfile() {
		boolean hasChanged = false;
		String teamName = nameTv.getText().toString();
		if (valueChanged(teamInfo.gname, teamName)) {
			hasChanged = true;
		}
		String teamIntro = introTv.getText().toString();
		if (valueChanged(teamInfo.gintro, teamIntro)) {
			hasChanged = true;
		}
		String slogan = sloganTv.getText().toString();
		if (valueChanged(teamInfo.slogan, slogan)) {
			hasChanged = true;
		}
		// The address is compared only when one is set, so an empty pending address neither counts
		// as a change nor triggers the toast.
		if (!TextUtils.isEmpty(address) && valueChanged(teamInfo.gaddr, address)) {
			hasChanged = true;
		}
		if (hasChanged) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.show();
			// values travels as the request object so onSuccess can copy exactly these strings
			// into teamInfo in this order: name, intro, address, slogan, longitude, latitude.
			String[] values = {teamName, teamIntro, address, slogan,
					String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude())};
			UpdateOrCreateTeamRequest request = new UpdateOrCreateTeamRequest(
					teamName, teamIntro, slogan);
			request.setLocation(address, location.getLongitude(),
					location.getLatitude());
			request.setGroupId(teamInfo.groupid);
			AbsConnectionAdapter<NewTeamResponse> adapter = new JsonConnectionAdapter<NewTeamResponse>(
					request, NewTeamResponse.class);
			new NetAsyncTask(REQUEST_CODE_MODIFY, values,
					"http://203.0.113.10/golf/interface/newteamInterface",
					adapter, this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Returns true only for a non-empty replacement that differs from the old value; an empty one
	 * shows a toast and counts as unchanged. Example: old null and new "Eagles" gives true, since
	 * "Eagles".equals(null) is false; new "" gives false with a toast.
	 */
	private boolean valueChanged(String oldValue, String replaceValue) {
		boolean result = false;
		if (TextUtils.isEmpty(replaceValue)) {
			Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT)
					.show();
		} else if (!replaceValue.equals(oldValue)) {
			result = true;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Requires RESULT_OK and result data, except for the camera, which writes its photo to
		// Directories.getPhotoPath() and may return no data.
		if (resultCode == RESULT_OK
				&& (data != null || requestCode == REQUEST_OPEN_CAMERA)) {
			switch (requestCode) {
			case REQUEST_GET_LOCATION:
				// Stores the picked location and address, shows the address, and sends the update
				// right away.
				location = data.getParcelableExtra("location");
				address = data.getStringExtra("address");
				locationTv.setText(address);
				updateProfile();
				break;
			case REQUEST_OPEN_CAMERA:
				// Adds the captured photo to the media store and scans the file; the crop screen
				// then opens with the scanned uri on the UI thread, because the scan callback can
				// arrive on another thread.
				File photoImage = new File(Directories.getPhotoPath());
				try {
					MediaStore.Images.Media.insertImage(
							this.getContentResolver(),
							photoImage.getAbsolutePath(), photoImage.getName(),
							null);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				MediaScannerConnection.scanFile(this,
						new String[] { photoImage.getAbsolutePath() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {

							@Override
							public void onScanCompleted(String path,
							        final Uri uri) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										AvatarUtil.openPhotoZoom(
										        TeamInfoActivity.this,
										        REQUEST_OPEN_ZOOM, uri);
									}
								});
							}
						});
				break;
			case REQUEST_OPEN_GALLERY:
				Uri uri = null;
				if (data != null) {
					// The picked image's uri goes straight to the crop screen.
					uri = data.getData();
				}
				AvatarUtil.openPhotoZoom(this, REQUEST_OPEN_ZOOM, uri);
				break;
			case REQUEST_OPEN_ZOOM:
				// A crop result with data means the cropped bitmap is ready to upload.
				if (data != null) {
					onPhotoTaken();
				}
				break;
			case REQUEST_ADD_CONTACT:
				// The picker returns ids as a String array under selected_contact.
				String[] oppositeIds = data
						.getStringArrayExtra("selected_contact");
				addContact(oppositeIds);
				break;
			case REQUEST_SET_VCAPTAIN:
				// Only the first selected id becomes vice-captain; it also travels as the request
				// object so onSuccess can show that contact's name.
				oppositeIds = data.getStringArrayExtra("selected_contact");
				AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
						new VcaptainSettingRequest(teamInfo.groupid,
								oppositeIds[0]), DBHttpResponse.class);
				new NetAsyncTask(REQUEST_CODE_SET_VCAPTAIN, oppositeIds[0],
						"http://203.0.113.10/golf/interface/teamvcaptInterface", adapter, this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shows the cropped bitmap with rounded corners at once, then uploads a 1000 by 1000 copy as a
	 * multipart form with userid, type T, a JSON params string and the file. The dialog closes
	 * here when no bitmap is available or memory runs out; otherwise it stays up for the
	 * ConnectionListener callbacks passed to UpdateDataAsyncTask, which cancel it.
	 */
	private void onPhotoTaken() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.show();
		try {
			Bitmap bm = AvatarUtil.getCropedBitmap();
			if (bm != null) {
				avatarIv.setImageBitmap(ImageUtil.getNewRoundedCornerBitmap(
						bm, false));
				Bitmap tempAvatar = Bitmap.createScaledBitmap(bm, 1000, 1000,
						false);
				MultipartBitmapRequest request = new MultipartBitmapRequest();
				request.setData("userid", UserManager.getInstance().getUserId());
				request.setData("type", "T");
				// params is JSON text built by concatenation, e.g. {"teamid":"g1"} for group id
				// g1.
				String params = "{\"teamid\":\"" + teamInfo.groupid + "\"}";
				request.setData("params", params);
				request.setData("uploadFile", tempAvatar);
				new UpdateDataAsyncTask(REQUEST_CODE_SET_AVATAR, null,
						"http://203.0.113.10/golf/interface/uploadOneFileInterface",
				        request, this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/**
	 * Non-admins cannot add directly: each selected person becomes a separate join-team system
	 * message to the captain (teamInfo.userid) with btype 16 and JSON params of that person's
	 * userid and the group id, and the user only sees a hint. Admins send every id in one add-user
	 * request, and onSuccess then asks GolfService to add them locally.
	 */
	private void addContact(String[] oppositeIds) {
		if (!teamInfo.isAdmin(UserManager.getInstance().getUserId())) {
			String myname = UserManager.getInstance().getContactInfo().aliasname;
			for (int i = 0; i < oppositeIds.length; ++i) {
				String uname = ContactManager.getInstance().getContactInfo(
						oppositeIds[i]).aliasname;
				SysMessageCommand command = new SysMessageCommand();
				command.to = teamInfo.userid;
				command.title = getString(R.string.join_team);
				command.content = getString(R.string.introduce_sb_join_team_content,
        						myname, uname, teamInfo.gname);
				command.btype = 16;
				command.level = 1;
				command.otype = "";
				JSONObject params = new JSONObject();
				try {
					params.put("userid", oppositeIds[i]);
					params.put("gtid", teamInfo.groupid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				command.params = params.toString();
				XmppNetwork.getInstance().sendCommand(command);
			}
			Toast.makeText(this, R.string.join_multichat_hint,
					Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.show();
		AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
				new AddTeamUserRequest(teamInfo.groupid, oppositeIds),
				DBHttpResponse.class);
		new NetAsyncTask(REQUEST_CODE_ADD_CONTACT, oppositeIds,
				"http://203.0.113.10/golf/interface/addteamuserInterface", adapter,
				this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Asks for confirmation first; only button id 0 starts the request that removes the current
	 * user, after which onSuccess returns RESULT_OK, tells GolfService to drop the group locally
	 * and finishes.
	 */
	private void quitTeam() {
		MessageDialogFragment mdf = new MessageDialogFragment();
		mdf.setOnButtonClickListener(new MessageDialogFragment.OnButtonClickListener() {

			@Override
			public void onButtonClick(int id) {
				switch (id) {
				case 0:
					progressDialog = new ProgressDialog(TeamInfoActivity.this);
					progressDialog.setCancelable(false);
					progressDialog.show();
					AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
							new DeleteTeamUserRequest(teamInfo.groupid,
									UserManager.getInstance().getUserId()),
							DBHttpResponse.class);
					new NetAsyncTask(REQUEST_CODE_QUIT, null,
					        "http://203.0.113.10/golf/interface/delteamuserInterface",
					        adapter, TeamInfoActivity.this)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				default:
					break;
				}
			}

		});
		mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.confirm));
		bundle.putString("message", getString(R.string.logout_comfirm));
		mdf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mdf.show(ft, "");
	}

	/**
	 * Joining only sends a request: a system message to the captain carrying the user's id and the
	 * group id, built like the one in addContact; nothing changes locally here.
	 */
	private void joinTeam() {
		String myname = UserManager.getInstance().getContactInfo().aliasname;
		SysMessageCommand command = new SysMessageCommand();
		command.to = teamInfo.userid;
		command.title = getString(R.string.join_team);
		command.content = getString(R.string.join_team_content, myname, teamInfo.gname);
		command.btype = 16;
		command.level = 1;
		command.otype = "";
		JSONObject params = new JSONObject();
		try {
			params.put("userid", UserManager.getInstance().getUserId());
			params.put("gtid", teamInfo.groupid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		command.params = params.toString();
		XmppNetwork.getInstance().sendCommand(command);
		Toast.makeText(this, R.string.join_multichat_hint, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Each successful reply first closes the shared progress dialog, then the request code decides
	 * what follows; local store changes go through GolfService intents rather than being made
	 * here.
	 */
	@Override
	public void onSuccess(int requestCode, Object requestObject,
			Object responseObj) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		switch (requestCode) {
		case REQUEST_CODE_ADD_CONTACT:
			// requestObject is the id array given to NetAsyncTask in addContact.
			Intent intent = new Intent(this, GolfService.class);
			intent.setAction("add_multichat_chontacts");
			intent.putExtra("multichat_contact", (String[]) requestObject);
			intent.putExtra("multichat_id", teamInfo.groupid);
			startService(intent);
			break;
		case REQUEST_CODE_QUIT:
			setResult(RESULT_OK);
			intent = new Intent(this, GolfService.class);
			intent.setAction("quit_multichat");
			intent.putExtra("multichat_id", teamInfo.groupid);
			startService(intent);
			finish();
			break;
		case REQUEST_CODE_DELETE_CONTACT:
			// requestObject is the MultichatContact from onAavatarClick, which passes the literal
			// code 3 that equals this constant.
			MultichatContact contact = (MultichatContact) requestObject;
			intent = new Intent(this, GolfService.class);
			intent.setAction("delete_multichat_contact");
			intent.putExtra("multichat_contact", contact);
			intent.putExtra("multichat_id", teamInfo.groupid);
			startService(intent);
			break;
		case REQUEST_CODE_MODIFY:
			String[] values = (String[]) requestObject;
			teamInfo.gname = values[0];
			teamInfo.gintro = values[1];
			teamInfo.gaddr = values[2];
			teamInfo.slogan = values[3];
			teamInfo.lon = values[4];
			teamInfo.lat = values[5];
			intent = new Intent(TeamInfoActivity.this, GolfService.class);
			intent.setAction("update_multichat");
			intent.putExtra("multichat_info", teamInfo);
			startService(intent);
			Toast.makeText(TeamInfoActivity.this, R.string.set_nickname_success,
					Toast.LENGTH_SHORT).show();
			break;
		case REQUEST_CODE_GET_INFO:
			TeamDetailResponse detailResponse = (TeamDetailResponse) responseObj;
			// The server detail replaces the passed-in record, and the returned member list feeds
			// the photo wall before bindView, the same order used in onCreate.
			teamInfo = detailResponse.getMultiChatInfo();
			bindPhotoWall(detailResponse.getMultichatContacts());
			bindView(teamInfo);
			break;
		case REQUEST_CODE_EVENT:
			GroupEventListResponse eventResponse = (GroupEventListResponse) responseObj;
			// Shows only the first event as three lines: ename, then bdate and btime, then cname;
			// a missing or empty list leaves eventTv unchanged.
			if (eventResponse.rows == null || eventResponse.rows.size() == 0) {
				break;
			}
			GroupEventListResponse.GroupEvent event = eventResponse.rows.get(0);
			StringBuilder sb = new StringBuilder(event.ename);
			sb.append("\r\n");
			sb.append(event.bdate + " " + event.btime);
			sb.append("\r\n");
			sb.append(event.cname);
			eventTv.setText(sb.toString());
			break;
		case REQUEST_CODE_SET_VCAPTAIN:
			// Shows the new vice-captain's name from the id kept as the request object.
			vcaptainTv.setText(ChatUtil.getContactName((String) requestObject, null));
			break;
		default:
			break;
		}
	}

	/**
	 * Closes any progress dialog and shows the server's message text.
	 */
	@Override
	public void onError(int requestCode, Object requestObject,
			DBHttpResponse response) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, response.msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same cleanup for transport failures, with the response code formatted into the net_exception
	 * string.
	 */
	@Override
	public void onException(int requestCode, Object requestObject,
			int responseCode) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		Toast.makeText(this, getString(R.string.net_exception, responseCode), Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * In delete mode, tapping anyone but the current user or the captain removes them; the contact
	 * rides along as the request object for onSuccess. Otherwise tapping yourself opens your own
	 * settings, and tapping others opens their profile, with a bare ContactInfo holding only the
	 * userid when the contact isn't stored locally.
	 */
	@Override
	public void onAavatarClick(int position) {
		MultichatContact contact = (MultichatContact) adapter.getItem(position);
		if (adapter.isDelMode()
				&& !contact.userid.equals(UserManager.getInstance().getUserId())
				&& !contact.userid.equals(teamInfo.userid)) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.show();
			AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
					new DeleteTeamUserRequest(teamInfo.groupid,
							contact.userid), DBHttpResponse.class);
			new NetAsyncTask(3, contact,
			        "http://203.0.113.10/golf/interface/delteamuserInterface", adapter,
					this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (contact.userid.equals(UserManager.getInstance().getUserId())) {
			startActivity(new Intent(this, ProfileSettingActivity.class));
		} else {
			ContactInfo info = ContactManager.getInstance().getContactInfo(
					contact.userid);
			if (info == null) {
				info = new ContactInfo();
				info.userid = contact.userid;
			}
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("contact_info", info);
			startActivity(intent);
		}
	}

	/**
	 * Unchecking removes the key instead of writing false; initView reads with defaults false and
	 * empty, so both mean off.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences sp = SharedPreferencesManager.getInstance()
				.getSharedPreferences();
		switch (buttonView.getId()) {
		case R.id.disturb_check:
			if (isChecked) {
				sp.edit().putBoolean(teamInfo.groupid, true).apply();
			} else {
				sp.edit().remove(teamInfo.groupid).apply();
			}
			break;
		case R.id.top_check:
			if (isChecked) {
				sp.edit().putString("top_opposite_id", teamInfo.groupid).apply();
			} else {
				sp.edit().remove("top_opposite_id").apply();
			}
			// Pin changes are announced with a top_thread_changed local broadcast so its listeners
			// can react.
			LocalBroadcastManager lbm = LocalBroadcastManager
					.getInstance(this);
			Intent intent = new Intent("top_thread_changed");
			lbm.sendBroadcast(intent);
			break;
		default:
			break;
		}
	}

}
