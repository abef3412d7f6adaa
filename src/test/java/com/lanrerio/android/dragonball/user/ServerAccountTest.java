/*
 * Registers and resets a password through UserManager and checks that the XMPP session logs in
 * each time. Each call reports to this class as a LogInListener; the outcome is stored and waited
 * for. xmppLogin() reads XmppNetwork's private connection field by reflection and waits until a
 * new, authenticated connection belongs to the user.
 */
package com.lanrerio.android.dragonball.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.xmpp.XmppNetwork;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;

import host.Host;

public class ServerAccountTest extends AppTest implements UserManager.LogInListener {
	/**
	 * One entry per listener callback: "success", or "failed" with the reason and message.
	 */
	private final List<String> outcomes = new ArrayList<String>();

	private void await() {
		host.waitFor("the answer", () -> !outcomes.isEmpty());
	}

	@Test
	public void userRegisteredThroughTheAppLogsInToProsodyAlsoAfterAPasswordReset() throws Exception {
		// The code is requested first with action NEW, so the servers hold one for this number.
		Host.post("smsInterface", "mobileNo=13600000002&action=NEW");
		UserManager.getInstance().registe("13600000002", "first", Host.servers().smsCode("13600000002"), this);
		await();
		// Removing the entry leaves the list empty, so the next await() waits for the reset's own
		// outcome.
		assertEquals("success", outcomes.remove(0));
		String id = UserManager.getInstance().getUserId();
		XMPPConnection first = xmppLogin(null, id);

		// Logging out before the reset makes the XMPP login below come from the new password.
		UserManager.getInstance().logout();
		host.pump();
		// A reset needs its own code, requested with action UPDATE.
		Host.post("smsInterface", "mobileNo=13600000002&action=UPDATE");
		UserManager.getInstance().setPassword("13600000002", "second", Host.servers().smsCode("13600000002"), this);
		await();
		assertEquals("success", outcomes.get(0));
		// Passing the first connection makes the wait accept only a newer one, so the login after
		// the reset is really new.
		xmppLogin(first, id);
	}

	/** Waits for XmppNetwork's session (a new one, not old) to be logged in as this user. */
	private XMPPConnection xmppLogin(XMPPConnection old, String id) throws Exception {
		// The connection is a private field with no getter, so it is read by reflection.
		Field field = XmppNetwork.class.getDeclaredField("xmppConnection");
		field.setAccessible(true);
		// A one-element array lets the lambda hand the connection it found back to the method.
		XMPPConnection[] now = new XMPPConnection[1];
		host.waitFor("the XMPP login", () -> {
			try {
				now[0] = (XMPPConnection) field.get(XmppNetwork.getInstance());
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			return now[0] != null && now[0] != old && now[0].isAuthenticated();
		});
		// The full user JID must be the user id at the XMPP domain, followed by a resource.
		assertTrue(now[0].getUser(), now[0].getUser().startsWith(id + "@203.0.113.1/"));
		return now[0];
	}

	@Override
	public void onLogInFailed(int reason, String msg) {
		outcomes.add("failed " + reason + " " + msg);
	}

	@Override
	public void onLogInSuccess() {
		outcomes.add("success");
	}
}
