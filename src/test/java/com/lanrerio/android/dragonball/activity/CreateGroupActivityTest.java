/*
 * Drives group creation from the contact tab's group list. It picks an avatar through the first
 * option of the camera menu and shows that submitting before the name is filled only raises the
 * incomplete-form toast. It then fills the name, introduction and a place chosen on the map, and
 * checks three results: the group's chat opens, the group appears in the list, and the stored
 * record keeps that place and an uploaded picture path.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.service.MultiChatManager;

import org.junit.Test;

import host.Host;

public class CreateGroupActivityTest extends GroupScreens {
	@Test
	public void groupWithCameraAvatarAndAPlaceTappedOnTheMapOpensItsChatAndIsListed() throws Exception {
		golfer("13100000121", "Me");
		logIn("13100000121");
		GroupListActivity list = (GroupListActivity) fromContactTab(R.id.group);
		list.findViewById(R.id.image_btn).performClick();
		host.pump();
		menu(list, 0);
		CreateGroupActivity create = host.top(CreateGroupActivity.class);
		create.findViewById(R.id.avatar).performClick();
		host.pump();
		menu(create, 0);
		create.findViewById(R.id.text_btn).performClick();
		// This submit comes before the name and introduction are typed, so only the toast appears
		// and the form stays open.
		toast("请填写完整");
		((EditText) create.findViewById(R.id.group_name_edit)).setText("周末球会");
		((EditText) create.findViewById(R.id.introduce_edit)).setText("周末打球");
		create.findViewById(R.id.location).performClick();
		host.pump();
		// The chosen place comes back as coordinate text, and the same text must show in the
		// location view.
		String address = pickPlace(100, 0);
		assertEquals("N22.54000 E114.06100", address);
		assertEquals(address, ((TextView) create.findViewById(R.id.location)).getText().toString());

		create.findViewById(R.id.text_btn).performClick();
		host.waitFor("the group's chat", () -> host.top() instanceof ChatActivity);
		// The bracketed number after the name is the member count, one here because only the
		// creator belongs.
		assertTrue(Host.texts(host.top().findViewById(R.id.title)).contains("周末球会(1)"));
		host.back();
		waitRow((ListView) list.findViewById(R.id.group_list), "周末球会");
		// The detail fetch shows what the server stored for the group that heads the manager's
		// list.
		JsonObject made = detail(MultiChatManager.getInstance().getGroupAndRoomList().get(0).groupid);
		assertEquals(address, made.get("gaddr").getAsString());
		assertTrue(made.get("picaddr").getAsString().startsWith("upload/g/"));
	}
}
