/*
 * Shows contacts of one relation type as a list sorted by the first letter of their name's pinyin,
 * with a side bar that jumps to a letter. The list is always built from ContactManager's cache on
 * a worker thread, then handed to the UI through a Handler. A network request started in
 * onActivityCreated passes fresh rows to ContactService. The "action_contact_cache_changed" local
 * broadcast triggers a rebuild from the cache. The receiver is registered in onCreateView and
 * unregistered in onDestroyView, so reloads happen only while the view exists.
 */
package com.lanrerio.android.dragonball.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseFragment;
import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.ChatActivity;
import com.lanrerio.android.dragonball.activity.ProfileActivity;
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.adapter.SmallContactListAdapter;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.net.ContactListRequest;
import com.lanrerio.android.dragonball.bean.net.ContactListResponse;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.contact.ContactService;
import com.lanrerio.android.dragonball.customview.indexlist.CharacterParser;
import com.lanrerio.android.dragonball.customview.indexlist.PinyinComparator;
import com.lanrerio.android.dragonball.customview.indexlist.SideBar;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;

import java.util.Collections;
import java.util.List;

public class ContactListFragment extends BaseFragment implements
        ConnectionListener,
        AdapterView.OnItemClickListener,
        OnAvatarClickListener{

    private SideBar sideBar;
    private ListView list;
    private SmallContactListAdapter adapter;
    /**
     * Stored in the saved state, because a fragment recreated by the system goes through the
     * no-argument constructor and would otherwise lose it.
     */
    private ContactListRequest.ContactType contactType;
    private View headerView;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getContactList();
        }
    };
    /**
     * Bound to the thread that creates the fragment, so setData runs there and not on the worker
     * thread that built the list; msg.obj is that sorted list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            List<ContactInfo> clist = (List<ContactInfo>)msg.obj;
            adapter.setData(clist);
        }
    };

    /**
     * Used on recreation; contactType is then restored in onCreate from the "contact_type" entry.
     */
    public ContactListFragment() {
    }

    public ContactListFragment(ContactListRequest.ContactType contactType) {
        super();
        this.contactType = contactType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            contactType = (ContactListRequest.ContactType) savedInstanceState.getSerializable("contact_type");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("contact_type", contactType);
    }

    /**
     * Takes effect only if called before onCreateView, since initView is the one place the header
     * is added.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tab_contact_list, container,
                false);
        initView(v);
        // Registered here and removed in onDestroyView, so each view lifetime has exactly one
        // registration.
        LocalBroadcastManager mgr =
                LocalBroadcastManager.getInstance(DragonBallApplication.getInstance());
        IntentFilter filter = new IntentFilter("action_contact_cache_changed");
        mgr.registerReceiver(receiver, filter);
        return v;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(DragonBallApplication.getInstance())
                .unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The response is not shown directly; onSuccess passes it to ContactService, and the list
        // reloads from the cache.
        AbsConnectionAdapter<ContactListResponse> adapter = new
                JsonConnectionAdapter<ContactListResponse>
                (new ContactListRequest(contactType), ContactListResponse.class);
        String url = "http://203.0.113.10/golf/interface/getContactsInterface";
        NetAsyncTask task = new NetAsyncTask(url, adapter, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initView(View v) {
        sideBar = (SideBar)v.findViewById(R.id.sidrbar);
        // The adapter gives the position of the first contact whose section matches the touched
        // letter, or -1 if none. The header count is then added so a header row does not shift the
        // jump.
        sideBar.setOnTouchingLetterChangedListener
                (new SideBar.OnTouchingLetterChangedListener() {
                    @Override
                    public void onTouchingLetterChanged(String s) {
                        //该字母首次出现的位置
                        int position = adapter.getPositionForSection(s.charAt(0));
                        if(position != -1){
                            list.setSelection(position + list.getHeaderViewsCount());
                        }
                    }
                });
        list = (ListView)v.findViewById(R.id.contact_list);
        // The header is added before setAdapter, which older ListView versions require.
        if (headerView != null) {
            list.addHeaderView(headerView);
        }
        // Starts with no data; the first content arrives through the handler after getContactList
        // finishes.
        adapter = new SmallContactListAdapter(v.getContext(), null);
        adapter.setOnAvatarClickListener(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Fills the list from the local cache at once, before the network request started in
        // onActivityCreated returns.
        getContactList();
    }

    @Override
    public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
        ContactListResponse response = (ContactListResponse)responseObj;
        ContactService.updateContactInfoList(response.rows);
    }

    @Override
    public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
        // Shows the server's message from the error response as a short toast.
        Toast.makeText(getActivity(), response.msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onException(int requestCode, Object requestObject, int responseCode) {
        Toast.makeText(getActivity(), "onException:" + responseCode,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // ListView positions count the header row, e.g. with a header the first contact is clicked
        // at position 1 and read as item 0.
        if (headerView != null) {
            position--;
        }
        ContactInfo contactInfo = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("contact_info", contactInfo);
        startActivity(intent);
    }

    @Override
    public void onAavatarClick(int position) {
        // The position is used as given, with no header offset, unlike onItemClick.
        ContactInfo info = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("contact_info", info);
        startActivity(intent);
    }

    /**
     * Each call starts a new thread, so overlapping calls each post a full list, and the last one
     * posted wins.
     */
    private void getContactList() {
        new Thread("getContactList") {
            @Override
            public void run() {
                CharacterParser characterParser = CharacterParser.getInstance();
                List<ContactInfo> clist =
                    ContactManager.getInstance().getContactInfoByRelation(contactType);
                for (int i = 0, size = clist.size(); i < size; i++) {
                    ContactInfo info = clist.get(i);
                    String name = info.nickname;
                    // The nickname is preferred and the alias name is used when it is empty.
                    if (TextUtils.isEmpty(name)) {
                        name = info.aliasname;
                    }
                    String pinYin = characterParser.getSelling(name);
                    if (TextUtils.isEmpty(pinYin)) {
                        info.sortLetters = "#";
                    } else {
                        // Only the first pinyin character is kept, e.g. "zhang" gives "Z", while a
                        // digit or symbol as first character falls back to "#" in the else branch.
                        String sortString = pinYin.substring(0, 1).toUpperCase();
                        if (sortString.matches("[A-Z]")) {
                            info.sortLetters = sortString.toUpperCase();
                            continue;
                        } else {
                            info.sortLetters = "#";
                        }
                    }
                }
                // Sorting happens before the message is sent, so the adapter only ever receives an
                // ordered list.
                Collections.sort(clist, new PinyinComparator());
                Message msg = handler.obtainMessage(0, clist);
                msg.sendToTarget();
            }
        }.start();
    }
}
