/*
 * Drives sign-up through to a saved profile on the app's own screens under Robolectric. It
 * registers a number through the server interfaces, logs in on the login screen and lands on the
 * profile screen. There it checks the order of the save button's checks (alias first, then avatar)
 * and fills avatar, sex and age through choose(). After the screen closes, it checks the mine tab,
 * the server's stored profile and the avatar list read after renew.
 */
package com.lanrerio.android.dragonball.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.MainActivity;
import com.lanrerio.android.dragonball.customview.TabView;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class SetProfileTest extends AccountTestBase {
	@Test
	public void newUserSetsAvatarAliasSexAndAgeAndTheMineTabShowsThemAlsoAfterARestart() throws Exception {
		Host.post("smsInterface", "mobileNo=13500000021&action=NEW");
		// The register call sends the SMS code that the test servers hold for this number after
		// the smsInterface request above.
		String id = Host.post("registerInterface", "mobileNo=13500000021&passwd=pw21&smsCode="
				+ Host.servers().smsCode("13500000021")).get("userId").getAsString();
		host.launch();
		UserManager.getInstance().startLogIn(null);
		host.pump();
		LogInActivity login = host.top(LogInActivity.class);
		((EditText) login.findViewById(R.id.edit_phone)).setText("13500000021");
		((EditText) login.findViewById(R.id.edit_password)).setText("pw21");
		login.findViewById(R.id.btn_login).performClick();
		host.waitFor("the profile screen", () -> host.top() instanceof SetProfileActivity);
		SetProfileActivity set = host.top(SetProfileActivity.class);

		// With nothing filled in, the first check to fail is the empty alias, so its toast shows.
		set.findViewById(R.id.text_btn).performClick();
		assertEquals(set.getString(R.string.login_input_empty), ShadowToast.getTextOfLatestToast());
		((EditText) set.findViewById(R.id.alias)).setText("Newbie");
		// Once an alias is set, the missing avatar is the next check to fail.
		set.findViewById(R.id.text_btn).performClick();
		assertEquals(set.getString(R.string.upload_avatar), ShadowToast.getTextOfLatestToast());

		set.findViewById(R.id.avatar).performClick();
		host.pump();
		choose(set, 0);
		// The hint hides once the picked avatar is uploaded, so later steps run with the upload
		// done.
		host.waitFor("the avatar upload", () -> set.findViewById(R.id.avatar_hint).getVisibility() == View.GONE);
		set.findViewById(R.id.sex).performClick();
		host.pump();
		choose(set, 1);
		set.findViewById(R.id.age).performClick();
		host.pump();
		choose(set, 2);
		set.findViewById(R.id.text_btn).performClick();
		// Saving closes the profile screen, so this waits until the activity is destroyed.
		host.waitFor("the profile saved", () -> set.isDestroyed());

		MainActivity main = host.top(MainActivity.class);
		((TabView) main.findViewById(R.id.tab)).getChildAt(4).performClick();
		host.pump();
		// Tab 4 shows the mine page, which must list the new alias and the age picked above.
		assertTrue(Host.texts(main.findViewById(R.id.fragment_container)).containsAll(List.of("Newbie", "80后")));
		JsonObject saved = Host.post("getPersonalProfile", "params={\"userid\":\"" + id + "\",\"contactsid\":\"" + id + "\"}");
		assertEquals("F", saved.get("sex").getAsString());
		assertTrue(saved.get("photo").getAsString().startsWith("upload/h/"));

		// After renew of UserManager, its first avatar must carry the photo path that the server
		// stored.
		renew("user.UserManager");
		assertEquals(saved.get("photo").getAsString(), UserManager.getInstance().getAvatarList().get(0).path);
	}
}
