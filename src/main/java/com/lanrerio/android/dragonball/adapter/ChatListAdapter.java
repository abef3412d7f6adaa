/*
 * Binds a message cursor into three row kinds, chosen by the type column: inbox, outbox and
 * notification. Inbox and outbox rows share one ViewHolder, kept in the view tag, which sets the
 * avatar, an optional sender name, one of text, picture or voice content, and the failed or
 * progress markers. Notification rows keep only their TextView in the tag. bindView looks at the
 * previous cursor row to decide whether a time line shows, then puts the cursor back. Batch mode
 * adds check boxes whose ticks are collected by message id, and avatar taps are passed on as
 * positions.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ChatMessage;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.database.MessageDao.MessageColumns;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.AudioPlayer;
import com.lanrerio.android.dragonball.utils.ChatUtil;
import com.lanrerio.android.dragonball.utils.EmotionServer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Rows of one conversation, from the cursor of MessageDao.queryMessagList: inbox and outbox
 * bubbles (text with emoticons, picture or voice) and notification lines. A time line shows
 * above a message sent more than five minutes after the one before it.
 */
public class ChatListAdapter extends CursorAdapter {

	/**
	 * 5 * 60 * 1000 = 300000 ms. Suppose one message is at 10:00:30 and the next at 10:06:00: the
	 * gap is 330000, so the second gets a time line. A next message at 10:04:00 would not get one.
	 */
	private static final long TIME_GAP = 5 * 60 * 1000;

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * The trailing space in the pattern separates the date from the period and time that
	 * formatTime appends after it.
	 */
	private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd ");

