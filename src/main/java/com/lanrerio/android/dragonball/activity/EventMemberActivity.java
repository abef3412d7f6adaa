/*
 * Shows the event members passed in from the detail screen as a photo grid titled with the member
 * count, and opens a profile when a member is tapped.
 */
package com.lanrerio.android.dragonball.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.MultichatPhotoWallAdapter;
import com.lanrerio.android.dragonball.adapter.SimpleContactListAdapter;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.net.User;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.user.UserManager;

import java.util.ArrayList;
import java.util.List;

public class EventMemberActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private MultichatPhotoWallAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_members);
		List<User> contacts = getIntent().getParcelableArrayListExtra("enent_member");
		if (contacts == null) {
			// With no list the layout is shown, but the title and grid are left unset and no click
			// handler is attached.
			return;
		}
		int size = contacts.size();
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(getString(R.string.event_member, size));
		GridView grid = (GridView) findViewById(R.id.member_grid);
		
		List<SimpleContactListAdapter.SimpleContactSelectorAdapter> datalist = new ArrayList<SimpleContactListAdapter.SimpleContactSelectorAdapter>();

		for (int i = 0; i < size; i ++) {
			// Each User is added as a SimpleContactSelectorAdapter, the type the grid adapter
			// works with.
			datalist.add(contacts.get(i));
		}
		adapter = new MultichatPhotoWallAdapter(this, datalist);
		adapter.setData(datalist);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);

	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SimpleContactListAdapter.SimpleContactSelectorAdapter scsa = adapter.getItem(position);
		String userid = scsa.getId();
		// Tapping yourself opens the profile settings screen instead of a contact profile.
		if (userid.equals(UserManager.getInstance().getUserId())) {
			startActivity(new Intent(this, ProfileSettingActivity.class));
		} else {
			ContactInfo info = ContactManager.getInstance().getContactInfo(userid);
			// A member who is not a known contact gets a ContactInfo holding only the userid, so
			// the profile screen still receives one.
			if (info == null) {
				info = new ContactInfo();
				info.userid = userid;
			}
			
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("contact_info", info);
			startActivity(intent);
		}
		
	}
}
