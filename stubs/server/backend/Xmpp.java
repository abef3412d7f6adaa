package backend;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Stands in for the maker's link between its backend and its XMPP server: one prosody account per user
 * (in-band registration, password change through Smack) and the system pushes, sent as headline
 * messages from the backend's own "system" account.
 */
final class Xmpp {
	static final String DOMAIN = "203.0.113.1";

	interface Job {
		void run(XMPPTCPConnection x) throws Exception;
	}

	private final int port;
	private final Consumer<String> log;
	private final Set<String> accounts = ConcurrentHashMap.newKeySet();
	private final XMPPTCPConnection system;

	Xmpp(int port, Consumer<String> log) throws Exception {
		this.port = port;
		this.log = log;
		String pw = UUID.randomUUID().toString();
		account("system", pw);
		system = connect();
		system.login("system", pw, "backend");
	}

	private XMPPTCPConnection connect() throws Exception {
		ConnectionConfiguration c = new ConnectionConfiguration("127.0.0.1", port, DOMAIN);
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// No initial presence: a backend login as a user must not take that user's offline messages.
		c.setSendPresence(false);
		c.setRosterLoadedAtLogin(false);
		XMPPTCPConnection x = new XMPPTCPConnection(c);
		x.connect();
		return x;
	}

	/** One short-lived connection for one job. */
	private void once(Job job) {
		try {
			XMPPTCPConnection x = connect();
			try {
				job.run(x);
			} finally {
				x.disconnect();
			}
		} catch (Exception e) {
			throw new IllegalStateException("xmpp: " + e, e);
		}
	}

	/** Creates the account of a user (node = lower-case id, as Smack logs in) unless it exists. */
	void account(String id, String pw) {
		if (!accounts.contains(id)) {
			once(x -> AccountManager.getInstance(x).createAccount(id.toLowerCase(), pw));
			accounts.add(id);
		}
	}

	void password(String id, String old, String pw) {
		if (!accounts.contains(id)) {
			account(id, pw);
			return;
		}
		once(x -> {
			x.login(id.toLowerCase(), old, "backend");
			AccountManager.getInstance(x).changePassword(pw);
		});
	}

	/** A system push (JSON body) to a user; prosody drops it when the user is offline. */
	void push(String to, String body) {
		Message msg = new Message(to.toLowerCase() + "@" + DOMAIN, Message.Type.headline);
		msg.setBody(body);
		try {
			system.sendPacket(msg);
		} catch (Exception e) {
			log.accept("push to " + to + " failed: " + e);
		}
	}

	void close() {
		try {
			system.disconnect();
		} catch (Exception e) {
			log.accept("xmpp close: " + e);
		}
	}
}
