/*
 * Shows one contact list, chosen by the KEY_CONTACT_LIST_TYPE extra: it sets the matching title
 * and puts a ContactListFragment of the matching ContactListRequest type into fragment_container.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.net.ContactListRequest;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.ContactListFragment;

public class ContactListActivity extends BaseActivity {
    /**
     * Values of the KEY_CONTACT_LIST_TYPE extra; initView maps FOLLOW, FAN and BLOCK to the
     * FOLLOW, FAN and BLACKER request types.
     */
    public static final int CONTACT_TYPE_FOLLOW = 1;
    public static final int CONTACT_TYPE_FAN = 2;
    public static final int CONTACT_TYPE_BLOCK = 3;

    public static final String KEY_CONTACT_LIST_TYPE = "key_contact_list_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        initView();
    }

    private void initView()
    {
        // A missing extra means follows. A value outside 1 to 3 matches no case, so no title is
        // set and fragment stays null.
        int type = getIntent().getIntExtra(KEY_CONTACT_LIST_TYPE, CONTACT_TYPE_FOLLOW);
        TitleView title = (TitleView)findViewById(R.id.title);
        ContactListFragment fragment = null;
        switch (type)
        {
            case CONTACT_TYPE_FAN:
                title.setTitle(R.string.fan);
                fragment = new ContactListFragment(ContactListRequest.ContactType.FAN);
                break;

            case CONTACT_TYPE_FOLLOW:
                title.setTitle(R.string.follow);
                fragment = new ContactListFragment(ContactListRequest.ContactType.FOLLOW);
                break;

            case CONTACT_TYPE_BLOCK:
                title.setTitle(R.string.black_list);
                fragment = new ContactListFragment(ContactListRequest.ContactType.BLACKER);
                break;
        }

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Replacing drops the list that Android restored with a recreated activity.
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

}
