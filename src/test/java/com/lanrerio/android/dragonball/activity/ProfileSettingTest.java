/*
 * Edits the signed-in user's own profile, reached from tab 4 of the main screen and its edit
 * button. Photos are added, reordered by a long press and a drag, and deleted, each checked
 * against the backend's photo list. Then the text fields and menu-picked fields are saved. The app
 * is closed, its user manager renewed and the app launched again, and the edits must still show. A
 * second save is checked against the backend profile.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;

import com.lanrerio.android.dragonball.ActivityManager;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.user.AccountTestBase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;

public class ProfileSettingTest extends AccountTestBase {
	private ProfileSettingActivity open() {
		MainActivity main = host.top(MainActivity.class);
		((TabView) main.findViewById(R.id.tab)).getChildAt(4).performClick();
		host.pump();
		main.findViewById(R.id.edit).performClick();
		host.pump();
		return host.top(ProfileSettingActivity.class);
	}

	/** Taps a cell of the photo wall and picks an entry of its menu, then waits for the wall. */
	private void photo(ProfileSettingActivity screen, int cell, int entry, int cells) {
		GridView wall = (GridView) screen.findViewById(R.id.photo_wall);
		// The clicked cell's view is passed along with its position and id, both equal to cell.
		wall.performItemClick(wall.getChildAt(cell), cell, cell);
		host.pump();
		choose(screen, entry);
		// The grid keeps one cell more than the photos it holds: two photos give three cells.
		host.waitFor("the photo wall", () -> wall.getAdapter().getCount() == cells);
	}

	/** The user's photo wall as the replacement keeps it. */
	private static List<String> wall(String id) {
		List<String> paths = new ArrayList<String>();
		try {
			// The backend returns the photos in wall order, so list equality below also checks
			// their order.
			for (JsonElement row : Host.post("getFilePathInterface", "userid=" + id).getAsJsonArray("rows")) {
				paths.add(row.getAsJsonObject().get("path").getAsString());
			}
		} catch (IOException e) {
			// Wraps the checked IOException so wall can be called without declaring it, including
			// inside the waitFor conditions.
			throw new UncheckedIOException(e);
		}
		return paths;
	}

	@Test
	public void fieldsAndPhotosAreEditedReorderedAndDeletedAndShownAfterARestart() throws Exception {
		String id = signIn("13500000031", "Pro");
		ProfileSettingActivity screen = open();
		// From the gallery, then from the camera, each through the crop.
		photo(screen, 0, 1, 2);
		photo(screen, 1, 0, 3);
		List<String> added = wall(id);
		// Two uploads mean two stored photos, even though the grid shows three cells.
		assertEquals(2, added.size());

		// A long press lifts the first photo; it is dropped on the second.
		GridView grid = (GridView) screen.findViewById(R.id.photo_wall);
		touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
		// Holding still for a second makes the press a long press, which lifts the photo before
		// the move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(1));
		touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(1));
		// The drop swaps the two photos in the backend's list.
		host.waitFor("the new order", () -> wall(id).equals(List.of(added.get(1), added.get(0))));
		// Entry 2 of the first cell's menu removes the photo now first, added.get(1), which leaves
		// added.get(0) and two cells.
		photo(screen, 0, 2, 2);
		host.waitFor("the deleted photo", () -> wall(id).equals(List.of(added.get(0))));

		((EditText) screen.findViewById(R.id.alias)).setText("");
		screen.findViewById(R.id.text_btn).performClick();
		assertEquals(screen.getString(R.string.login_input_empty), ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.alias)).setText("Edited");
		((EditText) screen.findViewById(R.id.sign)).setText("Hi");
		int[] fields = { R.id.age, R.id.sex, R.id.constellation, R.id.balllevel, R.id.occupation };
		// Each entry is the menu index picked for the field at the same index of fields.
		int[] entries = { 3, 1, 4, 0, 2 };
		for (int i = 0; i < fields.length; i++) {
			screen.findViewById(fields[i]).performClick();
			host.pump();
			choose(screen, entries[i]);
		}
		screen.findViewById(R.id.text_btn).performClick();
		// A successful save closes the screen.
		host.waitFor("the save", screen::isDestroyed);

		// Closing every screen, renewing the user manager and launching again make the next open
		// show the profile as it is after a restart.
		ActivityManager.getInstance().finishAllActivity();
		host.pump();
		renew("user.UserManager");
		host.launch();
		screen = open();
		List<String> shown = Host.texts(screen.findViewById(android.R.id.content));
		assertTrue(shown.toString(), shown.containsAll(List.of("Edited", "Hi", "90后", "女", "狮子座", screen.getString(R.string.coach))));
		// The one remaining photo plus the extra cell.
		assertEquals(2, ((GridView) screen.findViewById(R.id.photo_wall)).getAdapter().getCount());
		((EditText) screen.findViewById(R.id.sign)).setText("Hello");
		screen.findViewById(R.id.text_btn).performClick();
		host.waitFor("the second save", screen::isDestroyed);
		JsonObject saved = Host.post("getPersonalProfile", "params={\"userid\":\"" + id + "\",\"contactsid\":\"" + id + "\"}");
		// The backend keeps codes rather than the shown texts: sex "F", born "4" and coach "Y",
		// alongside the alias and the second sign.
		assertEquals("Edited F 4 Y Hello", saved.get("aliasname").getAsString() + " " + saved.get("sex").getAsString() + " "
				+ saved.get("born").getAsString() + " " + saved.get("coach").getAsString() + " " + saved.get("sign").getAsString());
	}
}
