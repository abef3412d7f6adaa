/*
 * Checks how an account is stored in SharedPreferences. It saves login data and a profile, checks
 * that no stored value shows the password or phone number in plain text, re-creates UserManager as
 * after a restart and expects it to read the account back. Logging out must then leave the
 * preferences empty.
 */
package com.lanrerio.android.dragonball.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.bean.ContactInfo;

import org.junit.Test;

public class AccountTest extends AppTest {
	@Test
	public void savedAccountReadsBackAfterARestartAndLogOutLeavesNothingBehind() throws Exception {
		// The account and the profile share the preferences file the app uses under the name
		// account.
		SharedPreferences sp = host.app().getSharedPreferences("account", Context.MODE_PRIVATE);
		UserAuthorityInfo info = new UserAuthorityInfo();
		info.phoneNumber = "13800000001";
		info.password = "secret";
		info.userId = "1001";
		info.userType = UserType.USER;
		info.saveToLocal(sp);
		ContactInfo profile = new ContactInfo();
		profile.nickname = "Li";
		profile.saveToLocal(sp);
		// Checks every stored value, so neither the password nor the phone number may be stored in
		// readable form under any key.
		for (Object value : sp.getAll().values()) {
			assertFalse(value.toString().contains("secret") || value.toString().contains("13800000001"));
		}

		// Re-creating the singleton forces UserManager to read the login back from the
		// preferences, as after a restart.
		renew("user.UserManager");
		UserManager restarted = UserManager.getInstance();
		assertTrue(restarted.isLogIn());
		assertEquals("1001", restarted.getUserId());
		assertEquals("secret", restarted.getPassword());

		restarted.logout();
		// After logout nothing can be read back and the file holds no keys at all, the profile
		// included.
		assertNull(UserAuthorityInfo.fromLocal(sp));
		assertEquals(0, sp.getAll().size());
	}
}
