package com.lanrerio.android.dragonball.user;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.MenuDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A new user's first profile, opened by UserManager.checkProfile: avatar and alias are required,
 * the other fields are chosen or typed as in ProfileSettingActivity.
 */
public class SetProfileActivity extends BaseActivity implements TitleView.OnTitleViewClickListener,
        View.OnClickListener, UserManager.SetProfileListener, UserManager.UploadAvatarListener,
        MenuDialogFragment.OnSingleChoiceClickListener {

    private static final int REQUEST_OPEN_CAMERA = 1;
    private static final int REQUEST_OPEN_GALLERY = 2;
    private static final int REQUEST_OPEN_ZOOM = 3;

    private ParameterTranslate sexTrans = new ParameterTranslate(R.array.profile_sex, " ");
    private ParameterTranslate ageTrans = new ParameterTranslate(R.array.profile_age, " ");
    private ParameterTranslate handicapTrans = new ParameterTranslate(R.array.profile_level, " ");
    private ParameterTranslate occupationTrans = new ParameterTranslate(R.array.profile_occupation, " ");
    private ParameterTranslate constellationTrans = new ParameterTranslate(R.array.profile_constellation, " ");

    private ProgressDialog progressDialog;
    private ImageView avatarIv;
    private TextView avatarHint;
    private EditText aliasEdit;
    private EditText signEdit;
    private EditText ballAgeEdit;
    private TextView[] choiceTexts;
    /** Set when the coach entry, put first in the handicap dialog, is chosen. */
    private boolean isCoach;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_profile);
        TitleView title = (TitleView) findViewById(R.id.title);
        title.setTitle(R.string.set_profile);
        title.setTextBtn(R.string.complete);
        title.setOnTitleViewClickListener(this);

        avatarIv = (ImageView) findViewById(R.id.avatar);
        avatarIv.setOnClickListener(this);
        avatarHint = (TextView) findViewById(R.id.avatar_hint);
        aliasEdit = (EditText) findViewById(R.id.alias);
        aliasEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(13) });
        signEdit = (EditText) findViewById(R.id.sign);
        ballAgeEdit = (EditText) findViewById(R.id.ballage);
        // The index of each view is also the id of its choice dialog.
        int[] ids = { R.id.sex, R.id.age, R.id.constellation, R.id.balllevel, R.id.occupation };
        choiceTexts = new TextView[ids.length];
        for (int i = 0; i < ids.length; i++) {
            choiceTexts[i] = (TextView) findViewById(ids[i]);
            choiceTexts[i].setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == avatarIv) {
            AvatarUtil.setAvatar(this, REQUEST_OPEN_CAMERA, REQUEST_OPEN_GALLERY);
            return;
        }
        int id = Arrays.asList(choiceTexts).indexOf(v);
        ArrayList<String> items = new ArrayList<String>();
        switch (id) {
        case 0:
            items.addAll(Arrays.asList(sexTrans.getValues()));
            break;
        case 1:
            items.addAll(Arrays.asList(ageTrans.getValues()));
            break;
        case 2:
            items.addAll(Arrays.asList(constellationTrans.getValues()));
            break;
        case 3:
            items.add(getString(R.string.coach));
            items.addAll(Arrays.asList(handicapTrans.getValues()));
            break;
        default:
            items.addAll(Arrays.asList(occupationTrans.getValues()));
            break;
        }
        MenuDialogFragment mdf = new MenuDialogFragment(id);
        mdf.setOnSingleChoiceClickListener(this);
        mdf.setStyle(MenuDialogFragment.STYLE_NO_TITLE, 0);
        Bundle bundle = new Bundle();
        bundle.putString("title", ((TextView) v).getHint().toString());
        bundle.putStringArrayList("menu_item", items);
        mdf.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        mdf.show(ft, "");
    }

    @Override
    public void onSingleChoiceClick(int id, Object obj, int position) {
        choiceTexts[id].setText(obj.toString());
        if (id == 3) {
            isCoach = position == 0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case REQUEST_OPEN_CAMERA:
            // A null uri crops the photo the camera wrote.
            AvatarUtil.openPhotoZoom(this, REQUEST_OPEN_ZOOM, null);
            break;
        case REQUEST_OPEN_GALLERY:
            AvatarUtil.openPhotoZoom(this, REQUEST_OPEN_ZOOM, data == null ? null : data.getData());
            break;
        case REQUEST_OPEN_ZOOM:
            Bitmap photo = AvatarUtil.getCropedBitmap();
            if (photo != null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.show();
                // A second pick replaces the first photo instead of adding one.
                if (UserManager.getInstance().isAvatarNull()) {
                    UserManager.getInstance().addAvatar(photo, this);
                } else {
                    UserManager.getInstance().setAvatar(photo, 0, this);
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onUploadAvatarFinish(boolean success, int errorCode, String errorMsg) {
        progressDialog.cancel();
        if (success) {
            UserManager.getInstance().fillAvatar(avatarIv);
            avatarHint.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(errorMsg)) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onImageBtnClick(View view) {
    }

    @Override
    public void onTextBtnClick(View view) {
        String aliasName = aliasEdit.getText().toString();
        if (TextUtils.isEmpty(aliasName)) {
            Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (UserManager.getInstance().isAvatarNull()) {
            Toast.makeText(this, R.string.upload_avatar, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
        ContactInfo info = new ContactInfo();
        info.aliasname = aliasName;
        info.sex = sexTrans.encodeValue(choiceTexts[0].getText().toString());
        info.born = ageTrans.encodeValue(choiceTexts[1].getText().toString());
        info.star = constellationTrans.encodeValue(choiceTexts[2].getText().toString());
        info.occupation = occupationTrans.encodeValue(choiceTexts[4].getText().toString());
        info.sign = signEdit.getText().toString();
        info.ballage = ballAgeEdit.getText().toString();
        // As in ProfileSettingActivity, a coach sends the code of the first level.
        info.coach = isCoach ? ContactInfo.YES : ContactInfo.NO;
        info.balllevel = handicapTrans.encodeValue(isCoach ? handicapTrans.getValues()[0]
                : choiceTexts[3].getText().toString());
        UserManager.getInstance().setProfile(info, this);
    }

    @Override
    public void onSetProfileFinish(boolean success, int errorCode, String errorMsg) {
        progressDialog.cancel();
        if (success) {
            finish();
        } else if (!TextUtils.isEmpty(errorMsg)) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }
}
