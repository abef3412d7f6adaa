package com.lanrerio.android.dragonball.user;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.ListView;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.R;

/** Helpers of the account tests. */
public abstract class AccountTestBase extends AppTest {
	/** Taps an entry of the menu dialog that the screen shows. */
	protected void choose(Activity screen, int position) {
		DialogFragment menu = (DialogFragment) screen.getFragmentManager().findFragmentByTag("");
		ListView list = (ListView) menu.getDialog().findViewById(R.id.list);
		list.performItemClick(list.getChildAt(position), position, position);
		host.pump();
	}
}
