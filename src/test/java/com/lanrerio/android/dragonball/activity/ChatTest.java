/*
 * Drives a signed-in user's ChatActivity against a second golfer's own XMPP session, the Peer from
 * ChatTestBase, covering a text with an emoticon, photos and voice in both directions. Each test
 * sends from the screen, waits for the peer to receive the message, then waits for the local row
 * to reach status 2, which these tests label as arrived. Media that the peer sends back must be
 * downloaded to a local file.
 */
package com.lanrerio.android.dragonball.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.utils.AudioPlayer;
import com.lanrerio.android.dragonball.xmpp.ChatTestBase;
import com.lanrerio.android.dragonball.xmpp.MediaMessageExtension;

import java.io.File;
import java.time.Duration;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;

public class ChatTest extends ChatTestBase {
	@Test
	public void textWithAnEmoticonReachesTheOtherUserAndArrivesByTheReceipt() throws Exception {
		signIn("13000000001", "甲");
		Peer b = new Peer("13000000002", "乙");
		ChatActivity chat = chatWith(b);
		EditText edit = (EditText) chat.findViewById(R.id.text_edit);
		edit.setText("你好");
		// Placing the cursor after both characters makes the emoticon go in at the end, so the
		// sent body is 你好[微笑].
		edit.setSelection(2);
		chat.findViewById(R.id.emotion).performClick();
		host.pump();
		GridView page = (GridView) ((ViewGroup) chat.findViewById(R.id.emotion_gallery)).getChildAt(0);
		// The first cell on the first emoticon page is the one that goes out as [微笑].
		page.performItemClick(page.getChildAt(0), 0, 0);
		chat.findViewById(R.id.send).performClick();
		Message got = b.await("the text", m -> m.getType() == Message.Type.chat);
		assertEquals("你好[微笑]", got.getBody());
		host.waitFor("arrived", () -> rows(chat).size() == 1 && rows(chat).get(0).status == 2);
		host.waitFor("its row", () -> row(chat, "你好[微笑]") != null);
		TextView shown = (TextView) row(chat, "你好[微笑]").findViewById(R.id.msg);
		// On screen, the emoticon's text is drawn as exactly one ImageSpan instead of bracketed
		// text.
		assertEquals(1, ((Spanned) shown.getText()).getSpans(0, shown.length(), ImageSpan.class).length);
	}

	@Test
	public void aPhotoIsUploadedAndSentAndTheOtherUsersPictureIsDownloaded() throws Exception {
		String a = signIn("13000000011", "甲");
		Peer b = new Peer("13000000012", "乙");
		ChatActivity chat = chatWith(b);
		chat.findViewById(R.id.multimedia).performClick();
		chat.findViewById(R.id.camera).performClick();
		host.pump();
		// The camera tap sends a photo at once; the peer picks it out by its m element in the
		// sd:iccs:m namespace.
		Message got = b.await("the photo", m -> m.getExtension("m", "sd:iccs:m") != null);
		MediaMessageExtension media = (MediaMessageExtension) got.getExtension("m", "sd:iccs:m");
		assertEquals(1, media.type);
		host.waitFor("arrived", () -> rows(chat).size() == 1 && rows(chat).get(0).status == 2);
		// The peer fetches the uploaded bytes the extension points to, and a non-empty result
		// shows the upload worked.
		byte[] photo = b.download(media);
		assertTrue(photo.length > 0);

		chat.findViewById(R.id.gallery).performClick();
		host.pump();
		host.waitFor("the picked picture", () -> rows(chat).size() == 2 && rows(chat).get(1).status == 2);

		// The peer sends the same bytes back as type 1, and the third row must download to a local
		// file of the same length.
		b.sendMedia(a, 1, photo);
		host.waitFor("downloaded", () -> rows(chat).size() == 3 && rows(chat).get(2).status == 2);
		assertEquals(photo.length, new File(rows(chat).get(2).mime.localPath).length());
	}

	/**
	 * Unlike AppTest.touch, this uses the view's on-screen centre and dispatches to the whole
	 * activity, so the activity's own touch handling sees the press and release.
	 */
	private void touch(ChatActivity chat, int action, View on) {
		int[] at = new int[2];
		on.getLocationOnScreen(at);
		chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + on.getWidth() / 2, at[1] + on.getHeight() / 2,
				0));
	}

	@Test
	public void voiceHeldOnTheAudioButtonIsSentAndTheOtherUsersVoicePlays() throws Exception {
		String a = signIn("13000000031", "甲");
		Peer b = new Peer("13000000032", "乙");
		// Lets the guide screen appear after the sign-in and then closes it, so it does not come
		// up over the chat later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.pump();
		host.top(GuideActivity.class).finish();
		ChatActivity chat = chatWith(b);
		chat.findViewById(R.id.audio).performClick();
		host.pump();
		View button = chat.findViewById(R.id.audio_btn);
		touch(chat, MotionEvent.ACTION_DOWN, button);
		// Three seconds of looper time between press and release make the recording long enough to
		// report a play duration of at least 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		touch(chat, MotionEvent.ACTION_UP, button);
		Message got = b.await("the voice", m -> m.getExtension("m", "sd:iccs:m") != null);
		MediaMessageExtension media = (MediaMessageExtension) got.getExtension("m", "sd:iccs:m");
		assertEquals(2, media.type);
		assertTrue(Integer.parseInt(media.getValue("mme-playduration")) >= 2);
		host.waitFor("arrived", () -> rows(chat).size() == 1 && rows(chat).get(0).status == 2);
		byte[] voice = b.download(media);
		// The downloaded voice must have the same byte count as the local recording of the sent
		// row.
		assertEquals(new File(rows(chat).get(0).mime.localPath).length(), voice.length);

		b.sendMedia(a, 2, voice);
		host.waitFor("downloaded", () -> rows(chat).size() == 2 && rows(chat).get(1).status == 2);
		ListView list = (ListView) chat.findViewById(R.id.msg_list);
		host.waitFor("its row", () -> list.getChildCount() == 2);
		View row = list.getChildAt(1);
		// An incoming voice that has not been played yet shows its unread marker.
		assertEquals(View.VISIBLE, row.findViewById(R.id.unread_audio).getVisibility());
		list.performItemClick(row, 1, 0);
		host.pump();
		assertTrue(AudioPlayer.getInstance().isPlaying(rows(chat).get(1).id));
		// A media status of 0 is the state these tests treat as played.
		host.waitFor("played", () -> rows(chat).get(1).mime.status == 0);
	}
}
