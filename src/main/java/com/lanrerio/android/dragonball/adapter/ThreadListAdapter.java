/*
 * Adapter for the chat thread list: each row shows a thread's last-activity day, local snippet,
 * unread badge and mute icon, plus a name and avatar resolved from the opposite party. A holder's
 * bindView formats the common fields, then hands off by thread id. One-to-one threads go through
 * ContactManager, and multi-chats go through MultiChatManager. Multi-chats whose type is 1 get a
 * grid of up to four member avatars instead. An avatar click is reported to the optional
 * OnAvatarClickListener with the row position.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ChatThread;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.service.GolfService;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.utils.ChatUtil;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ThreadListAdapter extends BaseDataAdapter<ChatThread> {

	/**
	 * Renders only a two-digit month, a dash and a two-digit day, so the year and time of day are
	 * dropped.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");

	/**
	 * Set through setOnAvatarClickListener; while it is null, the bind methods attach no click
	 * handler.
	 */
	private OnAvatarClickListener listener;

	public ThreadListAdapter(Context context, List<ChatThread> data) {
		super(context, data);

	}

	public void setOnAvatarClickListener(OnAvatarClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_item_thread_list;
	}

	@Override
	protected BaseViewHolder getViewHolder(View v) {
		return new ViewHolder(v);
	}

	/**
	 * Binds one row layout. Each branch below sets the visibility of complexAvatar, avatarView and
	 * tagImage itself, so a row does not keep what an earlier bind left.
	 */
	private class ViewHolder extends BaseViewHolder {

		private ImageView avatarImage;
		private ImageView tagImage;
		private TextView aliasNameText;
		private TextView snippetText;
		private TextView unreadText;
		private TextView dateText;
		private ImageView silenceIv;
		private View complexAvatar;
		private View avatarView;
		private ImageView[] avatarArray;

		public ViewHolder(View v) {
			avatarImage = (ImageView) v.findViewById(R.id.avatar);
			tagImage = (ImageView) v.findViewById(R.id.tag);
			avatarView = v.findViewById(R.id.avatar_container);
			aliasNameText = (TextView) v.findViewById(R.id.alias_name);
			unreadText = (TextView) v.findViewById(R.id.unread);
			dateText = (TextView) v.findViewById(R.id.date);
			snippetText = (TextView) v.findViewById(R.id.snippet);
			silenceIv = (ImageView) v.findViewById(R.id.silence);

			complexAvatar = v.findViewById(R.id.complex_avatar);
			// Fixed four slots that bindRoomData fills in order from the group's member list.
			avatarArray = new ImageView[4];
			avatarArray[0] = (ImageView) v.findViewById(R.id.avatar1);
			avatarArray[1] = (ImageView) v.findViewById(R.id.avatar2);
			avatarArray[2] = (ImageView) v.findViewById(R.id.avatar3);
			avatarArray[3] = (ImageView) v.findViewById(R.id.avatar4);
		}

		@Override
		public void bindView(final int position) {
			ChatThread entity = getItem(position);
			// entity.date is read as epoch milliseconds.
			Date date = new Date(entity.date);
			dateText.setText(sdf.format(date));
			// 显示会话本地摘要
			String snippet = entity.snippet;
			// When the snippet mentions the current user, the at_pre prefix is prepended, and the
			// at-me marker in the original snippet is rewritten by ChatUtil.replaceAtMeStr.
			if (ChatUtil.checkAtMe(snippet)) {
				snippet = new StringBuilder().append(
						DragonBallApplication.getInstance().getString(
								R.string.at_pre)).append(
						ChatUtil.replaceAtMeStr(entity.snippet)).toString();
			}
			snippetText.setText(snippet);
			if (entity.unreadCount > 0) {
				unreadText.setVisibility(View.VISIBLE);
				unreadText.setText(String.valueOf(entity.unreadCount));
			} else {
				// INVISIBLE rather than GONE keeps the badge's space, so the other row content
				// does not shift when the count drops to zero.
				unreadText.setVisibility(View.INVISIBLE);
			}
			// The opposite id alone decides the branch, as judged by ChatUtil.isMultiChat.
			if (ChatUtil.isMultiChat(entity.oppositeId)) {
				// 多聊
				MultiChatInfo multiChat = MultiChatManager.getInstance()
						.getMultiChatInfo(entity.oppositeId);
				bindMultichatData(position, multiChat);
			} else {
				// 1 对 1聊
				ContactInfo contact = ContactManager.getInstance()
						.getContactInfo(entity.oppositeId);
				bindContactData(position, contact);
			}
			SharedPreferences sp = SharedPreferencesManager.getInstance()
					.getSharedPreferences();
			// 默认不是 沉默的人
			if (sp.getBoolean(entity.oppositeId, false)) {
				silenceIv.setVisibility(View.VISIBLE);
			} else {
				silenceIv.setVisibility(View.INVISIBLE);
			}
		}

		private void bindContactData(final int position, ContactInfo contact) {
			// An unknown contact falls back to an empty ContactInfo, so its fields can be read
			// without null checks.
			if (contact == null) {
				contact = new ContactInfo();
			}
			aliasNameText.setText(ChatUtil.getContactName(contact.userid,
					contact.aliasname));
			complexAvatar.setVisibility(View.GONE);
			avatarView.setVisibility(View.VISIBLE);
			// A one-to-one row never shows the type tag.
			tagImage.setVisibility(View.INVISIBLE);
			if (!TextUtils.isEmpty(contact.photo)) {
				ImageLoader.getInstance().displayImage("http://203.0.113.10/golf/"
						+ contact.photo, avatarImage);
			} else {
				avatarImage.setImageResource(R.drawable.default_avatar);
			}
			if (listener != null) {
				avatarImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.onAavatarClick(position);
					}
				});
			}
		}

		private void bindMultichatData(final int position,
				MultiChatInfo multiChat) {
			// An unknown group is bound as an empty MultiChatInfo, and an empty group name falls
			// back to the stranger label.
			if (multiChat == null) {
				multiChat = new MultiChatInfo();
			}
			if (!TextUtils.isEmpty(multiChat.gname)) {
				aliasNameText.setText(multiChat.gname);
			} else {
				aliasNameText.setText(R.string.stranger);
			}
			// Type 1 hands off to the member-avatar grid. Any other type shows a single picture,
			// with the tag drawable's level set to the type value so that the drawable picks its
			// image.
			if (multiChat.gtype == 1) {
				bindRoomData(position, multiChat);
			} else {
				complexAvatar.setVisibility(View.GONE);
				avatarView.setVisibility(View.VISIBLE);
				tagImage.setVisibility(View.VISIBLE);
				tagImage.getDrawable().setLevel(multiChat.gtype);
				if (!TextUtils.isEmpty(multiChat.picaddr)) {
					ImageLoader.getInstance().displayImage(
							"http://203.0.113.10/golf/" + multiChat.picaddr,
							avatarImage);
				} else {
					avatarImage.setImageResource(R.drawable.default_avatar);
				}
				if (listener != null) {
					avatarImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							listener.onAavatarClick(position);
						}
					});
				}
			}
		}

		/**
		 * Shows the first four members' photos. For example, two members give slots 0 and 1
		 * visible and slots 2 and 3 invisible, while six members fill all four slots.
		 */
		private void bindRoomData(final int position, MultiChatInfo multiChat) {
			List<MultichatContact> contacts = MultiChatManager.getInstance()
					.getMultichatContactByGroupId(multiChat.groupid);
			// An empty member list means the members have not been loaded yet.
			if (contacts.size() != 0) {
				complexAvatar.setVisibility(View.VISIBLE);
				avatarView.setVisibility(View.GONE);
				int size = contacts.size();
				for (int i = 0; i < avatarArray.length; i++) {
					if (i < size) {
						avatarArray[i].setVisibility(View.VISIBLE);
						MultichatContact contact = contacts.get(i);
						ImageLoader.getInstance().displayImage(
								"http://203.0.113.10/golf/" + contact.photo,
								avatarArray[i]);
					} else {
						avatarArray[i].setVisibility(View.INVISIBLE);
					}
				}
				if (listener != null) {
					// Clicks on the whole grid, not on any single slot, report the row position.
					complexAvatar.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							listener.onAavatarClick(position);
						}
					});
				}
			} else {
				// 去加载multichatContact.
				Context context = DragonBallApplication.getInstance();
				// Asks GolfService to fetch the members for this group id, while the row shows the
				// single default avatar in the meantime.
				Intent intent = new Intent(context, GolfService.class);
				intent.setAction("load_multichat_contact");
				intent.putExtra("multichat_id", multiChat.groupid);
				context.startService(intent);
				complexAvatar.setVisibility(View.GONE);
				avatarView.setVisibility(View.VISIBLE);
				tagImage.setVisibility(View.INVISIBLE);
				avatarImage.setImageResource(R.drawable.default_avatar);
			}
		}

	}
}
