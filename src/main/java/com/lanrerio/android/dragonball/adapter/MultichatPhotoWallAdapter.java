/*
 * Shows contacts as grid cells (photo, display name, delete mark, admin badge) using
 * layout_item_photo_wall. setDeleteMode and setMultichatInfo both call notifyDataSetChanged, so
 * every visible cell is bound again with the new state. bindView compares each contact id with the
 * current user id, the owner id userid and the admins array of the optional MultiChatInfo to
 * decide what to show.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.ChatUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MultichatPhotoWallAdapter
		extends
		BaseDataAdapter<SimpleContactListAdapter.SimpleContactSelectorAdapter> {

	/**
	 * Null when built with the two-argument constructor; bindView then leaves adminTv untouched
	 * and excludes only the current user from deletion.
	 */
	private MultiChatInfo info;
	/**
	 * Only changed through setDeleteMode, which rebinds all cells so the delete marks appear or
	 * disappear at once.
	 */
	private boolean delMode;

	public MultichatPhotoWallAdapter(
			Context context,
			List<SimpleContactListAdapter.SimpleContactSelectorAdapter> data,
			MultiChatInfo info) {
		super(context, data);

		this.info = info;
	}

	public MultichatPhotoWallAdapter(
			Context context,
			List<SimpleContactListAdapter.SimpleContactSelectorAdapter> data) {
		super(context, data);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_item_photo_wall;
	}

	@Override
	protected BaseViewHolder getViewHolder(View v) {
		return new ViewHolder(v);
	}

	private class ViewHolder extends BaseViewHolder {

		private TextView nameTv;

		private ImageView avatarIv;

		private ImageView deleteIv;

		private TextView adminTv;

		public ViewHolder(View v) {
			super();

			nameTv = (TextView) v.findViewById(R.id.nick_name);
			avatarIv = (ImageView) v.findViewById(R.id.photo);
			deleteIv = (ImageView) v.findViewById(R.id.delete_contact);
			adminTv = (TextView) v.findViewById(R.id.admin);
		}

		@Override
		public void bindView(final int position) {
			SimpleContactListAdapter.SimpleContactSelectorAdapter contact = getItem(position);

			ImageLoader.getInstance().displayImage(
					"http://203.0.113.10/golf/" + contact.getPhotoPath(),
					avatarIv);

			// The displayed name comes from ChatUtil.getContactName given both the id and the
			// contact's own name.
			nameTv.setText(ChatUtil.getContactName(contact.getId(),
					contact.getName()));

			// neither the current user nor the owner can be removed
			if (delMode
					&& !contact.getId().equals(
							UserManager.getInstance().getUserId())
					&& (info == null || !contact.getId().equals(info.userid))) {
				deleteIv.setVisibility(View.VISIBLE);
			} else {
				deleteIv.setVisibility(View.INVISIBLE);
			}

			// A click handler is attached only while a listener is registered, and it captures the
			// position of this bind.
			if (listener != null) {
				avatarIv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						listener.onAavatarClick(position);
					}
				});
			}
			
			// With gtype 1 no badge is shown. Otherwise the owner gets the group admin label for
			// gtype 2 or the team admin label for gtype 3, a member listed in admins gets
			// team_vcapt, and everyone else is hidden.
			if (info != null) {
				if (info.gtype == 1) {
					adminTv.setVisibility(View.INVISIBLE);
				} else {
					if (contact.getId().equals(info.userid)) {
						adminTv.setVisibility(View.VISIBLE);
						switch (info.gtype) {
						case 2:
							adminTv.setText(R.string.group_admin);
							break;
						case 3:
							adminTv.setText(R.string.team_admin);
							break;
						}
					} else if(info.admins != null) {
						for (int i = 0; i < info.admins.length; i++) {
							if (contact.getId().equals(info.admins[i])) {
								adminTv.setVisibility(View.VISIBLE);
								adminTv.setText(R.string.team_vcapt);
								// Returning ends bindView and skips the INVISIBLE call below; any
								// step added after this block would also be skipped for listed
								// admins.
								return;
							}
						}
						adminTv.setVisibility(View.INVISIBLE);
					} else {
						adminTv.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	public void setDeleteMode(boolean delMode) {
		this.delMode = delMode;

		notifyDataSetChanged();
	}

	public boolean isDelMode() {
		return delMode;
	}

	private OnAvatarClickListener listener;

	public void setOnAvatarClickListener(OnAvatarClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Replaces the group info and rebinds, so owner, admin and deletion rules take effect on the
	 * visible cells right away.
	 */
	public void setMultichatInfo(MultiChatInfo info) {
		this.info = info;
		
		notifyDataSetChanged();
	}

}
