package com.lanrerio.android.dragonball;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import android.app.Activity;
import android.widget.EditText;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.xmpp.XmppNetwork;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import sun.misc.Unsafe;

/**
 * Base of the app's tests. Robolectric gives each test a new Application but keeps the classes
 * loaded, so the app's singletons are made anew after each test, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static final String[] SINGLETONS = {"DragonBallApplication", "ActivityManager", "user.UserManager",
			"database.DataBaseManager", "utils.SharedPreferencesManager", "unread.UnreadCenter",
			"search.SearchManager", "constant.LocationConstant", "location.LocationServer", "xmpp.XmppNetwork",
			"contact.ContactManager", "service.MultiChatManager", "utils.AudioPlayer",
			"appupdate.core.AppUpdateCenter"};

	protected final Host host = new Host();

	@BeforeClass
	public static void servers() throws Exception {
		Host.servers();
	}

	@After
	public void newProcess() throws Exception {
		Field connection = XmppNetwork.class.getDeclaredField("xmppConnection");
		connection.setAccessible(true);
		XMPPConnection xmpp = (XMPPConnection) connection.get(XmppNetwork.getInstance());
		if (xmpp != null && xmpp.isConnected()) {
			xmpp.disconnect();
		}
		// The test's background work finishes first: run after the renewal, it would make
		// singletons without an application, which the next test would then use.
		for (long end = System.currentTimeMillis() + 5000; busy() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		renew(SINGLETONS);
	}

	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.lanrerio.")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A golfer registered from their own phone (see Host.golfer) who then logs in on this app
	 * through its login screen, over the screen on top (the app is launched if nothing shows).
	 * Returns the user id.
	 */
	protected String signIn(String phone, String nickname) throws Exception {
		String id = Host.golfer(phone, "pw" + phone, nickname, 22.54, 114.06);
		if (host.top() == null) {
			host.launch();
		}
		UserManager.getInstance().startLogIn(null);
		host.pump();
		Activity login = host.top();
		((EditText) login.findViewById(R.id.edit_phone)).setText(phone);
		((EditText) login.findViewById(R.id.edit_password)).setText("pw" + phone);
		login.findViewById(R.id.btn_login).performClick();
		host.waitFor("the login", () -> login.isDestroyed() && UserManager.getInstance().isLogIn());
		return id;
	}

	/** Makes these singletons (names below the app's package) anew, as a restarted process would. */
	protected static void renew(String... names) throws Exception {
		Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Unsafe unsafe = (Unsafe) unsafeField.get(null);
		for (String name : names) {
			Class<?> type = Class.forName("com.lanrerio.android.dragonball." + name);
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) || field.getType() != type) {
					continue;
				}
				Object fresh = null;
				if (Modifier.isFinal(field.getModifiers()) || name.equals("appupdate.core.AppUpdateCenter")) {
					Constructor<?> constructor = type.getDeclaredConstructor();
					constructor.setAccessible(true);
					fresh = constructor.newInstance();
				}
				unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), fresh);
			}
		}
	}
}
