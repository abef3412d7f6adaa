/*
 * Checks the profile screen of another golfer: its fields and photo wall, following and
 * unfollowing, a guest who follows and must log in, setting an alias, pinning a thread and
 * chatting, and approving a group join request. A peer golfer is logged in through a separate XMPP
 * session, and everything it receives is gathered in got. Backend calls set up and then verify the
 * state, and the app's local message table and contact cache are read to see what its pushes
 * changed. The peer session is disconnected after each test.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapRequest;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapResponse;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.database.DataBaseManager;
import com.lanrerio.android.dragonball.msgcenter.SysMessageCommand;
import com.lanrerio.android.dragonball.net.proxy.ConnectionProxy;
import com.lanrerio.android.dragonball.user.LogInActivity;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;
import com.lanrerio.android.dragonball.xmpp.CommandMessageExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

import host.Host;

public class ProfileTest extends AppTest {
	/**
	 * Set only by peer(); stays null in tests that use no second golfer, which is why peerOff
	 * checks it.
	 */
	private XMPPTCPConnection peer;
	/**
	 * A copy-on-write list, since the session adds messages while the test thread reads them.
	 */
	private final List<Message> got = new CopyOnWriteArrayList<Message>();

	@After
	public void peerOff() throws Exception {
		if (peer != null) {
			peer.disconnect();
		}
	}

	/** Another golfer online on their own phone; returns their id. */
	private String peer(String phone, String nickname) throws Exception {
		String id = Host.golfer(phone, "pw" + phone, nickname, 22.54, 114.06);
		// The session stores each message it receives in got.
		peer = phoneSession(got);
		peer.login(id, "pw" + phone);
		return id;
	}

	/** The peer's follow (A) or unfollow (B): the backend call, then the command as the app sends it. */
	private void peerFollows(String peerId, String me, String operation) throws Exception {
		Host.post("followInterface", "userid=" + peerId + "&followUserId=" + me + "&type=" + operation);
		// Addressed to my own lowercased user id, the same way the chat messages below are
		// addressed.
		Message m = new Message(me.toLowerCase() + "@203.0.113.1", Message.Type.headline);
		CommandMessageExtension command = new CommandMessageExtension();
		command.setValue("operation", operation);
		m.addExtension(command);
		peer.sendPacket(m);
	}

	private Message command(String operation) {
		String xml = "<operation>" + operation + "</operation>";
		// Waits for any received message whose XML holds the operation element, then returns the
		// first one found.
		host.waitFor("command " + operation, () -> got.stream().anyMatch(m -> m.toXML().toString().contains(xml)));
		return got.stream().filter(m -> m.toXML().toString().contains(xml)).findFirst().get();
	}

	private ProfileActivity profile(String userid) {
		ContactInfo info = new ContactInfo();
		info.userid = userid;
		// The contact info carries only the user id; the profile loads everything else itself.
		host.top().startActivity(new Intent(host.top(), ProfileActivity.class).putExtra("contact_info", info));
		host.pump();
		return host.top(ProfileActivity.class);
	}

	private static String relation(String of, String to) throws Exception {
		JsonObject p = new JsonObject();
		p.addProperty("contactsid", to);
		// of is sent as userid and to as contactsid, so the result is the relation of to as seen
		// from of.
		p.addProperty("userid", of);
		return Host.post("getPersonalProfile", "params=" + URLEncoder.encode(p.toString(), StandardCharsets.UTF_8))
				.get("relation").getAsString();
	}

	private static int followLines(String uid) {
		// Counts the rows in the app's local message table from that user whose body is exactly
		// the follow greeting; each follow command adds one.
		try (Cursor c = DataBaseManager.getInstance().queryData("SELECT COUNT(*) FROM message WHERE opposite_id=? AND body=?",
				new String[] { uid, "你好，我关注了你哟" })) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private void menu(Activity screen, int item) {
		screen.findViewById(R.id.text_btn).performClick();
		host.pump();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Clicks every entry whose text matches the string; if none matches, nothing is clicked.
		for (int i = 0; i < list.getCount(); i++) {
			if (screen.getString(item).equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
			}
		}
		host.pump();
	}

	@Test
	public void profileAndPhotoWallLoadAndAPictureDownloadsAndSaves() throws Exception {
		String id = Host.golfer("13400000200", "pw", "Wall", 22.54, 114.06);
		// Sets the profile through the backend: born "3", which the screen shows as "80后", along
		// with a sign and a ball age.
		Host.post("setPersonalProfile", "personProfie=" + URLEncoder.encode("{\"userid\":\"" + id
				+ "\",\"sex\":\"F\",\"born\":\"3\",\"sign\":\"一杆进洞\",\"ballage\":\"6\"}", StandardCharsets.UTF_8));
		signIn("13400000201", "me");
		File jpg = new File(host.app().getCacheDir(), "wall.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			// A blank 40×40 JPEG, whose byte length is compared with the saved picture at the end.
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MultipartBitmapRequest up = new MultipartBitmapRequest();
		up.setData("userid", id);
		up.setData("params", "");
		up.setData("type", "H");
		up.setData("uploadFile", jpg);
		// Uploads the picture for the other golfer with type "H"; it shows up as the first item of
		// their photo wall.
		ConnectionProxy.httpUpdateData(0, null, "http://203.0.113.10/golf/interface/uploadOneFileInterface", up,
				MultipartBitmapResponse.class);

		ProfileActivity profile = profile(id);
		GridView wall = (GridView) profile.findViewById(R.id.photo_wall);
		TextView sign = (TextView) profile.findViewById(R.id.sign);
		// Both the sign and the first wall item must show before the fields are read.
		host.waitFor("the profile", () -> "一杆进洞".equals(sign.getText().toString()) && wall.getAdapter().getItem(0) != null);
		assertEquals("Wall", ((TextView) profile.findViewById(R.id.title_text)).getText().toString());
		assertEquals("80后", ((TextView) profile.findViewById(R.id.sex)).getText().toString());
		assertEquals("6", ((TextView) profile.findViewById(R.id.ballage)).getText().toString());

		wall.performItemClick(null, 0, 0);
		host.pump();
		PictureViewActivity picture = host.top(PictureViewActivity.class);
		TextView save = (TextView) picture.findViewById(R.id.text_btn);
		host.waitFor("the big picture", () -> save.getText().length() > 0);
		save.performClick();
		// The toast is save_pic_complete with the saved path filled in. Formatting it with ""
		// gives the length of the part before the path, so the substring is the path alone.
		String saved = ShadowToast.getTextOfLatestToast().substring(picture.getString(R.string.save_pic_complete, "").length());
		assertEquals(jpg.length(), new File(saved).length());
	}

	@Test
	public void followAndUnfollowChangeTheRelationOnBothSides() throws Exception {
		String p = peer("13400000210", "Pal");
		String me = signIn("13400000211", "me");
		host.waitFor("online", AppTest::xmppOnline);
		Message hi = new Message(me.toLowerCase() + "@203.0.113.1", Message.Type.chat);
		hi.setBody("hi");
		peer.sendPacket(hi);
		host.waitFor("the stranger", () -> ContactManager.getInstance().getContactInfo(p) != null);
		// A golfer who has only chatted is cached with an empty relation.
		assertEquals("", ContactManager.getInstance().getContactInfo(p).relation);

		peerFollows(p, me, "A");
		host.waitFor("the follow line", () -> followLines(p) == 1);
		// After the peer's follow the cached relation is "3", and one follow greeting has been
		// stored.
		assertEquals("3", ContactManager.getInstance().getContactInfo(p).relation);

		ProfileActivity profile = profile(p);
		View follow = profile.findViewById(R.id.follow);
		host.waitFor("the profile", () -> profile.findViewById(R.id.text_btn).getVisibility() == View.VISIBLE);
		follow.performClick();
		// The app's own follow sends command A from my account.
		assertEquals(me.toLowerCase(), command("A").getFrom().split("@")[0]);
		host.waitFor("friends", () -> follow.getVisibility() == View.GONE);
		// Once both sides follow, the backend gives "1" from the peer's side, and the cache then
		// changes to "1" as well.
		assertEquals("1", relation(p, me));
		host.waitFor("my friend", () -> "1".equals(ContactManager.getInstance().getContactInfo(p).relation));

		peerFollows(p, me, "A");
		host.waitFor("the second follow line", () -> followLines(p) == 2);
		// A second follow command adds another greeting line but leaves the relation at "1".
		assertEquals("1", ContactManager.getInstance().getContactInfo(p).relation);

		menu(profile, R.string.cancel_follow);
		command("B");
		host.waitFor("unfollowed", () -> follow.getVisibility() == View.VISIBLE);
		// After my unfollow the backend gives "2" from the peer's side, while my cache holds "3",
		// since the peer still follows me.
		assertEquals("2", relation(p, me));
		assertEquals("3", ContactManager.getInstance().getContactInfo(p).relation);

		peerFollows(p, me, "B");
		host.waitFor("strangers", () -> "".equals(ContactManager.getInstance().getContactInfo(p).relation));
		// Once the peer also unfollows, both the backend and the cache return to an empty
		// relation.
		assertEquals("", relation(p, me));
	}

	@Test
	public void aGuestWhoFollowsLogsInOnThePromptAndStaysOnline() throws Exception {
		String p = peer("13400000240", "Pal");
		String me = Host.golfer("13400000241", "pw13400000241", "me", 22.54, 114.06);
		// The app is launched without signing in, so the follow tap has to ask for a login.
		host.launch();
		ProfileActivity profile = profile(p);
		host.waitFor("the profile", () -> "Pal".equals(((TextView) profile.findViewById(R.id.title_text)).getText().toString()));
		profile.findViewById(R.id.follow).performClick();
		host.pump();
		// The login screen must be on top after the follow tap.
		host.top(LogInActivity.class);
		logInOnScreen("13400000241");
		// After the login the pending follow goes out as command A from the new account, and the
		// backend relation becomes "3".
		assertEquals(me.toLowerCase(), command("A").getFrom().split("@")[0]);
		assertEquals("3", relation(p, me));

		Message hi = new Message(me.toLowerCase() + "@203.0.113.1", Message.Type.chat);
		hi.setBody("hi");
		peer.sendPacket(hi);
		// A chat from the peer arriving shows the app stayed connected after logging in on the
		// prompt.
		host.waitFor("the message", () -> ContactManager.getInstance().getContactInfo(p) != null);
	}

	@Test
	public void aliasPinAndChatFromTheProfile() throws Exception {
		String p = Host.golfer("13400000220", "pw", "Old", 22.54, 114.06);
		String me = signIn("13400000221", "me");
		Host.post("followInterface", "userid=" + me + "&followUserId=" + p + "&type=A");
		ProfileActivity profile = profile(p);
		host.waitFor("the profile", () -> profile.findViewById(R.id.text_btn).getVisibility() == View.VISIBLE);
		menu(profile, R.string.set_nickname);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText("老张");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		TextView title = (TextView) profile.findViewById(R.id.title_text);
		// The alias replaces the nickname in the title and is stored by the backend as nickname.
		host.waitFor("the alias", () -> "老张".equals(title.getText().toString()));
		JsonObject q = new JsonObject();
		q.addProperty("contactsid", p);
		q.addProperty("userid", me);
		assertEquals("老张", Host.post("getPersonalProfile", "params=" + URLEncoder.encode(q.toString(),
				StandardCharsets.UTF_8)).get("nickname").getAsString());

		menu(profile, R.string.top_thread);
		// Pinning the thread stores the peer's id in the shared preferences under top_opposite_id.
		assertEquals(p, SharedPreferencesManager.getInstance().getSharedPreferences().getString("top_opposite_id", ""));
		profile.findViewById(R.id.chat).performClick();
		host.pump();
		host.top(ChatActivity.class);
	}

	@Test
	public void approvingAJoinRequestFromTheMessageCentreAddsTheApplicant() throws Exception {
		String p = peer("13400000230", "Joiner");
		String me = signIn("13400000231", "me");
		// A group made through the backend with me as owner; its id is put into the join request's
		// params.
		String gid = Host.post("newgroup2Interface", "userid=" + me + "&params=" + URLEncoder.encode(
				"{\"groupid\":\"\",\"gname\":\"G\",\"gintro\":\"i\"}", StandardCharsets.UTF_8)).get("groupid").getAsString();
		host.waitFor("online", AppTest::xmppOnline);
		SysMessageCommand join = new SysMessageCommand();
		// A system command of btype 12 whose params carry the applicant and the group; it is sent
		// as the body of a headline message.
		join.btype = 12;
		join.level = 1;
		join.title = "申请入群";
		join.content = "Joiner申请加入G";
		join.otype = "";
		join.params = "{\"userid\":\"" + p + "\",\"gtid\":\"" + gid + "\"}";
		Message m = new Message(me.toLowerCase() + "@203.0.113.1", Message.Type.headline);
		m.setBody(join.toString());
		peer.sendPacket(m);

		MainActivity main = host.top(MainActivity.class);
		((TabView) main.findViewById(R.id.tab)).getChildAt(4).performClick();
		host.pump();
		main.findViewById(R.id.sys_msg).performClick();
		host.pump();
		ListView list = (ListView) host.top(SystemMessageCenterActivity.class).findViewById(R.id.message_list);
		host.waitFor("the request", () -> list.getCount() == 1);
		list.performItemClick(null, 0, 0);
		host.pump();
		ProfileActivity profile = host.top(ProfileActivity.class);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.approve).getVisibility());
		profile.findViewById(R.id.approve).performClick();
		// Approving closes the profile and removes the request from the message centre, and the
		// backend's member list then holds the applicant.
		host.waitFor("the approval", () -> profile.isDestroyed() && list.getCount() == 0);
		assertTrue(Host.post("groupuserInterface", "groupid=" + gid).toString().contains("\"" + p + "\""));
	}
}
