package com.lanrerio.android.dragonball.user;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.ListView;

import com.lanrerio.android.dragonball.AppTest;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.xmpp.XmppNetwork;

import java.lang.reflect.Field;

import org.jivesoftware.smack.XMPPConnection;

/** Helpers of the account tests. */
public abstract class AccountTestBase extends AppTest {
	/** True while this app's XMPP session is logged in. */
	protected static boolean xmppOnline() {
		try {
			Field field = XmppNetwork.class.getDeclaredField("xmppConnection");
			field.setAccessible(true);
			XMPPConnection xmpp = (XMPPConnection) field.get(XmppNetwork.getInstance());
			return xmpp != null && xmpp.isAuthenticated();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps an entry of the menu dialog that the screen shows. */
	protected void choose(Activity screen, int position) {
		DialogFragment menu = (DialogFragment) screen.getFragmentManager().findFragmentByTag("");
		ListView list = (ListView) menu.getDialog().findViewById(R.id.list);
		list.performItemClick(list.getChildAt(position), position, position);
		host.pump();
	}
}