	/**
	 * Picture messages show the same placeholder while loading, for an empty URI and on failure.
	 * Loaded pictures are cached both in memory and on disk.
	 */
	private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.icon_default_img_chat)
			.showImageForEmptyUri(R.drawable.icon_default_img_chat)
			.showImageOnFail(R.drawable.icon_default_img_chat)
			.cacheInMemory(true).cacheOnDisk(true).build();

	/**
	 * Stays null until the screen sets it; taps on an inbox avatar are then ignored.
	 */
	private OnAvatarClickListener avatarClickListener;

	private OnAvatarLongClickListener avatarLongClickListener;

	/** Batch mode shows a check box on every message row. */
	private boolean isBatch;

	/** Messages checked in batch mode, by message id. */
	private final Map<Long, ChatMessage> selectedMessages = new LinkedHashMap<Long, ChatMessage>();

	/**
	 * autoRequery is passed to CursorAdapter unchanged.
	 */
	public ChatListAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public void setOnAvatarClickListener(OnAvatarClickListener listener) {
		avatarClickListener = listener;
	}

	public void setOnAvatarLongClickListener(OnAvatarLongClickListener listener) {
		avatarLongClickListener = listener;
	}

	/**
	 * Turns batch mode on or off; either way the selection starts empty.
	 */
	public void setBatch(boolean isBatch) {
		this.isBatch = isBatch;
		selectedMessages.clear();
		// Redraws the visible rows, so their check boxes appear or disappear and none of them stay
		// ticked.
		notifyDataSetChanged();
	}

	/**
	 * The live selection, in the order the messages were checked.
	 */
	public Collection<ChatMessage> getSelectedMessages() {
		// This is a view of the map, not a copy. A caller that keeps it sees later ticks and
		// unticks, and sees it emptied by setBatch.
		return selectedMessages.values();
	}

	/**
	 * The voice icon animation of a message row made by this adapter.
	 */
	public AnimationDrawable getAudioAnimation(View row) {
		// Only valid for inbox or outbox rows. A notification row's tag is a TextView, so the
		// ViewHolder cast would fail on it.
		return (AnimationDrawable) ((ViewHolder) row.getTag()).audioIcon.getDrawable();
	}

	@Override
	public ChatMessage getItem(int position) {
		// super.getItem moves the cursor to the position and returns it. fromCursor then reads
		// that row into a new ChatMessage.
		return ChatMessage.fromCursor((Cursor) super.getItem(position));
	}

	@Override
	public int getViewTypeCount() {
		// Inbox, outbox and notification rows. getItemViewType returns the raw type column, so
		// those type values must fall in 0 to 2 for view recycling to accept them.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		Cursor cursor = getCursor();
		// Moves the shared cursor. CursorAdapter.getView moves it back to the requested row before
		// newView and bindView run.
		cursor.moveToPosition(position);
		return cursor.getInt(MessageColumns.INDEX_TYPE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v;
		// Any type other than inbox or outbox, including notification, gets the notification
		// layout.
		switch (cursor.getInt(MessageColumns.INDEX_TYPE)) {
		case MessageColumns.TYPE_INBOX:
			v = inflater.inflate(R.layout.layout_item_chat_list_inbox, parent, false);
			v.setTag(new ViewHolder(v));
			break;

		case MessageColumns.TYPE_OUTBOX:
			v = inflater.inflate(R.layout.layout_item_chat_list_outbox, parent, false);
			v.setTag(new ViewHolder(v));
			break;

		default:
			v = inflater.inflate(R.layout.layout_item_chat_list_notification, parent, false);
			// The tag here is the TextView itself, not a ViewHolder, and bindView casts it
			// accordingly.
			v.setTag(v.findViewById(R.id.notification));
			break;
		}
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ChatMessage message = ChatMessage.fromCursor(cursor);
		// A notification row shows only its body and never gets a time line.
		if (message.type == MessageColumns.TYPE_NOTIFICATION) {
			((TextView) view.getTag()).setText(message.body);
			return;
		}

		// The position is saved because moveToPrevious moves the same cursor the adapter is
		// binding from.
		int position = cursor.getPosition();
		String time = null;
		// The first row has no previous row, so its time always shows. For later rows, a 4-minute
		// gap (for example 9:00 then 9:04) shows no time. The previous row can be a notification,
		// and its date still counts.
		if (cursor.moveToPrevious()) {
			if (message.date - cursor.getLong(MessageColumns.INDEX_DATE) > TIME_GAP) {
				time = formatTime(message.date);
			}
		} else {
			time = formatTime(message.date);
		}
		// Restores the row being bound, so the cursor is left where CursorAdapter expects it.
		cursor.moveToPosition(position);

		((ViewHolder) view.getTag()).bind(message, position, time);
	}

	/**
	 * Today: "下午 15:30"; yesterday: "昨天 下午 15:30"; earlier days get the date in front.
	 */
	private String formatTime(long date) {
		// The day period comes from the hour. Hours 0–5, 6–11, 12, 13–17 and 18–23 each pick one
		// string; for example, 12:30 falls in the hour-12 period.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int period;
		if (hour < 6) {
			period = R.string.timestamp_beforedawn;
		} else if (hour < 12) {
			period = R.string.timestamp_morning;
		} else if (hour < 13) {
			period = R.string.timestamp_midnoon;
		} else if (hour < 18) {
			period = R.string.timestamp_afternoon;
		} else {
			period = R.string.timestamp_evening;
		}
		String time = mContext.getString(period) + " " + timeFormat.format(calendar.getTime());

		// dayStart is midnight today in the device's time zone. Any date at or after it counts as
		// today.
		Calendar dayStart = Calendar.getInstance();
		dayStart.set(Calendar.HOUR_OF_DAY, 0);
		dayStart.set(Calendar.MINUTE, 0);
		dayStart.set(Calendar.SECOND, 0);
		dayStart.set(Calendar.MILLISECOND, 0);
		if (date >= dayStart.getTimeInMillis()) {
			return time;
		}
		// Moving back one day gives yesterday's midnight. Dates from then until today's midnight
		// get the yesterday prefix; anything older gets the full date.
		dayStart.add(Calendar.DAY_OF_MONTH, -1);
		if (date >= dayStart.getTimeInMillis()) {
			return mContext.getString(R.string.timestamp_yesterday) + " " + time;
		}
		return dayFormat.format(calendar.getTime()) + time;
	}

	/**
	 * Views of an inbox or outbox row; both layouts hold the same ids.
	 */
	private class ViewHolder {
		private TextView dateText;
		private CheckBox checkBox;
		private ImageView avatarImage;
		private TextView nameText;
		private TextView msgText;
		private ImageView imgMsg;
		private View audioMsg;
		private ImageView audioIcon;
		private TextView durationText;
		private ImageView unreadAudio;
		private ImageView failedIcon;
		private ProgressBar progress;

		/**
		 * message and position describe the row currently shown. The listeners, created once in
		 * the constructor, read them at click time; bind refreshes them each time the view is
		 * recycled.
		 */
		private ChatMessage message;
		private int position;

		public ViewHolder(View v) {
			dateText = (TextView) v.findViewById(R.id.date);
			checkBox = (CheckBox) v.findViewById(R.id.check);
			avatarImage = (ImageView) v.findViewById(R.id.avatar);
			nameText = (TextView) v.findViewById(R.id.name);
			msgText = (TextView) v.findViewById(R.id.msg);
			imgMsg = (ImageView) v.findViewById(R.id.img_msg);
			audioMsg = v.findViewById(R.id.audio_msg);
			audioIcon = (ImageView) v.findViewById(R.id.icon_audio_msg);
			durationText = (TextView) v.findViewById(R.id.audio_msg_duration);
			unreadAudio = (ImageView) v.findViewById(R.id.unread_audio);
			failedIcon = (ImageView) v.findViewById(R.id.icon_failed);
			progress = (ProgressBar) v.findViewById(R.id.progress);

			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The click listener runs after the box has toggled, so isChecked is already
					// the new state.
					if (checkBox.isChecked()) {
						selectedMessages.put(message.id, message);
					} else {
						selectedMessages.remove(message.id);
					}
				}
			});

			// Only the other party's avatar reacts; outbox messages carry no contact id.
			avatarImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (message.type == MessageColumns.TYPE_INBOX && avatarClickListener != null) {
						avatarClickListener.onAavatarClick(position);
					}
				}
			});
			avatarImage.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (message.type == MessageColumns.TYPE_INBOX && avatarLongClickListener != null) {
						avatarLongClickListener.onAavatarLongClick(position);
						// Returning true consumes the long press. In the false case the press is
						// not handled here.
						return true;
					}
					return false;
				}
			});
		}

		public void bind(ChatMessage message, int position, String time) {
			this.message = message;
			this.position = position;
			boolean inbox = message.type == MessageColumns.TYPE_INBOX;

			// time is non-null only for the first row or after a gap longer than TIME_GAP.
			dateText.setVisibility(time != null ? View.VISIBLE : View.GONE);
			dateText.setText(time);
			checkBox.setVisibility(isBatch ? View.VISIBLE : View.GONE);
			// The tick comes from the selection map, because a recycled box may still carry
			// another message's state.
			checkBox.setChecked(selectedMessages.containsKey(message.id));

			if (inbox) {
				bindAvatar(message.contactId);
			} else {
				// Outgoing rows always show the signed-in user's own avatar.
				UserManager.getInstance().fillAvatar(avatarImage);
			}
			// The sender's name shows on incoming messages of a group chat.
			if (inbox && ChatUtil.isMultiChat(message.oppositeId)) {
				nameText.setVisibility(View.VISIBLE);
				nameText.setText(ChatUtil.getContactName(message.contactId, message.contactId));
			} else {
				nameText.setVisibility(View.GONE);
			}

			// At most one of the three content views is visible. A mime type that matches none of
			// them hides all three.
			msgText.setVisibility(message.mimeType == MessageColumns.MIME_TYPE_TEXT ? View.VISIBLE : View.GONE);
			imgMsg.setVisibility(message.mimeType == MessageColumns.MIME_TYPE_IMAGE ? View.VISIBLE : View.GONE);
			audioMsg.setVisibility(message.mimeType == MessageColumns.MIME_TYPE_AUDIO ? View.VISIBLE : View.GONE);
			// Hidden first, because a recycled row may still show the marker from an earlier voice
			// message.
			unreadAudio.setVisibility(View.GONE);
			switch (message.mimeType) {
			case MessageColumns.MIME_TYPE_TEXT:
				// A mention of me is stored by id; it shows with my name, as in the thread list.
				msgText.setText(EmotionServer.getInstance().addEmotionSpans(ChatUtil.replaceAtMeStr(message.body), false));
				break;

			case MessageColumns.MIME_TYPE_IMAGE:
				// The local copy once there is one, else the picture on the server.
				String uri = TextUtils.isEmpty(message.mime.localPath) ? message.mime.url
						: "file://" + message.mime.localPath;
				ImageLoader.getInstance().displayImage(uri, imgMsg, imageOptions);
				break;

			case MessageColumns.MIME_TYPE_AUDIO:
				// A duration of 12, for example, shows as 12".
				durationText.setText(message.mime.duration + "\"");
				// mime status 1 marks a voice message not played yet.
				if (inbox && message.mime.status == 1) {
					unreadAudio.setVisibility(View.VISIBLE);
				}
				AnimationDrawable animation = (AnimationDrawable) audioIcon.getDrawable();
				// Only the message that AudioPlayer reports as playing animates. Every other row
				// is stopped and reset to frame 0, so a recycled view does not keep animating.
				if (AudioPlayer.getInstance().isPlaying(message.id)) {
					animation.start();
				} else {
					animation.stop();
					animation.selectDrawable(0);
				}
				break;
			}

			// Any negative status shows the failure icon. Sending and downloading show the
			// spinner.
			failedIcon.setVisibility(message.status < 0 ? View.VISIBLE : View.GONE);
			progress.setVisibility(message.status == MessageColumns.STATUS_SENDING
					|| message.status == MessageColumns.STATUS_DOWNLOADING ? View.VISIBLE : View.GONE);
		}

		/**
		 * The photo of a contact, else of a group member, else the default avatar.
		 */
		private void bindAvatar(String contactId) {
			// Looks up the id as a contact first, then as a group member. A null or empty photo
			// from either lookup, or no match at all, gives the default avatar.
			String photo = null;
			ContactInfo contact = ContactManager.getInstance().getContactInfo(contactId);
			if (contact != null) {
				photo = contact.photo;
			} else {
				MultichatContact member = MultiChatManager.getInstance().getMultichatContact(contactId);
				if (member != null) {
					photo = member.photo;
				}
			}
			if (!TextUtils.isEmpty(photo)) {
				ImageLoader.getInstance().displayImage("http://203.0.113.10/golf/" + photo, avatarImage);
			} else {
				avatarImage.setImageResource(R.drawable.default_avatar);
			}
		}
	}
}
