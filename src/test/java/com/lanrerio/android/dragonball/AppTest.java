package com.lanrerio.android.dragonball;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.xmpp.XmppNetwork;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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

	/**
	 * The update check at start ran today: else its offer, a dialog, comes up whenever the check
	 * answers, over the screens of the job under test (AppUpdateTest has it due).
	 */
	@Before
	public void updateChecked() {
		host.app().getSharedPreferences("update", Context.MODE_PRIVATE).edit()
				.putLong("update_last_check_time", System.currentTimeMillis()).commit();
	}

	/** The app's XMPP session, if it has one. */
	protected static XMPPConnection session() {
		try {
			Field connection = XmppNetwork.class.getDeclaredField("xmppConnection");
			connection.setAccessible(true);
			return (XMPPConnection) connection.get(XmppNetwork.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** True once the app's XMPP session is logged in and the server has its presence: pushes reach it. */
	protected static boolean xmppOnline() {
		XMPPConnection xmpp = session();
		if (xmpp == null || !xmpp.isAuthenticated()) {
			return false;
		}
		synchronized (xmpp) {
			// login() holds the session until it has sent the presence, which the server takes before the ping
		}
		try {
			return PingManager.getInstanceFor(xmpp).pingMyServer();
		} catch (SmackException.NotConnectedException e) {
			return false;
		}
	}

	/**
	 * Another golfer's own XMPP session with the test's server, connected but not yet logged in; the
	 * messages it gets go to got, in order.
	 */
	protected static XMPPTCPConnection phoneSession(List<Message> got) throws Exception {
		ConnectionConfiguration c = new ConnectionConfiguration(System.getProperty("xmpp.host"),
				Integer.getInteger("xmpp.port"), "203.0.113.1");
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection x = new XMPPTCPConnection(c);
		x.addPacketListener(p -> got.add((Message) p), new PacketTypeFilter(Message.class));
		x.connect();
		return x;
	}

	/** A touch event (action) on the middle of cell, a child of view, given to view. */
	protected static void touch(View view, int action, View cell) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, cell.getLeft() + cell.getWidth() / 2,
				cell.getTop() + cell.getHeight() / 2, 0));
	}

	@After
	public void newProcess() throws Exception {
		// The test's background work finishes first: run after the renewal, it would make
		// singletons without an application, which the next test would then use. The XMPP
		// session is closed on each round, as that work may have just opened it.
		for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(20)) {
			XMPPConnection xmpp = session();
			if (xmpp != null && xmpp.isConnected()) {
				xmpp.disconnect();
			}
			if (!busy() || System.currentTimeMillis() > end) {
				break;
			}
		}
		renew(SINGLETONS);
		// The library's too: the receivers of this test's screens would get the next test's broadcasts.
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}

	/**
	 * Whether work of the app runs on a thread (also an AsyncTask's or an image load's, which hand
	 * their results to the main looper when done) or waits on a looper of a live thread.
	 */
	protected static boolean busy() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
				return true;
			}
		}
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			String stack = Arrays.toString(thread.getValue());
			ThreadGroup group = thread.getKey().getThreadGroup();
			// one just started has no frame yet (the JVM's own, in the root group, never have)
			if (thread.getValue().length == 0 && group != null && group.getParent() != null) {
				return true;
			}
			// a pool's thread that waits for its next task is idle
			if (thread.getKey() != Thread.currentThread() && !stack.contains("ThreadPoolExecutor.getTask")
					&& (stack.contains("com.lanrerio.") || stack.contains("android.os.AsyncTask")
							|| stack.contains("com.nostra13."))) {
				return true;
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
		logInAs(phone);
		return id;
	}

	/** Opens the login screen over the screen on top (the app is launched if nothing shows) and logs in there. */
	protected void logInAs(String phone) {
		if (host.top() == null) {
			host.launch();
		}
		UserManager.getInstance().startLogIn(null);
		logInOnScreen(phone);
	}

	/** Logs a registered golfer (password "pw" + phone) in on the login screen on top. */
	protected void logInOnScreen(String phone) {
		host.pump();
		Activity login = host.top();
		((EditText) login.findViewById(R.id.edit_phone)).setText(phone);
		((EditText) login.findViewById(R.id.edit_password)).setText("pw" + phone);
		login.findViewById(R.id.btn_login).performClick();
		host.waitFor("the login", () -> login.isDestroyed() && UserManager.getInstance().isLogIn());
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
				if (Modifier.isFinal(field.getModifiers())) {
					// The JIT folds a static final into compiled callers, which would keep the old
					// instance: it stays, and takes a fresh one's state.
					field.setAccessible(true);
					reset(field.get(null), fresh);
				} else {
					unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), fresh);
				}
			}
		}
	}

	/** Gives the instance the fresh one's fields, but for those bound to the fresh one (its handler, listener). */
	private static void reset(Object instance, Object fresh) throws Exception {
		for (Field field : instance.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				Object value = field.get(fresh);
				if (!holds(value, fresh)) {
					field.set(instance, value);
				}
			}
		}
	}

	private static boolean holds(Object value, Object fresh) throws Exception {
		for (Class<?> c = value == null ? Object.class : value.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && field.trySetAccessible() && field.get(value) == fresh) {
					return true;
				}
			}
		}
		return false;
	}
}
