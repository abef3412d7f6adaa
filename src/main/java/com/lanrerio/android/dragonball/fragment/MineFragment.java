package com.lanrerio.android.dragonball.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.AuthorityFragment;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.ContactListActivity;
import com.lanrerio.android.dragonball.activity.MyEventListActivity;
import com.lanrerio.android.dragonball.activity.MyOrderActivity;
import com.lanrerio.android.dragonball.activity.ProfileSettingActivity;
import com.lanrerio.android.dragonball.activity.SettingsActivity;
import com.lanrerio.android.dragonball.activity.SystemMessageCenterActivity;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.unread.UnreadCenter;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.user.UserType;

/**
 * "Mine" tab with the signed-in user's profile and links to related screens. It also shows an
 * unread count badge.
 */
public class MineFragment extends AuthorityFragment implements View.OnClickListener, UnreadCenter.OnUnreadChangeListener {
    private TextView aliasTv;
    private ImageView avatarImage;
    private TextView sexText;
    private TextView constellationText;
    private TextView unreadTv;
    /**
     * Turn the profile's born and star codes into display text using these arrays.
     */
    private ParameterTranslate ageTrans = new ParameterTranslate(R.array.profile_age, " ");
    private ParameterTranslate constellationTrans = new ParameterTranslate(R.array.profile_constellation, " ");

    public MineFragment(AuthorityFragment.OnAuthorityVerifyListener listener) {
        super(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_mine, container, false);
        initView(view);
        return view;
    }

    @Override
    protected UserType[] getAuthorityType() {
        // Only USER accounts may open this tab.
        return new UserType[] { UserType.USER };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listens for unread type 2 only. The unregister in onDestroy stops the center from
        // keeping this fragment after it is gone.
        UnreadCenter.getInstance().registeUnreadListener(2, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UnreadCenter.getInstance().unregisteUnreadListener(this);
    }

    private void initView(View v) {
        TitleView titleView = (TitleView) v.findViewById(R.id.title);
        titleView.setTitle(R.string.mine);
        aliasTv = (TextView) v.findViewById(R.id.alias);
        avatarImage = (ImageView) v.findViewById(R.id.avatar);
        sexText = (TextView) v.findViewById(R.id.sex);
        constellationText = (TextView) v.findViewById(R.id.constellation);

        unreadTv = (TextView) v.findViewById(R.id.unread);

        v.findViewById(R.id.sys_msg).setOnClickListener(this);
        v.findViewById(R.id.my_event).setOnClickListener(this);
        v.findViewById(R.id.my_order).setOnClickListener(this);
        v.findViewById(R.id.follow).setOnClickListener(this);
        v.findViewById(R.id.fan).setOnClickListener(this);
        v.findViewById(R.id.setting).setOnClickListener(this);
        v.findViewById(R.id.black_list).setOnClickListener(this);
        v.findViewById(R.id.edit).setOnClickListener(this);

        // Fill the fields at once, before the first onResume.
        bindView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebind on return so profile edits made on other screens show up.
        bindView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Switching tabs by show/hide does not call onResume, so rebind here too.
        if (!hidden) {
            bindView();
        }
    }

    private void bindView() {
        UserManager.getInstance().fillAvatar(avatarImage);
        ContactInfo info = UserManager.getInstance().getContactInfo();
        // With no contact info, the avatar is still filled but the text fields keep their previous
        // content.
        if (info != null) {
            aliasTv.setText(info.aliasname);
            // Drawable level 1 selects the female look, 0 the male one
            if ("F".equals(info.sex)) {
                sexText.getBackground().setLevel(1);
                // Index 0 is the left compound drawable. The layout must give the sex text one, or
                // this throws.
                sexText.getCompoundDrawables()[0].setLevel(1);
            } else {
                sexText.getBackground().setLevel(0);
                sexText.getCompoundDrawables()[0].setLevel(0);
            }
            // The sex badge also carries the age text decoded from born.
            sexText.setText(ageTrans.decodeCode(info.born));
            constellationText.setText(constellationTrans.decodeCode(info.star));
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.follow:
            intent = new Intent(getActivity(), ContactListActivity.class);
            // The same activity shows all three lists: 1 follow, 2 fans, 3 black list.
            intent.putExtra("key_contact_list_type", 1);
            startActivity(intent);
            break;
        case R.id.edit:
            intent = new Intent(getActivity(), ProfileSettingActivity.class);
            startActivity(intent);
            break;
        case R.id.sys_msg:
            intent = new Intent(getActivity(), SystemMessageCenterActivity.class);
            startActivity(intent);
            break;
        case R.id.my_event:
            intent = new Intent(getActivity(), MyEventListActivity.class);
            startActivity(intent);
            break;
        case R.id.my_order:
            intent = new Intent(getActivity(), MyOrderActivity.class);
            startActivity(intent);
            break;
        case R.id.fan:
            intent = new Intent(getActivity(), ContactListActivity.class);
            intent.putExtra("key_contact_list_type", 2);
            startActivity(intent);
            break;
        case R.id.black_list:
            intent = new Intent(getActivity(), ContactListActivity.class);
            intent.putExtra("key_contact_list_type", 3);
            startActivity(intent);
            break;
        case R.id.setting:
            intent = new Intent(getActivity(), SettingsActivity.class);
            startActivity(intent);
            break;
        }
    }

    @Override
    public void onUnreadChanged(int type, int unreadCount) {
        // Zero or negative hides the badge. INVISIBLE keeps its space, so the row does not shift.
        if (unreadCount <= 0) {
            unreadTv.setVisibility(View.INVISIBLE);
        } else {
            unreadTv.setVisibility(View.VISIBLE);
            unreadTv.setText(String.valueOf(unreadCount));
        }
    }

}
