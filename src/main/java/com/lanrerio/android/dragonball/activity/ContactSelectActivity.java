/*
 * Builds a pickable list of contacts and group chats from intent extras and returns the chosen ids
 * as a String[] "selected_contact" extra with RESULT_OK. With "multi_contact_selecte" set, it
 * lists relation "1" contacts plus group chats. Otherwise it lists members of the "multichat_id"
 * group, or relation "1" contacts when that id is empty. Ids in the incoming "selected_contact"
 * string list are left out. Without a "check_mode" extra, one tap returns that row at once; with
 * one, rows are checked and the title's confirm button returns the checked rows.
 */
package com.lanrerio.android.dragonball.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.SimpleContactListAdapter;
import com.lanrerio.android.dragonball.adapter.SimpleContactListAdapter.SimpleContactSelectorAdapter;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.service.MultiChatManager;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectActivity extends BaseActivity implements TitleView.OnTitleViewClickListener
        , AdapterView.OnItemClickListener{
    /**
     * Values of the "check_mode" extra. The adapter receives true only for MODE_CHECK_SINGLE, so
     * any other value except -1 gets false.
     */
    public static final int MODE_CHECK_SINGLE = 0;
    public static final int MODE_CHECK_MUTLI = 1;

    private SimpleContactListAdapter adapter;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);
        initView();
    }

    private void initView()
    {
        TitleView title = (TitleView)findViewById(R.id.title);
        String titleStr = getIntent().getStringExtra("title");
        title.setTitle(titleStr);

        Intent intent = getIntent();
        // All three item types below go into this one list as SimpleContactSelectorAdapter
        // entries.
        List<SimpleContactSelectorAdapter> datalist = new ArrayList<SimpleContactListAdapter.SimpleContactSelectorAdapter>();

        // Ids to leave out; null excludes nothing, so every loop checks for null before contains.
        // With ["7"], a contact with userid "7" and a group with groupid "7" are both dropped.
        ArrayList<String> ignoreIds = intent.getStringArrayListExtra("selected_contact");
        boolean multi = intent.getBooleanExtra("multi_contact_selecte", false);
        if (multi) {
            List<ContactInfo> array = ContactManager.getInstance()
                    .getContactInfoByRelation("1");
            int size = array.size();
            for (int i = 0; i < size; i++) {
                ContactInfo contact = array.get(i);
                if (ignoreIds == null) {
                    datalist.add(contact);
                } else if (!ignoreIds.contains(contact.userid)) {
                    datalist.add(contact);
                }
            }
            // Group chats are appended after all contacts.
            List<MultiChatInfo> multichatInfoArray = MultiChatManager
                    .getInstance().getMultichatList();
            size = multichatInfoArray.size();
            for (int i = 0; i < size; i++) {
                MultiChatInfo multichat = multichatInfoArray.get(i);
                if (ignoreIds == null) {
                    datalist.add(multichat);
                } else if (!ignoreIds.contains(multichat.groupid)) {
                    datalist.add(multichat);
                }
            }
        }
        else {
            String multichatid = intent.getStringExtra("multichat_id");
            // A missing or empty group id falls back to the relation "1" contacts.
            if (!TextUtils.isEmpty(multichatid)) {
                List<MultichatContact> array = MultiChatManager
                        .getInstance().getMultichatContactByGroupId(multichatid);
                int size = array.size();
                for (int i = 0; i < size; i++) {
                    MultichatContact contact = array.get(i);
                    if (ignoreIds == null) {
                        datalist.add(contact);
                    } else if (!ignoreIds.contains(contact.userid)) {
                        datalist.add(contact);
                    }
                }
            }
            else {
                List<ContactInfo> array =ContactManager.getInstance()
                        .getContactInfoByRelation("1");
                int size = array.size();
                for (int i = 0; i < size; i++) {
                    ContactInfo contact = array.get(i);
                    if (ignoreIds == null) {
                        datalist.add(contact);
                    } else if (!ignoreIds.contains(contact.userid)) {
                        datalist.add(contact);
                    }
                }
            }
        }

        // -1 when the extra is absent selects tap-to-return mode.
        int mode = intent.getIntExtra("check_mode", -1);

        list = (ListView)findViewById(R.id.contact_list);

        if (mode == -1) {
            adapter = new SimpleContactListAdapter(this, datalist);
            list.setOnItemClickListener(this);
        }
        else {
            // In check mode no item click listener is set, so rows come back only through the
            // title's confirm button.
            title.setTextBtn(R.string.confirm);
            title.setOnTitleViewClickListener(this);
            adapter = new SimpleContactListAdapter(this, datalist, mode == MODE_CHECK_SINGLE);
        }

        list.setAdapter(adapter);
    }

    @Override
    public void onTextBtnClick(View view) {
        List<SimpleContactSelectorAdapter> selectedContact = adapter.getSelectedContact();
        int size = selectedContact.size();
        // At least one checked row is needed; with none, a warning toast shows and the screen
        // stays open.
        if (size >= 1) {
            String[] ids = new String[size];
            for (int i = 0; i < size; i++) {
                ids[i] = selectedContact.get(i).getId();
            }

            Intent data = new Intent();
            // Same key the caller used for ids to leave out, now holding a String[] rather than a
            // string list.
            data.putExtra("selected_contact", ids);
            setResult(RESULT_OK, data);
            finish();
        }
        else {
            Toast.makeText(this, R.string.no_select_warning, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onImageBtnClick(View view) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SimpleContactSelectorAdapter info = adapter.getItem(position);
        // A one-element array keeps the result the same shape as in check mode.
        String[] ids = new String[] {info.getId()};

        Intent data = new Intent();
        data.putExtra("selected_contact", ids);
        setResult(RESULT_OK, data);
        finish();
    }
}
