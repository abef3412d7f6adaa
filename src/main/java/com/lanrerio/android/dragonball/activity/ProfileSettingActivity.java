/*
 * Edits the signed-in user's profile and photo wall. initView fills the fields from UserManager's
 * contact info and shows the saved avatars. Each picker opens a MenuDialogFragment tagged with a
 * dialog id, and onSingleChoiceClick routes the choice back by that id. Saving converts the
 * displayed texts back to codes and calls setProfile; the screen closes only when
 * onSetProfileFinish reports success. A photo tap records selectedIndex; camera or gallery results
 * pass through a crop request before onPhotoTaken adds or replaces the avatar at that index, and
 * dragging renumbers and resends the order.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.PhotoWallGridAdapter;
import com.lanrerio.android.dragonball.avatar.AvatarUtil;
import com.lanrerio.android.dragonball.bean.AvatarInfo;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.customview.DragGridView;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.MenuDialogFragment;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.Directories;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * 个人资料设置页面
 *
 */
public class ProfileSettingActivity extends BaseActivity implements TitleView.OnTitleViewClickListener,
		View.OnClickListener, AdapterView.OnItemClickListener, UserManager.SetProfileListener,
		UserManager.UploadAvatarListener, DragGridView.OnChanageListener,
		MenuDialogFragment.OnSingleChoiceClickListener {

	/** 年龄 */
	private static final int DIALOG_ID_AGE = 0;
	/**
	 * 性别
	 */
	private static final int DIALOG_ID_SEX = 1;
	/** 星座 */
	private static final int DIALOG_ID_CONST = 2;
	/** 差点 **/
	private static final int DIALOG_ID_HANDICAP = 3;
	
	/**职业*/
	private static final int DIALOG_ID_OCCUP = 4;
	/** 查看，修改头像处理 **/
	private static final int DIALOG_ID_PHOTO = 5;

	/**
	 * Request codes for AvatarUtil's camera, gallery and crop activities, matched in
	 * onActivityResult; camera and gallery results both lead on to REQUEST_OPEN_ZOOM.
	 */
	private static final int REQUEST_OPEN_CAMERA = 1;
	private static final int REQUEST_OPEN_GALLERY = 2;
	private static final int REQUEST_OPEN_ZOOM = 3;
	
	/**
	 * Shared by saving and avatar upload: created before each call and cancelled and nulled in
	 * onSetProfileFinish or onUploadAvatarFinish, so only the latest dialog is held.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * A null item from this adapter is treated as the add slot by onItemClick and onPhotoTaken.
	 */
	private PhotoWallGridAdapter adapter;
	private DragGridView photoWall;

	/**
	 * Set from the saved profile and by the handicap dialog, where position 0 is the coach entry;
	 * onTextBtnClick reads it to send coach Y or N.
	 */
	private boolean isCoach;
	// 别名
	private EditText aliasEdit;
	// 年龄
	private TextView ageText;
	// 性别
	private TextView sexText;
	// 星座
	private TextView constellationText;
	// 差点
	private TextView handicapText;
	// 个人签名
	private EditText signEdit;
	// 球龄
	private EditText ballAgeEdit;

	// 性别信息转换器
	private ParameterTranslate sexTrans = new ParameterTranslate(R.array.profile_sex, " ");
	// 年龄信息转换器
	private ParameterTranslate ageTrans = new ParameterTranslate(R.array.profile_age, " ");
	// 差点转换器
	private ParameterTranslate handicapTrans = new ParameterTranslate(R.array.profile_level, " ");
	// 职业转换器
	private ParameterTranslate occupationTrans = new ParameterTranslate(R.array.profile_occupation, " ");
	// 星座转换器
	private ParameterTranslate constellationTrans = new ParameterTranslate(R.array.profile_constellation, " ");
	private TextView occupationText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_setting);
		// The layout must be set first because initView looks up every view with findViewById.
		initView();
	}

	/**
	 * If there is no contact info, the pickers keep their layout text and the save button encodes
	 * whatever is shown.
	 */
	private void initView() {
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.profile_setting);
		title.setTextBtn(R.string.save);
		title.setOnTitleViewClickListener(this);

		photoWall = (DragGridView) findViewById(R.id.photo_wall);
		photoWall.setOnChangeListener(this);
		photoWall.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		List<AvatarInfo> avatarList = UserManager.getInstance().getAvatarList();
		adapter = new PhotoWallGridAdapter(this, avatarList);
		adapter.setTail(R.drawable.icon_add_portrait);
		photoWall.setAdapter(adapter);
		photoWall.setOnItemClickListener(this);

		aliasEdit = (EditText) findViewById(R.id.alias);
		// Caps the alias at 13 characters; an empty alias is rejected at save.
		aliasEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(13) });
		ageText = (TextView) findViewById(R.id.age);
		sexText = (TextView) findViewById(R.id.sex);
		constellationText = (TextView) findViewById(R.id.constellation);
		signEdit = (EditText) findViewById(R.id.sign);
		ballAgeEdit = (EditText) findViewById(R.id.ballage);
		handicapText = (TextView) findViewById(R.id.balllevel);
		occupationText = (TextView) findViewById(R.id.occupation);
		TextView phone = (TextView) findViewById(R.id.phone_number);
		phone.setText(UserManager.getInstance().getPhoneNumber());

		ageText.setOnClickListener(this);
		sexText.setOnClickListener(this);
		constellationText.setOnClickListener(this);
		handicapText.setOnClickListener(this);
		occupationText.setOnClickListener(this);
		
		ContactInfo info = UserManager.getInstance().getContactInfo();
		if (info != null) {
			ageText.setText(ageTrans.decodeCode(info.born));
			sexText.setText(sexTrans.decodeCode(info.sex));
			aliasEdit.setText(info.aliasname);
			signEdit.setText(info.sign);
			ballAgeEdit.setText(info.ballage);
			// A coach profile shows the coach label in place of a decoded handicap, and isCoach
			// keeps that state for saving.
			if ("Y".equals(info.coach)) {
				handicapText.setText(R.string.coach);
				isCoach = true;
			} else {
				handicapText.setText(handicapTrans.decodeCode(info.balllevel));
			}
			occupationText.setText(occupationTrans.decodeCode(info.occupation));
			constellationText.setText(constellationTrans.decodeCode(info.star));
		}
	}

	@Override
	public void onImageBtnClick(View view) {
	}

	@Override
	public void onTextBtnClick(View view) {
		// Saving needs a non-empty alias; otherwise only a toast is shown and nothing is sent.
		String aliasName = aliasEdit.getText().toString();
		if (TextUtils.isEmpty(aliasName)) {
			Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
		} else {
			// Not cancellable, so the user waits until onSetProfileFinish dismisses it.
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.show();
			ContactInfo info = new ContactInfo();
			info.aliasname = aliasName;
			// Each field is sent as the code that encodeValue finds for the text on screen, so the
			// text must be one of the translator's values.
			info.sex = sexTrans.encodeValue(sexText.getText().toString());
			info.born = ageTrans.encodeValue(ageText.getText().toString());
			info.sign = signEdit.getText().toString();
			info.ballage = ballAgeEdit.getText().toString();
			info.occupation = occupationTrans.encodeValue(occupationText.getText().toString());
			info.star = constellationTrans.encodeValue(constellationText.getText().toString());
			// The coach label is not one of the handicap values, so coaches send the first
			// handicap value as their level.
			if (isCoach) {
				info.coach = "Y";
				info.balllevel = handicapTrans.encodeValue(handicapTrans.getValues()[0]);
			} else {
				info.coach = "N";
				info.balllevel = handicapTrans.encodeValue(handicapText.getText().toString());
			}
			// Passing this makes the result arrive at onSetProfileFinish.
			UserManager.getInstance().setProfile(info, this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sex:
			showChoiceDialog(DIALOG_ID_SEX, R.string.sex_hint, sexTrans.getValues());
			break;
		case R.id.constellation:
			showChoiceDialog(DIALOG_ID_CONST, R.string.constellation, constellationTrans.getValues());
			break;
		case R.id.balllevel:
			// Builds the handicap menu with the coach label at position 0 and every level shifted
			// by one; three levels give four options. onSingleChoiceClick treats position 0 as
			// coach.
			String[] handicap = handicapTrans.getValues();
			String[] options = new String[handicap.length + 1];
			options[0] = getString(R.string.coach);
			for (int i = 0; i < handicap.length; i ++) {
				options[i + 1] = handicap[i];
			}
			showChoiceDialog(DIALOG_ID_HANDICAP, R.string.handicap, options);
			break;
		case R.id.occupation:
			showChoiceDialog(DIALOG_ID_OCCUP, R.string.occupation, occupationTrans.getValues());
			break; 
		case R.id.age :
			showChoiceDialog(DIALOG_ID_AGE, R.string.age_hint, ageTrans.getValues());
			break;
		default:
			break;
		}
	}

	/**
	 * 显示选择对话框
	 * @param id 对话框id
	 * @param title 对话框标题
	 * @param item 对话框的条目信息
	 */
	private void showChoiceDialog(int id, int title, String[] item) {
		// The id passed here is returned with the choice, which lets onSingleChoiceClick tell the
		// dialogs apart.
		MenuDialogFragment mdf = new MenuDialogFragment(id);
		mdf.setOnSingleChoiceClickListener(this);
		mdf.setStyle(MenuDialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = new Bundle();
		// A non-positive title, such as the -1 used for the photo menu, leaves the dialog without
		// a title.
		if (title > 0) {
			bundle.putString("title", getString(title));
		}
		ArrayList<String> menuItem = new ArrayList<String>();
		for (int i = 0; i < item.length; i++) {
			menuItem.add(item[i]);
		}
		bundle.putStringArrayList("menu_item", menuItem);
		mdf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mdf.show(ft, "");
	}

	/**
	 * Position of the last tapped photo. It is read again after the camera, gallery and crop round
	 * trip, and by delete.
	 */
	private int selectedIndex;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedIndex = position;
		String[] items = getResources().getStringArray(R.array.profile_avatar);
		AvatarInfo selectedAvatarInfo = adapter.getItem(selectedIndex);
		// Only the first two entries (camera and gallery) are kept for the add slot or when fewer
		// than two photos exist. The third entry, delete, appears only for an existing photo when
		// at least two are present.
		if (selectedAvatarInfo == null || adapter.getPhotoList().size() < 2) {
			items = new String[] { items[0], items[1] };
		}
		showChoiceDialog(DIALOG_ID_PHOTO, -1, items);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri selectedUri = null;
		super.onActivityResult(requestCode, resultCode, data);
		// Zero is Activity.RESULT_CANCELED, so a cancelled camera, gallery or crop does nothing.
		if (resultCode == 0) {
			return;
		}
		switch (requestCode) {
		case REQUEST_OPEN_CAMERA:
			// The camera writes to Directories.getPhotoPath(). The file is inserted into the media
			// store and then scanned, and the scan callback supplies the Uri used for cropping.
			File photoImage = new File(Directories.getPhotoPath());
			try {
				MediaStore.Images.Media.insertImage(getContentResolver(), photoImage.getAbsolutePath(),
						photoImage.getName(), null);
			} catch (FileNotFoundException e) {
				// A failed insert is only logged; the scan and crop still run.
				e.printStackTrace();
			}
			MediaScannerConnection.scanFile(
					this,
					new String[] { photoImage.getAbsolutePath() },
					null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, final Uri uri) {
							// The crop activity is started from the UI thread, so the scan
							// callback posts it there.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									AvatarUtil.openPhotoZoom(ProfileSettingActivity.this, REQUEST_OPEN_ZOOM, uri);
								}
							});
						}
					});
			break;

		case REQUEST_OPEN_GALLERY:
			if (data != null) {
				selectedUri = data.getData();
			}
			// Gallery results with no data pass a null Uri on to the crop.
			AvatarUtil.openPhotoZoom(this, REQUEST_OPEN_ZOOM, selectedUri);
			break;

		case REQUEST_OPEN_ZOOM:
			// The cropped image is fetched through AvatarUtil.getCropedBitmap, not from the
			// intent; the intent only has to be non-null.
			if (data != null) {
				onPhotoTaken();
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * Holds the last cropped bitmap handed to UserManager.
	 */
	private Bitmap tempPhoto;

	/**
	 * 处理相册选择的好或是拍摄的照片
	 */
	private void onPhotoTaken() {
		// The dialog opens before decoding, and the failure paths below dismiss it through
		// onUploadAvatarFinish.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.show();
		try {
			tempPhoto = AvatarUtil.getCropedBitmap();
			if (tempPhoto != null) {
				AvatarInfo selectedAvatarInfo = adapter.getItem(selectedIndex);
				// A null item at selectedIndex means the add slot was tapped, so the photo is
				// appended; otherwise it replaces the photo at that position.
				if (selectedAvatarInfo == null) {
					UserManager.getInstance().addAvatar(tempPhoto, this);
				} else {
					UserManager.getInstance().setAvatar(tempPhoto, selectedIndex, this);
				}
			} else {
				// Reports failure with no message, which closes the dialog without a toast.
				onUploadAvatarFinish(false, 0, null);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// Running out of memory while decoding is reported as a failure with a message.
			onUploadAvatarFinish(false, 0, getString(R.string.operation_failed));
		}
	}

	@Override
	public void onSetProfileFinish(boolean success, int errorCode, String errorMsg) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		// Success closes the screen; a failure keeps it open and shows a toast only when a message
		// was given.
		if (success) {
			finish();
		} else {
			if (!TextUtils.isEmpty(errorMsg))
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onUploadAvatarFinish(boolean success, int errorCode, String errorMsg) {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
		if (success) {
			// On success the grid reloads the whole list from UserManager.
			List<AvatarInfo> avatarList = UserManager.getInstance().getAvatarList();
			adapter.setAvatarList(avatarList);
		} else {
			if (!TextUtils.isEmpty(errorMsg))
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onChange() {
		// Called after a drag. Orders are renumbered from 1 in list order, so three photos become
		// 1, 2 and 3, and the whole list is sent.
		List<AvatarInfo> avatarList = adapter.getPhotoList();
		int size = avatarList.size();
		for (int i = 0; i < size; i ++) {
			AvatarInfo info = avatarList.get(i);
			info.order = i + 1;
		}
		UserManager.getInstance().orderAvatar(avatarList, this);
	}

	@Override
	public void onSingleChoiceClick(int id, Object obj, int position) {
		// The chosen item's text is shown directly; it is turned back into a code only when
		// saving.
		String value = obj.toString();
		switch (id) {
		case DIALOG_ID_AGE:
			ageText.setText(value);
			break;
		case DIALOG_ID_SEX:
			sexText.setText(value);
			break;
		case DIALOG_ID_CONST:
			constellationText.setText(value);
			break;
		case DIALOG_ID_HANDICAP:
			handicapText.setText(value);
			// Position 0 in the handicap menu is the coach label that onClick inserted.
			if (position == 0) {
				isCoach = true;
			} else {
				isCoach = false;
			}
			break;
		case DIALOG_ID_OCCUP:
			occupationText.setText(value);
			break;
		case DIALOG_ID_PHOTO:
			// Positions follow the profile_avatar array: 0 camera, 1 gallery, 2 delete. Position 2
			// can occur only when onItemClick kept the third entry.
			switch (position) {
			case 0:
				AvatarUtil.openCamera(this, REQUEST_OPEN_CAMERA);
				break;
			case 1:
				AvatarUtil.openGallery(this, REQUEST_OPEN_GALLERY);
				break;
			case 2:
				UserManager.getInstance().deleteAvatar(selectedIndex, this);
				break;

			default:
				break;
			}

		default:
			break;
		}
	}

}
