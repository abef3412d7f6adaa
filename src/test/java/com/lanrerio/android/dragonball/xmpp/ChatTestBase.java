package com.lanrerio.android.dragonball.xmpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.ChatActivity;
import com.lanrerio.android.dragonball.activity.MainActivity;
import com.lanrerio.android.dragonball.bean.ChatMessage;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.service.MultiChatManager;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/** Helpers of the chat tests: the other user's phone and the chat screen's rows. */
public abstract class ChatTestBase extends AppTest {
	private final List<Peer> peers = new ArrayList<Peer>();

	/** The other user: registered from their phone, online through their own XMPP session. */
	protected class Peer {
		public final String id;
		final XMPPTCPConnection x;
		/** The messages this user got, in order. */
		public final List<Message> got = new CopyOnWriteArrayList<Message>();

		public Peer(String phone, String nickname) throws Exception {
			id = Host.golfer(phone, "pw" + phone, nickname, 22.54, 114.06);
			x = phoneSession(got);
			DeliveryReceiptManager.getInstanceFor(x).enableAutoReceipts();
			x.login(id, "pw" + phone);
			peers.add(this);
		}

		/** The phone goes offline (false) or comes back, logging in again (true). */
		public void online(boolean on) throws Exception {
			if (on) {
				x.connect();
			} else {
				// the server takes the presence before it answers the ping: from then on it keeps messages for later
				x.sendPacket(new Presence(Presence.Type.unavailable));
				PingManager.getInstanceFor(x).pingMyServer();
				x.disconnect();
			}
		}

		/** A message to a user or group as the app sends it. */
		public void send(String to, Message.Type type, String body) throws Exception {
			Message m = new Message(to.toLowerCase() + "@203.0.113.1", type);
			m.setBody(body);
			DeliveryReceiptManager.addDeliveryReceiptRequest(m);
			x.sendPacket(m);
		}

		/** A picture (1) or voice (2) as the app sends it: uploaded from this phone, then the m extension. */
		public void sendMedia(String to, int type, byte[] file) throws Exception {
			HttpURLConnection up = (HttpURLConnection) new URL("http://127.0.0.1:" + Host.servers().httpPort
					+ "/golf/interface/uploadOneFileInterface").openConnection();
			up.setDoOutput(true);
			up.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
			String head = "--b0\r\nContent-Disposition: form-data; name=\"userid\"\r\n\r\n" + id
					+ "\r\n--b0\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n" + (type == 1 ? "M" : "A")
					+ "\r\n--b0\r\nContent-Disposition: form-data; name=\"uploadFile\"; filename=\"f\"\r\n\r\n";
			try (OutputStream out = up.getOutputStream()) {
				out.write(head.getBytes(StandardCharsets.UTF_8));
				out.write(file);
				out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
			}
			String path = JsonParser.parseReader(new InputStreamReader(up.getInputStream(), StandardCharsets.UTF_8))
					.getAsJsonObject().get("path").getAsString();
			Message m = new Message(to.toLowerCase() + "@203.0.113.1", Message.Type.chat);
			m.setBody("");
			MediaMessageExtension media = new MediaMessageExtension();
			media.type = type;
			media.setValue("mme-shorturl", "http://203.0.113.1/golf/" + path);
			media.setValue("mme-playduration", "2");
			m.addExtension(media);
			x.sendPacket(m);
		}

		/** The file of a picture or voice this phone got, from the server. */
		public byte[] download(MediaMessageExtension media) throws Exception {
			return new URL(media.getValue("mme-shorturl").replace("203.0.113.1", "127.0.0.1:" + Host.servers().httpPort))
					.openStream().readAllBytes();
		}

		/** Waits for the first message that matches. */
		public Message await(String what, Predicate<Message> match) {
			host.waitFor(what, () -> got.stream().anyMatch(match));
			return got.stream().filter(match).findFirst().get();
		}
	}

	@After
	public void peersOff() throws Exception {
		for (Peer p : peers) {
			p.x.disconnect();
		}
	}

	/** A group (gtype 2) that the peer makes, adding the others; returns its id. */
	protected static String group(Peer owner, String name, String... members) throws Exception {
		String gid = Host.post("newgroup2Interface", "userid=" + owner.id + "&params=" + URLEncoder.encode(
				"{\"groupid\":\"\",\"gname\":\"" + name + "\"}", StandardCharsets.UTF_8)).get("groupid").getAsString();
		add(owner, gid, members);
		return gid;
	}

	/** A member adds users to a group. */
	protected static void add(Peer member, String gid, String... members) throws Exception {
		JsonArray users = new JsonArray();
		for (String id : members) {
			JsonObject u = new JsonObject();
			u.addProperty("userid", id);
			users.add(u);
		}
		JsonObject p = new JsonObject();
		p.addProperty("groupid", gid);
		p.add("users", users);
		Host.post("addgroupuserInterface", "userid=" + member.id + "&params=" + URLEncoder.encode(p.toString(),
				StandardCharsets.UTF_8));
	}

	/** Opens a group's chat once this app knows the group, as the group list does. */
	protected ChatActivity groupChat(String gid) {
		host.waitFor("the group", () -> MultiChatManager.getInstance().getMultiChatInfo(gid) != null);
		host.top().startActivity(new Intent(host.top(), ChatActivity.class).putExtra("multichat_info",
				MultiChatManager.getInstance().getMultiChatInfo(gid)));
		host.pump();
		return host.top(ChatActivity.class);
	}

	/** Opens the chat with a user from the screen on top, as a nearby row or a profile does. */
	protected ChatActivity chatWith(Peer peer) {
		ContactInfo info = new ContactInfo();
		info.userid = peer.id;
		host.waitFor("the app online", ChatTestBase::xmppOnline);
		host.top().startActivity(new Intent(host.top(), ChatActivity.class).putExtra("contact_info", info));
		host.pump();
		return host.top(ChatActivity.class);
	}

	/** Taps a tab of the main screen (0 near ... 2 message ... 4 mine) and returns the main screen. */
	protected MainActivity tab(int index) {
		MainActivity main = host.top(MainActivity.class);
		((TabView) main.findViewById(R.id.tab)).getChildAt(index).performClick();
		host.pump();
		return main;
	}

	/** Long-presses a row of a list and picks an entry of the menu that opens. */
	protected void menu(ListView list, View row, int item) {
		list.showContextMenuForChild(row);
		host.pump();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == item) {
				items.performItemClick(items.getChildAt(i), i, i);
			}
		}
		host.pump();
	}

	/** The row that the chat screen shows for a text, if any. */
	protected static View row(Activity chat, String text) {
		ListView list = (ListView) chat.findViewById(R.id.msg_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView msg = (TextView) list.getChildAt(i).findViewById(R.id.msg);
			if (msg != null && text.equals(msg.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** True once the chat screen lists a message with this text and state. */
	protected static boolean shows(Activity chat, String body, int status) {
		return rows(chat).stream().anyMatch(m -> body.equals(m.body) && m.status == status);
	}

	/** The messages the chat screen lists. */
	protected static List<ChatMessage> rows(Activity chat) {
		ListView list = (ListView) chat.findViewById(R.id.msg_list);
		List<ChatMessage> rows = new ArrayList<ChatMessage>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((ChatMessage) list.getAdapter().getItem(i));
		}
		return rows;
	}
}
