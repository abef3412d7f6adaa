/*
 * Gives BaseDataAdapter the contact row layout and a holder; BaseDataAdapter inflates the rows and
 * calls bindView for each position. The holder fills in the name, a sex badge whose background and
 * left icon switch by drawable level, an age group decoded from the born code, the distance and
 * the avatar. Avatar taps go to an optional listener as the row's position.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Contact rows: avatar, name, a sex badge showing the age group, and the distance (empty outside
 * the nearby list).
 */
public class ContactListAdapter extends BaseDataAdapter<ContactInfo> {

	private OnAvatarClickListener listener;

	/**
	 * Decodes the born code against the profile_age array resource.
	 */
	private ParameterTranslate ageTrans = new ParameterTranslate(R.array.profile_age, " ");

	public ContactListAdapter(Context context, List<ContactInfo> data) {
		super(context, data);
	}

	public void setOnAvatarClickListener(OnAvatarClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.layout_item_contact_list;
	}

	@Override
	protected BaseViewHolder getViewHolder(View v) {
		return new ViewHolder(v);
	}

	protected class ViewHolder extends BaseViewHolder {
		private ImageView avatarImage;
		private TextView nameText;
		private TextView sexText;
		private TextView distanceText;

		public ViewHolder(View v) {
			avatarImage = (ImageView) v.findViewById(R.id.avatar);
			nameText = (TextView) v.findViewById(R.id.alias_name);
			sexText = (TextView) v.findViewById(R.id.sex);
			distanceText = (TextView) v.findViewById(R.id.distance);
		}

		@Override
		public void bindView(final int position) {
			ContactInfo contact = getItem(position);
			nameText.setText(contact.getName());
			// Badge level 1 is female, 0 male.
			int level = ContactInfo.SEX_FEMALE.equals(contact.sex) ? 1 : 0;
			sexText.getBackground().setLevel(level);
			// The layout must give the badge both a background and a left compound drawable,
			// because both have their level set here.
			sexText.getCompoundDrawables()[0].setLevel(level);
			sexText.setText(ageTrans.decodeCode(contact.born));
			distanceText.setText(contact.distance);
			if (!TextUtils.isEmpty(contact.photo)) {
				ImageLoader.getInstance().displayImage("http://203.0.113.10/golf/"
						+ contact.photo, avatarImage);
			} else {
				avatarImage.setImageResource(R.drawable.default_avatar);
			}
			// The click reports the adapter position captured at bind time.
			if (listener != null) {
				// The listener is attached only if one exists at bind time. Rows bound before
				// setOnAvatarClickListener get one only when they are bound again.
				avatarImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// position is the final parameter of this bind. Rebinding a recycled row
						// replaces the listener, so the reported position follows the row.
						listener.onAavatarClick(position);
					}
				});
			}
		}
	}
}
