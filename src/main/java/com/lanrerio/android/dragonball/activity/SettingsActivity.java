/*
 * Settings screen with a silence-mode switch kept in shared preferences, the installed version
 * name, and buttons for an update check, the user agreement and logout. Logout clears the user
 * session, finishes the tracked activities and restarts at MainActivity. A confirmation-dialog
 * variant of logout is also defined.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanrerio.android.dragonball.ActivityManager;
import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.appupdate.core.AppUpdateCenter;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.MessageDialogFragment;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;

public class SettingsActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initView();
	}

	private void initView() {
		TitleView titleView = (TitleView) findViewById(R.id.title);
		titleView.setTitle(R.string.setting);

		SharedPreferences sp = SharedPreferencesManager.getInstance()
				.getSharedPreferences();
		CheckBox silenceCheckBox = (CheckBox) findViewById(R.id.silence_check);
		// An absent key reads as false, matching onCheckedChanged, which removes the key when
		// unchecked. The listener is attached afterwards, so this restore does not trigger a
		// write.
		silenceCheckBox.setChecked(sp.getBoolean(
				"silence_mode", false));
		silenceCheckBox.setOnCheckedChangeListener(this);

		TextView version = (TextView) findViewById(R.id.version);
		// If the package lookup fails, the version view keeps whatever text the layout gave it.
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager
					.getPackageInfo(getPackageName(), 0);
			version.setText(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		findViewById(R.id.check_update).setOnClickListener(this);
		findViewById(R.id.about_us).setOnClickListener(this);
		findViewById(R.id.logout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_us: {
			Intent intent = new Intent(this, UserAgreementActivity.class);
			startActivity(intent);
		}
			break;
		case R.id.check_update: {
			AppUpdateCenter.getInstance().update(false, true);
		}
			break;
		case R.id.logout: {
			// Logs out at once with no confirmation, then finishes the tracked activities before
			// starting MainActivity and closing this one.
			UserManager.getInstance().logout();
			ActivityManager.getInstance().finishAllActivity();
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for confirmation before logging out. Button 0 runs the same sequence as the logout
	 * click, and other buttons just close the dialog. The message uses the team_quit_confirm
	 * string.
	 */
	private void logout() {
		MessageDialogFragment mdf = new MessageDialogFragment();
		mdf.setOnButtonClickListener(new MessageDialogFragment.OnButtonClickListener() {

			@Override
			public void onButtonClick(int buttonId) {
				switch (buttonId) {
				case 0: {
					UserManager.getInstance().logout();
					ActivityManager.getInstance().finishAllActivity();
					Intent intent = new Intent(SettingsActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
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
		bundle
				.putString("message",
						getString(R.string.team_quit_confirm));
		mdf.setArguments(bundle);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mdf.show(ft, "");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences sp = SharedPreferencesManager.getInstance()
				.getSharedPreferences();
		// Unchecking removes "silence_mode" instead of storing false; both states read as off.
		if (isChecked) {
			sp.edit().putBoolean("silence_mode", true)
					.apply();
		} else {
			sp.edit().remove("silence_mode")
					.apply();
		}
	}

}
