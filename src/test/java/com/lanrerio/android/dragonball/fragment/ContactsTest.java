/*
 * Tests the contact pages against the host stubs. The first test makes mutual follows with six
 * players and checks the contact tab's order and pinyin letter headers. It then jumps with the
 * side bar and opens the chat, profile, group and team screens. The second test signs in through
 * the login screen. It checks that the follow, fan and black lists hold the right players, both in
 * the contact manager and on screen, and that screens rebuilt after rotation show a single
 * fragment and reload their list.
 */
package com.lanrerio.android.dragonball.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.ChatActivity;
import com.lanrerio.android.dragonball.activity.ContactListActivity;
import com.lanrerio.android.dragonball.activity.GroupListActivity;
import com.lanrerio.android.dragonball.activity.MainActivity;
import com.lanrerio.android.dragonball.activity.ProfileActivity;
import com.lanrerio.android.dragonball.activity.TeamListActivity;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.net.ContactListRequest.ContactType;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import host.Host;

public class ContactsTest extends AppTest {
	private static void follow(String who, String whom, String type) throws Exception {
		// Type A is a plain follow; the second test uses C to put a player on the black list.
		Host.post("followInterface", "userid=" + who + "&followUserId=" + whom + "&type=" + type);
	}

	private static List<String> names(List<ContactInfo> contacts) {
		List<String> names = new ArrayList<String>();
		for (ContactInfo c : contacts) {
			names.add(c.getName());
		}
		// Sorted so that comparisons ignore the manager's order.
		names.sort(null);
		return names;
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		// Only ContactInfo items count, so headers and any other rows are skipped.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof ContactInfo) {
				names.add(((ContactInfo) list.getItemAtPosition(i)).getName());
			}
		}
		return names;
	}

	private static String catalog(ListView list, int position) {
		TextView letter = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.catalog);
		// The letter shows only on a section's first row; other rows give an empty string.
		return letter.getVisibility() == View.VISIBLE ? letter.getText().toString() : "";
	}

	private static String shown(Activity screen) {
		return ((ContactInfo) screen.getIntent().getSerializableExtra("contact_info")).getName();
	}

	@Test
	public void friendsShowUnderTheirPinyinLettersAndTheSideBarJumpsToALetter() throws Exception {
		String me = signIn("13400000300", "me");
		String[] names = { "张三", "9号", "Ann", "王五", "李四", "Amy" };
		for (int i = 0; i < names.length; i++) {
			String id = Host.golfer("1340000031" + i, "pw", names[i], 22.54, 114.06);
			follow(me, id, "A");
			follow(id, me, "A");
		}
		MainActivity main = host.top(MainActivity.class);
		((TabView) main.findViewById(R.id.tab)).getChildAt(3).performClick();
		host.pump();
		ListView list = (ListView) main.findViewById(R.id.contact_list);
		// Latin names come first, the Chinese names follow in pinyin order (Li, Wang, Zhang), and
		// the name starting with a digit comes last under #.
		List<String> sorted = Arrays.asList("Amy", "Ann", "李四", "王五", "张三", "9号");
		host.waitFor("the friends", () -> rows(list).equals(sorted));
		// Position 0 is the list header, so letters start at position 1. Ann shares Amy's A
		// section and shows no letter.
		String[] letters = { "A", "", "L", "W", "Z", "#" };
		for (int i = 0; i < letters.length; i++) {
			assertEquals(letters[i], catalog(list, i + 1));
		}

		View bar = main.findViewById(R.id.sidrbar);
		// The bar is split into 27 equal slots, A to Z as 0 to 25 and # as 26. Touching the middle
		// of slot 22 hits W, so the list selects 王五.
		float y = (22 + 0.5f) / 27 * bar.getHeight();
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
		assertEquals("王五", ((ContactInfo) list.getSelectedItem()).getName());

		// Position 3 is 李四, counting the header at position 0.
		list.performItemClick(null, 3, 0);
		host.pump();
		assertEquals("李四", shown(host.top(ChatActivity.class)));
		host.back();
		// Tapping the avatar in row 1 (Amy) opens her profile instead of a chat.
		list.getAdapter().getView(1, null, list).findViewById(R.id.avatar).performClick();
		host.pump();
		assertEquals("Amy", shown(host.top(ProfileActivity.class)));
		host.back();
		main.findViewById(R.id.group).performClick();
		host.pump();
		host.top(GroupListActivity.class);
		host.back();
		main.findViewById(R.id.team).performClick();
		host.pump();
		host.top(TeamListActivity.class);
	}

	@Test
	public void onANewPhoneTheFollowFanAndBlackListsShowThePlayersOfThatRelation() throws Exception {
		String me = Host.golfer("13400000320", "pw13400000320", "me", 22.54, 114.06);
		String friend = Host.golfer("13400000321", "pw", "Friend", 22.54, 114.06);
		String idol = Host.golfer("13400000322", "pw", "Idol", 22.54, 114.06);
		String fan = Host.golfer("13400000323", "pw", "Fan", 22.54, 114.06);
		String pest = Host.golfer("13400000324", "pw", "Pest", 22.54, 114.06);
		follow(me, friend, "A");
		follow(friend, me, "A");
		follow(me, idol, "A");
		follow(fan, me, "A");
		follow(me, pest, "C");

		host.launch();
		// Starts from a guest main screen, so the contacts are fetched only when the login below
		// succeeds.
		UserManager.getInstance().startLogIn(null);
		host.pump();
		Activity login = host.top();
		((EditText) login.findViewById(R.id.edit_phone)).setText("13400000320");
		((EditText) login.findViewById(R.id.edit_password)).setText("pw13400000320");
		login.findViewById(R.id.btn_login).performClick();
		ContactManager contacts = ContactManager.getInstance();
		// ALL counts Friend, Idol and Fan; the blocked Pest is listed separately.
		host.waitFor("the contacts", () -> contacts.getContactInfoByRelation(ContactType.ALL).size() == 3
				&& contacts.getContactInfoByRelation(ContactType.BLACKER).size() == 1);
		assertEquals(Arrays.asList("Friend", "Idol"), names(contacts.getContactInfoByRelation(ContactType.FOLLOW)));
		// FAN holds the players who follow me, including the mutual friend.
		assertEquals(Arrays.asList("Fan", "Friend"), names(contacts.getContactInfoByRelation(ContactType.FAN)));

		MainActivity main = host.top(MainActivity.class);
		((TabView) main.findViewById(R.id.tab)).getChildAt(4).performClick();
		host.pump();
		int[] entries = { R.id.follow, R.id.fan, R.id.black_list };
		// Each entry on the fifth tab opens ContactListActivity for one relation, matched to these
		// names by index.
		String[][] shown = { { "Friend", "Idol" }, { "Fan", "Friend" }, { "Pest" } };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			host.pump();
			ListView list = (ListView) host.top(ContactListActivity.class).findViewById(R.id.contact_list);
			List<String> expected = Arrays.asList(shown[i]);
			host.waitFor("the list", () -> {
				List<String> names = rows(list);
				names.sort(null);
				return names.equals(expected);
			});
			host.back();
		}

		// turned with each tab made, the main screen shows its first tab alone
		for (int tab : new int[] { 2, 3 }) {
			((TabView) main.findViewById(R.id.tab)).getChildAt(tab).performClick();
			host.pump();
		}
		host.rotate();
		main = host.top(MainActivity.class);
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.fragment_container)).getChildCount());
		((TabView) main.findViewById(R.id.tab)).getChildAt(4).performClick();
		host.pump();
		main.findViewById(R.id.follow).performClick();
		host.pump();
		// Rotating the follow list rebuilds it; it must show one fragment and load its two rows
		// again.
		host.rotate();
		ContactListActivity follows = host.top(ContactListActivity.class);
		assertEquals(1, ((ViewGroup) follows.findViewById(R.id.fragment_container)).getChildCount());
		ListView list = (ListView) follows.findViewById(R.id.contact_list);
		host.waitFor("the turned list", () -> rows(list).size() == 2);
	}
}
