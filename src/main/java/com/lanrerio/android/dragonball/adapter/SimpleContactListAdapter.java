/*
 * Lists contacts, or group chats, given as SimpleContactSelectorAdapter items and, when built with
 * the selection constructor, lets the user tick them in single or multiple selection mode. Each
 * bind shows the contact name, restores the tick from selectedContactList by id, and draws either
 * one avatar or, for group chats of type 1, a grid of up to four member avatars. Taps on the check
 * box update selectedContactList, which getSelectedContact hands to the caller; in single mode the
 * adapter also remembers the one ticked CheckBox view so it can untick it when another row is
 * chosen.
 */
package com.lanrerio.android.dragonball.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.service.GolfService;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.utils.ChatUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SimpleContactListAdapter extends BaseDataAdapter<SimpleContactListAdapter.SimpleContactSelectorAdapter> {

    /**
     * Minimal view of a contact that this adapter needs: an id for selection and group lookup, a
     * display name and a relative photo path.
     */
    public interface SimpleContactSelectorAdapter {

        String getId();
        String getName();
        String getPhotoPath();
    }

    /**
     * Contacts ticked so far; in single mode it holds at most one item.
     */
    private List<SimpleContactSelectorAdapter> selectedContactList = new ArrayList<SimpleContactSelectorAdapter>();
    private boolean isCheckMode;
    private boolean isSingleCheck; // 是否只能单选
    /**
     * The CheckBox view currently ticked in single mode, or null when nothing is ticked.
     */
    private CheckBox checked;

    /**
     * The two-argument form leaves selection off, so rows show no check box.
     */
    public SimpleContactListAdapter(Context context, List<SimpleContactSelectorAdapter> contactList) {
        super(context, contactList);
    }

    public SimpleContactListAdapter(Context context, List<SimpleContactSelectorAdapter> contactList, boolean isSingleCheck) {
        super(context, contactList);
        this.isCheckMode = true;
        this.isSingleCheck = isSingleCheck;
    }

    public List<SimpleContactSelectorAdapter> getSelectedContact() {
        return selectedContactList;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_item_contact_selector;
    }

    @Override
    protected BaseViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    private class ViewHolder extends BaseViewHolder implements View.OnClickListener {
        private ImageView avatarImage;
        private TextView aliasNameText;
        private CheckBox checkBox;
        private ImageView[] avatarArray;
        private View complexAvatar;

        /**
         * The item bound by the last bindView; onClick and setCheckBoxStatus act on it, so it must
         * be set before either runs.
         */
        private SimpleContactSelectorAdapter info;

        public ViewHolder(View v) {
            avatarImage = (ImageView) v.findViewById(R.id.avatar);
            aliasNameText = (TextView) v.findViewById(R.id.name);
            checkBox = (CheckBox) v.findViewById(R.id.check);

            complexAvatar = v.findViewById(R.id.complex_avatar);
            avatarArray = new ImageView[4];
            avatarArray[0] = (ImageView) v.findViewById(R.id.avatar1);
            avatarArray[1] = (ImageView) v.findViewById(R.id.avatar2);
            avatarArray[2] = (ImageView) v.findViewById(R.id.avatar3);
            avatarArray[3] = (ImageView) v.findViewById(R.id.avatar4);
        }

        @Override
        public void bindView(final int position) {
            info = getItem(position);
            aliasNameText.setText(ChatUtil.getContactName(info.getId(), info.getName()));

            // The click listener and tick state are refreshed on each bind because the row view,
            // and its check box, is reused for other items.
            if (isCheckMode == true) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnClickListener(this);
                setCheckBoxStatus();

            } else {
                checkBox.setVisibility(View.GONE);
            }

            // Only group chats whose info has gtype 1 get the member grid; other ids fall through
            // to the single avatar below.
            if (ChatUtil.isMultiChat(info.getId())) {
                MultiChatInfo multiChat = MultiChatManager.getInstance().getMultiChatInfo(info.getId());
                if (multiChat.gtype == 1) {
                    bindRoomData(position, multiChat);
                    return;
                }
            }

            complexAvatar.setVisibility(View.GONE);
            avatarImage.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(info.getPhotoPath())) {
                ImageLoader.getInstance().displayImage("http://203.0.113.10/golf/" + info.getPhotoPath(), avatarImage);

            } else {
                avatarImage.setImageResource(R.drawable.default_avatar);
            }

        }

        private void bindRoomData(int position, MultiChatInfo multiChat) {
            List<MultichatContact> contactList = MultiChatManager.getInstance().getMultichatContactByGroupId(multiChat.groupid);
            // With no members cached the service is asked to fetch them for this group id, and the
            // row shows the default avatar until a later bind finds them.
            if (contactList.size() == 0) {
                // No members cached yet: ask the service to load them and show the default avatar meanwhile
                Context context = DragonBallApplication.getInstance();
                Intent intent = new Intent(context, GolfService.class);
                intent.setAction("load_multichat_contact");
                intent.putExtra("multichat_id", multiChat.groupid);
                context.startService(intent);

                complexAvatar.setVisibility(View.GONE);
                avatarImage.setVisibility(View.VISIBLE);
                avatarImage.setImageResource(R.drawable.default_avatar);
                return;
            }

            // The member grid and the single avatar are swapped both ways on each bind, since a
            // recycled row may have shown the other form.
            complexAvatar.setVisibility(View.VISIBLE);
            avatarImage.setVisibility(View.GONE);

            int size = contactList.size();
            // Slots beyond the member count are made invisible rather than gone, keeping the grid
            // layout fixed; e.g. 2 members fill slots 0 and 1 and hide 2 and 3, while 6 members
            // show only the first 4.
            for (int index = 0; index < avatarArray.length; index++) {
                if (index < size) {
                    avatarArray[index].setVisibility(View.VISIBLE);
                    MultichatContact contact = contactList.get(index);
                    ImageLoader.getInstance().displayImage("http://203.0.113.10/golf/" + contact.photo, avatarArray[index]);
                } else {
                    avatarArray[index].setVisibility(View.INVISIBLE);
                }
            }

        }

        private void setCheckBoxStatus() {
            if (info == null) {
                return;
            }

            // A row counts as ticked when any selected item has the same id, so a fresh object for
            // the same contact still shows as selected.
            int size = selectedContactList.size();
            for (int i = 0; i < size; i++) {
                SimpleContactSelectorAdapter selectedInfo = selectedContactList.get(i);
                if (info.getId().equals(selectedInfo.getId())) {
                    checkBox.setChecked(true);
                    if (isSingleCheck == true) {
                        // In single mode the ticked box is recorded again on bind so the next
                        // selection can untick it even after rows were recycled.
                        SimpleContactListAdapter.this.checked = checkBox;
                    }

                    return;
                }
            }
            
            checkBox.setChecked(false);
        }

        @Override
        public void onClick(View v) {

            // Single mode: the first tap selects; tapping the same item again clears; tapping
            // another replaces the selection and moves the tick to this box.
            if (isSingleCheck == true) {
                if (selectedContactList.size() == 0) {
                    selectedContactList.add(info);
                    checkBox.setChecked(true);
                    SimpleContactListAdapter.this.checked = checkBox;

                } else {
                    SimpleContactSelectorAdapter checkedInfo = selectedContactList.get(0);
                    // This compares object identity, not id, so only the exact selected instance
                    // counts as a second tap.
                    if (info == checkedInfo) {
                        selectedContactList.clear();
                        checkBox.setChecked(false);
                        SimpleContactListAdapter.this.checked = null;

                    } else {
                        selectedContactList.set(0, info);
                        // The old box first: a recycled row may show the new item in that same box.
                        SimpleContactListAdapter.this.checked.setChecked(false);
                        checkBox.setChecked(true);
                        SimpleContactListAdapter.this.checked = checkBox;
                    }
                }

            } else if (!selectedContactList.contains(info)) {
                selectedContactList.add(info);
                checkBox.setChecked(true);

            } else {
                selectedContactList.remove(info);
                checkBox.setChecked(false);
            }
        }
    }
}
