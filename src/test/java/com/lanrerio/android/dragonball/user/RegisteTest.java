/*
 * Goes through the registration screen that the login screen opens, both for a new account and for
 * a password reset. open() checks that an empty phone number is refused and waits for the SMS code
 * request to succeed, and submit() fills in the password and code and sends them. The tests read
 * the real code from the test servers and check the wrong-code error, the profile setup that
 * follows registering, and that a reset password replaces the old one on the server.
 */
package com.lanrerio.android.dragonball.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.EditText;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.MainActivity;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class RegisteTest extends AccountTestBase {
	/** Opens the registration (or reset) screen from the login screen and asks for the SMS code. */
	private RegisteActivity open(int link, String phone) {
		host.launch();
		// Starts the login flow directly, so the login screen opens on top of the launched main
		// screen.
		UserManager.getInstance().startLogIn(null);
		host.pump();
		// The link chooses the flow: phone_registe for a new account, forget_password for a reset.
		host.top(LogInActivity.class).findViewById(link).performClick();
		host.pump();
		RegisteActivity registe = host.top(RegisteActivity.class);
		// Tapping verify with no number gives the empty-field toast; with a number it asks the
		// server to send a code.
		registe.findViewById(R.id.verify).performClick();
		assertEquals(registe.getString(R.string.login_input_empty), ShadowToast.getTextOfLatestToast());
		((EditText) registe.findViewById(R.id.edit_phone)).setText(phone);
		registe.findViewById(R.id.verify).performClick();
		host.waitFor("the sms", () -> registe.getString(R.string.sms_code_successful).equals(ShadowToast.getTextOfLatestToast()));
		return registe;
	}

	private void submit(RegisteActivity registe, String password, String code) {
		((EditText) registe.findViewById(R.id.edit_password)).setText(password);
		((EditText) registe.findViewById(R.id.edit_verification_code)).setText(code);
		registe.findViewById(R.id.text_btn).performClick();
	}

	@Test
	public void newUserRegistersWithTheSmsCodeAndIsSentToSetUpTheProfile() throws Exception {
		// An empty code is refused locally, and a wrong one by the server, and both keep the
		// screen open.
		RegisteActivity registe = open(R.id.phone_registe, "13500000001");
		submit(registe, "pw1", "");
		assertEquals(registe.getString(R.string.login_input_empty), ShadowToast.getTextOfLatestToast());
		submit(registe, "pw1", "000000x");
		host.waitFor("the wrong code", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(registe, host.top());

		// The real code leads on to the profile setup with XMPP online, and the registration
		// screen is finished.
		submit(registe, "pw1", Host.servers().smsCode("13500000001"));
		host.waitFor("the profile screen and xmpp", () -> host.top() instanceof SetProfileActivity && xmppOnline());
		assertTrue(registe.isDestroyed());
		// Leaving the profile setup returns to the main screen with the new user signed in.
		host.back();
		host.top(MainActivity.class);
		assertEquals("13500000001", UserManager.getInstance().getPhoneNumber());
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCodeAndTheOldOneNoLongerWorks() throws Exception {
		Host.golfer("13500000002", "old", "Reset", 22.54, 114.06);
		RegisteActivity reset = open(R.id.forget_password, "13500000002");
		// The same screen is reused for the reset, titled forget_password.
		assertEquals(reset.getString(R.string.forget_password), Host.texts(reset.findViewById(R.id.title)).get(0));
		// A successful reset also signs the user in with the new password.
		submit(reset, "new", Host.servers().smsCode("13500000002"));
		host.waitFor("the login", () -> reset.isDestroyed() && UserManager.getInstance().isLogIn());
		host.top(MainActivity.class);
		assertEquals("new", UserManager.getInstance().getPassword());
		// The new password logs in on the server; the old one must fail with the wrong-password
		// message.
		Host.post("loginInterface", "mobileNo=13500000002&passwd=new");
		try {
			Host.post("loginInterface", "mobileNo=13500000002&passwd=old");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("手机号或密码错误"));
		}
	}
}
