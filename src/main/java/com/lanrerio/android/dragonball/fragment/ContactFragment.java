/*
 * Builds the contact tab for USER accounts. It inflates a title and a header row, then embeds a
 * friend-type ContactListFragment that shows the header above its list. The header's group and
 * team entries open their list activities through this fragment's click handler.
 */
package com.lanrerio.android.dragonball.fragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrerio.android.dragonball.AuthorityFragment;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.GroupListActivity;
import com.lanrerio.android.dragonball.activity.TeamListActivity;
import com.lanrerio.android.dragonball.bean.net.ContactListRequest;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.user.UserType;

public class ContactFragment extends AuthorityFragment implements
        View.OnClickListener {

    public ContactFragment(OnAuthorityVerifyListener listener) {
        super(listener);
    }

    @Override
    protected UserType[] getAuthorityType() {
        // Only the USER type is returned, so the authority check in the base class is given just
        // that one type.
        return new UserType[]{UserType.USER};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tab_contact, container,
                false);
        // The header is inflated without a parent because the child list fragment adds it to its
        // ListView as a header row.
        View headerView = inflater.inflate(R.layout.layout_contact_header, null);
        TitleView title = (TitleView)v.findViewById(R.id.title);
        title.setTitle(R.string.contact);

        ContactListFragment friendFragment =
                new ContactListFragment(ContactListRequest.ContactType.FRIEND);
        // The header has to be set before the transaction runs, because the child reads it only in
        // its own onCreateView.
        friendFragment.setHeaderView(headerView);
        FragmentManager fragmentMgr = getFragmentManager();
        FragmentTransaction transaction = fragmentMgr.beginTransaction();
        transaction.add(R.id.contact_fragment_container, friendFragment);
        // commitAllowingStateLoss lets the add go through even if state was already saved, at the
        // cost of losing this transaction on restore.
        transaction.commitAllowingStateLoss();

        // These views live in the header, not in v, so they are looked up on headerView.
        headerView.findViewById(R.id.group).setOnClickListener(this);
        headerView.findViewById(R.id.team).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.group:
                startActivity(new Intent(getActivity(), GroupListActivity.class));
                break;

            case R.id.team:
                startActivity(new Intent(getActivity(), TeamListActivity.class));
                break;
        }
    }
}
