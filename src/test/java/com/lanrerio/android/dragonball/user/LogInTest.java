/*
 * Signs in through the login screen that opens when the message tab is tapped while signed out.
 * The test tries an empty field and a wrong password, both of which must keep the screen open,
 * then the right one. After the login it waits until the friend, the group room and the XMPP
 * session have all loaded, and the main screen must be back on the message tab.
 */
package com.lanrerio.android.dragonball.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.MainActivity;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.service.MultiChatManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class LogInTest extends AccountTestBase {
	@Test
	public void logInAfterAnEmptyFieldAndAWrongPasswordOpensTheMessageTabAndLoadsContactsGroupsAndXmpp() throws Exception {
		// Both golfers stand at the same spot; the friend relationship is set up below.
		String me = Host.golfer("13500000011", "pw11", "Me", 22.54, 114.06);
		String friend = Host.golfer("13500000012", "pw12", "Friend", 22.54, 114.06);
		// A friend (the two follow each other) whose room holds them both.
		Host.post("followInterface", "userid=" + friend + "&followUserId=" + me + "&type=A");
		Host.post("followInterface", "userid=" + me + "&followUserId=" + friend + "&type=A");
		String room = Host.post("newgroupInterface", "userid=" + friend + "&params={\"users\":[{\"userid\":\"" + me + "\"}]}")
				.get("groupid").getAsString();
		MainActivity main = (MainActivity) host.launch();
		TabView tabs = (TabView) main.findViewById(R.id.tab);
		// The message tab needs a signed-in user, so tapping it opens the login screen.
		tabs.getChildAt(2).performClick();
		host.pump();
		LogInActivity login = host.top(LogInActivity.class);
		// Empty fields are rejected with a toast, before any request is sent.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(login.getString(R.string.login_input_empty), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.edit_phone)).setText("13500000011");
		((EditText) login.findViewById(R.id.edit_password)).setText("wrong");
		login.findViewById(R.id.btn_login).performClick();
		// The server's error reaches the user as a toast, the login screen stays on top and no
		// login is recorded.
		host.waitFor("the error", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(login, host.top());
		assertFalse(UserManager.getInstance().isLogIn());

		((EditText) login.findViewById(R.id.edit_password)).setText("pw11");
		login.findViewById(R.id.btn_login).performClick();
		// A successful login must load contacts and groups and bring XMPP online; all three are
		// waited for together.
		host.waitFor("contacts, groups and xmpp", () -> ContactManager.getInstance().getContactInfo(friend) != null
				&& MultiChatManager.getInstance().getMultiChatInfo(room) != null && xmppOnline());
		assertEquals(main, host.top());
		// Back on the main screen, the tab tapped before the login is selected.
		assertEquals(2, tabs.getCurrentIndex());
	}
}
