/*
 * Sets the title bar to the agreement title and loads the agreement string resource into a WebView
 * as plain UTF-8 text, so any markup in the string shows literally instead of being rendered.
 */
package com.lanrerio.android.dragonball.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.customview.TitleView;

/**
 * Shows the user agreement text.
 */
public class UserAgreementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.user_agreement_title);
		WebView web = (WebView) findViewById(R.id.web);
		web.loadDataWithBaseURL(null, getString(R.string.user_agreement), "text/plain", "utf-8", null);
	}
}
