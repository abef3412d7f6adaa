/*
 * Checks that the app's XMPP session follows the network and recovers from a link that dies
 * without closing. The first test switches the shadow network off with a connectivity broadcast
 * and waits until the server refuses pings to the old session. The peer sends a message meanwhile,
 * and once the network is back it must appear as the single thread row. The second test routes the
 * app through Link, makes the link drop all traffic, and fires the two-minute check alarm; a new
 * session must come up and carry the next message.
 */
package com.lanrerio.android.dragonball.xmpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ChatThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ping.PingManager;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ConnectionTest extends ChatTestBase {
	/** The phone's link to the XMPP server; once cut(), what it carried goes silently dead, as a mobile link does. */
	private static final class Link extends Thread {
		/**
		 * Port 0 lets the system pick a free port; it listens on loopback only, with a backlog of
		 * 5.
		 */
		final ServerSocket front = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final int port;
		/**
		 * Raised by the test to cut the link. It is volatile so the pipe threads see the change at
		 * once.
		 */
		volatile int generation;

		Link(int port) throws IOException {
			this.port = port;
			setDaemon(true);
			// Accepting starts in the constructor; as a daemon thread, a blocked accept does not
			// keep the JVM alive.
			start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					Socket app = front.accept();
					// Each app connection gets its own server connection, piped both ways on two
					// threads.
					Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
					pipe(app, server);
					pipe(server, app);
				}
			} catch (IOException e) {
				// closed
			}
		}

		private void pipe(Socket from, Socket to) {
			// Captured when the connection opens. If the app connects at generation 0 and the test
			// raises it to 1, the old pipes drop every byte, while a reconnect makes pipes with
			// mine = 1 that carry traffic again.
			int mine = generation;
			Thread t = new Thread(() -> {
				byte[] buffer = new byte[4096];
				try {
					for (int n; (n = from.getInputStream().read(buffer)) > 0;) {
						// Reading goes on after a cut, so the sending side is neither blocked nor
						// told; its bytes are just dropped.
						if (mine == generation) {
							to.getOutputStream().write(buffer, 0, n);
						}
					}
					// End of stream on one side closes the other, so a real close still passes
					// through.
					to.close();
				} catch (IOException e) {
					// the other side closed
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}

	private void network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
		// The broadcast runs the receivers registered for connectivity changes, and pump lets them
		// act.
		host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.pump();
	}

	/** True once the server has let this session go: a ping to it is refused. */
	private static boolean gone(Peer b, String session) {
		try {
			// A refused ping gives false. A SmackException counts as not gone yet, so waitFor
			// keeps polling.
			return !PingManager.getInstanceFor(b.x).ping(session);
		} catch (SmackException e) {
			return false;
		}
	}

	private void awaitRow(String snippet) {
		ListView list = (ListView) tab(2).findViewById(R.id.thread_list);
		// Expects exactly one thread row, whose snippet is the expected text.
		host.waitFor("the row", () -> list.getCount() == 1 && snippet.equals(((ChatThread) list.getItemAtPosition(0)).snippet));
	}

	@Test
	public void theConnectionFollowsTheNetworkAndWhatWasSentMeanwhileArrivesAfter() throws Exception {
		String a = signIn("13000000091", "甲");
		Peer b = new Peer("13000000092", "乙");
		host.waitFor("online", ChatTestBase::xmppOnline);
		NetworkInfo up = ((ConnectivityManager) host.app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// The session's full address is kept so it can be pinged after the app drops it.
		String me = session().getUser();
		network(null);
		// Waiting until the server has let the session go means the message below cannot be
		// delivered to the old session.
		host.waitFor("offline", () -> !xmppOnline() && gone(b, me));
		b.send(a, Message.Type.chat, "你在哪");
		network(up);
		host.waitFor("online again", ChatTestBase::xmppOnline);
		awaitRow("你在哪");
	}

	@Test
	public void theTwoMinuteCheckReconnectsWhenThePingGoesUnanswered() throws Exception {
		String port = System.getProperty("xmpp.port");
		Peer b = new Peer("13000000093", "乙");
		Link link = new Link(Integer.parseInt(port));
		// Set before signIn so the app's session goes through the relay instead of straight to the
		// server.
		System.setProperty("xmpp.port", String.valueOf(link.front.getLocalPort()));
		try {
			String a = signIn("13000000094", "甲");
			host.waitFor("online", ChatTestBase::xmppOnline);
			// Kept to check by identity that the later session is a new object.
			Object before = session();
			AlarmManager am = (AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE);
			// set on the xmpp thread once the login is done
			host.waitFor("the check", () -> shadowOf(am).peekNextScheduledAlarm() != null);
			ScheduledAlarm check = shadowOf(am).peekNextScheduledAlarm();
			// 2 * 60 * 1000 = 120000 ms, a check every two minutes.
			assertEquals(2 * 60 * 1000, check.getIntervalMs());
			// The old session's bytes are now dropped but its sockets stay open, so only an
			// unanswered ping can show that it is dead.
			link.generation++;
			shadowOf(am).fireAlarm(check);
			host.waitFor("a new session", () -> session() != before && xmppOnline());
			b.send(a, Message.Type.chat, "还在线吗");
			awaitRow("还在线吗");
		} finally {
			// Restored in finally so later tests reach the server directly even if this one fails.
			System.setProperty("xmpp.port", port);
			link.front.close();
		}
	}
}
