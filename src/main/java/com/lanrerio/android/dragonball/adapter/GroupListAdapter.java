/*
 * Binds each MultiChatInfo to a row of layout_item_group_list showing name, member count, an intro
 * line, an admin badge, and either one avatar or a grid of up to four member photos. getViewHolder
 * creates a ViewHolder per inflated row. For each position, bindView reads that item, plus the
 * previous item when divider is set, to decide on a category header. The badge depends on the
 * current user id from UserManager. For gtype 1 the member list comes from MultiChatManager, and
 * an empty list triggers a load request to GolfService instead. Avatar taps go to the listener set
 * through setOnAvatarClickListener.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.service.GolfService;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.ChatUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GroupListAdapter extends BaseDataAdapter<MultiChatInfo> {

    /**
     * When true, bindView shows or hides the category header on every row; when false it never
     * touches categoryTv, so the header keeps whatever visibility the layout gives it.
     */
    private boolean divider;

    public GroupListAdapter(boolean divider, Context context, List<MultiChatInfo> data) {
        super(context, data);

        this.divider = divider;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_item_group_list;
    }

    @Override
    protected BaseViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    /**
     * Keeps the view references of one inflated row so that each bindView call only updates them,
     * with no repeated findViewById lookups.
     */
    private class ViewHolder extends BaseViewHolder {

        private ImageView avatarImage;

        private TextView nameText;

        private TextView numTv;

        private TextView introTv;

        private TextView adminTv;

        private TextView categoryTv;

        private View complexAvatar;

        /**
         * The four slots of the composite avatar, filled in the order of the member list.
         */
        private ImageView avatarArray[];

        public ViewHolder(View v) {
            super();
            avatarImage = (ImageView) v.findViewById(R.id.avatar);
            nameText = (TextView) v.findViewById(R.id.name);
            numTv = (TextView) v.findViewById(R.id.num);
            introTv = (TextView) v.findViewById(R.id.introduce);
            adminTv = (TextView) v.findViewById(R.id.admin);
            categoryTv = (TextView) v.findViewById(R.id.category);

            complexAvatar = v.findViewById(R.id.complex_avatar);
            avatarArray = new ImageView[4];
            avatarArray[0] = (ImageView) v.findViewById(R.id.avatar1);
            avatarArray[1] = (ImageView) v.findViewById(R.id.avatar2);
            avatarArray[2] = (ImageView) v.findViewById(R.id.avatar3);
            avatarArray[3] = (ImageView) v.findViewById(R.id.avatar4);
        }

        @Override
        public void bindView(final int position) {
            MultiChatInfo multiChatInfo = getItem(position);

            // category header on the first item and where the group type changes
            if (divider) {
                // The first row gets its own type's header (rooms follow groups). A later row gets
                // the room header whenever its gtype differs from the previous row's.
                if (position == 0) {
                    categoryTv.setVisibility(View.VISIBLE);
                    categoryTv.setText(multiChatInfo.gtype == 1 ? R.string.room : R.string.group);
                } else {
                    MultiChatInfo preInfo = getItem(position - 1);
                    if (preInfo.gtype != multiChatInfo.gtype) {
                        categoryTv.setVisibility(View.VISIBLE);
                        categoryTv.setText(R.string.room);
                    } else {
                        categoryTv.setVisibility(View.GONE);
                    }
                }
            }
            nameText.setText(multiChatInfo.gname);
            numTv.setText(String.valueOf(multiChatInfo.gnum));

            // The intro line prefers slogan and falls back to gintro; when both are empty it is
            // set GONE, so a recycled row never shows the previous item's text.
            if (!TextUtils.isEmpty(multiChatInfo.slogan)) {
                introTv.setVisibility(View.VISIBLE);
                introTv.setText(multiChatInfo.slogan);
            } else if (!TextUtils.isEmpty(multiChatInfo.gintro)) {
                introTv.setVisibility(View.VISIBLE);
                introTv.setText(multiChatInfo.gintro);
            } else {
                introTv.setVisibility(View.GONE);
            }

            // The main admin gets the team or group admin label depending on ChatUtil.isTeam, and
            // other admins get team_vcapt. Background levels 0, 1 and 2 pick the matching state of
            // the badge drawable. Non-admins get INVISIBLE rather than GONE, so the row keeps the
            // badge's space.
            if (multiChatInfo.isAdmin(UserManager.getInstance().getUserId())) {
                adminTv.setVisibility(View.VISIBLE);
                if (multiChatInfo.isMainAdmin(UserManager.getInstance().getUserId())) {
                    if (ChatUtil.isTeam(multiChatInfo.groupid)) {
                        adminTv.setText(R.string.team_admin);
                        adminTv.getBackground().setLevel(0);
                    } else {
                        adminTv.setText(R.string.group_admin);
                        adminTv.getBackground().setLevel(1);
                    }
                } else {
                    adminTv.setText(R.string.team_vcapt);
                    adminTv.getBackground().setLevel(2);
                }
            } else {
                adminTv.setVisibility(View.INVISIBLE);
            }

            // For gtype 1 the member photos replace the single avatar. With 2 members, slots 0 and
            // 1 load photos and slots 2 and 3 become INVISIBLE. With 6 members only the first 4
            // are shown.
            if (multiChatInfo.gtype == 1) {
                List<MultichatContact> contacts = MultiChatManager.getInstance()
                        .getMultichatContactByGroupId(multiChatInfo.groupid);
                if (contacts.size() != 0) {

                    complexAvatar.setVisibility(View.VISIBLE);
                    avatarImage.setVisibility(View.GONE);

                    int size = contacts.size();
                    for (int i = 0; i < avatarArray.length; i++) {
                        if (i < size) {
                            avatarArray[i].setVisibility(View.VISIBLE);
                            MultichatContact multichatContact = contacts.get(i);
                            ImageLoader.getInstance().displayImage(
                                    "http://203.0.113.10/golf/" + multichatContact.photo,
                                    avatarArray[i]);
                        } else {
                            avatarArray[i].setVisibility(View.INVISIBLE);
                        }
                    }
                    // A click handler is attached only while a listener is registered, and it
                    // captures the position of this bind.
                    if (listener != null) {
                        complexAvatar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                listener.onAavatarClick(position);
                            }
                        });
                    }

                } else {
                    // members not loaded yet: ask the service to fetch them
                    Context context = DragonBallApplication.getInstance();
                    Intent intent = new Intent(context, GolfService.class);
                    intent.setAction("load_multichat_contact");
                    intent.putExtra("multichat_id", multiChatInfo.groupid);

                    // While the member list for this group stays empty, every bind of the row
                    // sends another request with the group id as multichat_id, and the row shows
                    // the default avatar in the meantime.
                    context.startService(intent);

                    complexAvatar.setVisibility(View.GONE);
                    avatarImage.setVisibility(View.VISIBLE);
                    avatarImage.setImageResource(R.drawable.default_avatar);
                }
            } else {
                complexAvatar.setVisibility(View.GONE);
                avatarImage.setVisibility(View.VISIBLE);

                // A row with an empty picaddr gets the default avatar explicitly, so a recycled
                // view does not keep another row's picture.
                if (!TextUtils.isEmpty(multiChatInfo.picaddr)) {
                    ImageLoader.getInstance().displayImage(
                            "http://203.0.113.10/golf/" + multiChatInfo.picaddr, avatarImage);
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
    }

    /**
     * Read during bind, so a listener set after rows are already bound reaches those rows only
     * when they are bound again.
     */
    private OnAvatarClickListener listener;

    public void setOnAvatarClickListener(OnAvatarClickListener listener) {
        this.listener = listener;
    }

}
