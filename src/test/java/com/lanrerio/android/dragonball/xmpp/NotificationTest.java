/*
 * Checks notifications for messages that arrive while the main screen is on top. With silence mode
 * on, a message is notified without vibrating; with it off, the next one vibrates and its text is
 * in the notification. Tapping that notification opens the chat and clears all notifications.
 * silence() clicks the setting's check box, so calling it twice turns the mode back off.
 */
package com.lanrerio.android.dragonball.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.ChatActivity;
import com.lanrerio.android.dragonball.activity.SettingsActivity;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

public class NotificationTest extends ChatTestBase {
	private void silence() {
		tab(4).findViewById(R.id.setting).performClick();
		host.pump();
		host.top(SettingsActivity.class).findViewById(R.id.silence_check).performClick();
		// back returns to the main screen, so the red dot lookup that follows finds it.
		host.back();
	}

	@Test
	public void aMessageOffScreenIsNotifiedQuietlyInSilenceModeAndItsTapOpensTheChat() throws Exception {
		String a = signIn("13000000021", "甲");
		Peer b = new Peer("13000000022", "乙");
		host.waitFor("online", ChatTestBase::xmppOnline);
		NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Vibrator vibrator = (Vibrator) host.app().getSystemService(Context.VIBRATOR_SERVICE);
		silence();
		b.send(a, Message.Type.chat, "静音");
		// The red dot counts unread messages: 1 after the first, 2 after the second.
		TextView dot = (TextView) host.top().findViewById(R.id.red_dot);
		host.waitFor("a notification", () -> shadowOf(nm).size() == 1 && "1".equals(dot.getText().toString()));
		assertFalse(shadowOf(vibrator).isVibrating());

		silence();
		b.send(a, Message.Type.chat, "响铃");
		host.waitFor("the next", () -> "2".equals(dot.getText().toString()));
		// Only the first notification in the list is checked; it must carry the newer text.
		assertEquals("响铃", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
		assertTrue(shadowOf(vibrator).isVibrating());

		// Sending contentIntent acts as a tap on the notification.
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		host.pump();
		ChatActivity chat = host.top(ChatActivity.class);
		assertEquals(0, shadowOf(nm).size());
		// Both messages are listed, including the one that arrived in silence.
		host.waitFor("both messages", () -> rows(chat).size() == 2);
	}
}
