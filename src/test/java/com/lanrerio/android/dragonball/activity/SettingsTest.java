/*
 * Tests the settings screen reached through the main screen's fifth tab. The silence switch is
 * stored in preferences and keeps the vibrator off when a notification arrives, and the version
 * and the about-us agreement are shown. Logging out ends the XMPP session, empties the account
 * preferences and leaves a guest main screen. The open helper signs in, waits for XMPP, then taps
 * through, and it records the signed-in user id in a field that the first test uses to build its
 * group invitation.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.user.AccountTestBase;
import com.lanrerio.android.dragonball.user.LogInActivity;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowVibrator;

import host.Host;

public class SettingsTest extends AccountTestBase {
	/**
	 * User id set by the last open call; each test calls open before reading it.
	 */
	private String me;

	private SettingsActivity open(String phone) throws Exception {
		me = signIn(phone, "Set");
		// Waiting for XMPP first lets the group invitations posted later arrive as notifications.
		host.waitFor("the XMPP login", AccountTestBase::xmppOnline);
		MainActivity main = host.top(MainActivity.class);
		((TabView) main.findViewById(R.id.tab)).getChildAt(4).performClick();
		host.pump();
		main.findViewById(R.id.setting).performClick();
		host.pump();
		return host.top(SettingsActivity.class);
	}

	@Test
	public void silenceIsStoredAndHonouredVersionShownAndAboutUsShowsTheAgreement() throws Exception {
		SettingsActivity settings = open("13500000041");
		assertEquals("1.0", Host.texts(settings.findViewById(R.id.version)).get(0));
		CheckBox silence = (CheckBox) settings.findViewById(R.id.silence_check);
		ShadowVibrator vibrator = shadowOf((Vibrator) host.app().getSystemService(Context.VIBRATOR_SERVICE));
		NotificationManager notifications = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		String friend = Host.golfer("13500000043", "pw43", "Friend", 22.54, 114.06);
		// A newgroupInterface call made as the friend that puts me in a new group. It is posted
		// twice below, once with silence on and once with it off.
		String addMe = "userid=" + friend + "&params={\"users\":[{\"userid\":\"" + me + "\"}]}";
		silence.performClick();
		assertTrue(SharedPreferencesManager.getInstance().getSharedPreferences().getBoolean("silence_mode", false));
		Host.post("newgroupInterface", addMe);
		host.waitFor("the notification", () -> shadowOf(notifications).size() > 0);
		// With silence on, the notification still arrives but the vibrator stays off.
		assertFalse(vibrator.isVibrating());
		silence.performClick();
		// Turning silence off removes the key rather than storing false.
		assertFalse(SharedPreferencesManager.getInstance().getSharedPreferences().contains("silence_mode"));
		Host.post("newgroupInterface", addMe);
		// With silence off, the same invitation must start the vibrator.
		host.waitFor("the vibration", vibrator::isVibrating);

		settings.findViewById(R.id.about_us).performClick();
		host.pump();
		UserAgreementActivity about = host.top(UserAgreementActivity.class);
		assertEquals(about.getString(R.string.user_agreement),
				shadowOf((WebView) about.findViewById(R.id.web)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void logOutReturnsToAGuestMainScreenAndBackLeavesTheApp() throws Exception {
		// The main screen launched before login is kept, to show that logout replaces it with a
		// new instance.
		MainActivity old = (MainActivity) host.launch();
		SettingsActivity settings = open("13500000042");
		settings.findViewById(R.id.logout).performClick();
		host.waitFor("the xmpp session closed", () -> !xmppOnline());
		MainActivity main = host.top(MainActivity.class);
		assertNotEquals(old, main);
		assertTrue(old.isDestroyed() && settings.isDestroyed());
		assertFalse(UserManager.getInstance().isLogIn());
		// The whole account preferences file is emptied, not just a login flag.
		assertTrue(host.app().getSharedPreferences("account", Context.MODE_PRIVATE).getAll().isEmpty());
		((TabView) main.findViewById(R.id.tab)).getChildAt(4).performClick();
		host.pump();
		// As a guest, the fifth tab leads to the login screen.
		host.top(LogInActivity.class);
		host.back();
		host.back();
		// Two backs, one off the login screen and one off the guest main screen, leave no
		// activity, so back from the guest main screen exits the app.
		assertNull(host.top());
	}
}
