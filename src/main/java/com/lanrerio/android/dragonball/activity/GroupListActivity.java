/*
 * Shows the user's groups and rooms from MultiChatManager in a list, and reloads it whenever a
 * local "multichat_changed" broadcast arrives. Tapping a row opens ChatActivity, and tapping its
 * avatar opens the room or group info screen. The title's image button opens a two-item menu: the
 * first item opens CreateGroupActivity, and the second picks contacts through
 * ContactSelectActivity. Those contacts come back through onActivityResult into createRoom, which
 * either opens a one-to-one chat or asks the server for a new room. progressDialog is shared
 * between createRoom, which shows it, and the network callbacks, which close it; on success the
 * new room is joined through GolfService and its chat opens.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.GroupListAdapter;
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.NewRoomRequest;
import com.lanrerio.android.dragonball.bean.net.NewRoomResponse;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.MenuDialogFragment;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.service.GolfService;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;

import java.util.ArrayList;

/**
 * 群组界面
 *
 */
public class GroupListActivity extends BaseActivity implements OnAvatarClickListener, AdapterView.OnItemClickListener, TitleView.OnTitleViewClickListener, MenuDialogFragment.OnSingleChoiceClickListener, ConnectionListener {
    /**
     * 创建群
     */
    public static final int REQUEST_CODE_CREATE_ROOM = 1;

    private ListView list;
    /**
     * Built in initView from the current group-and-room list; the receiver and the click handlers
     * all read it, so initView must run before the receiver can fire.
     */
    private GroupListAdapter adapter;
    /**
     * Set only while a room-creation request is pending; each network callback cancels it and sets
     * it back to null, so a later callback does not cancel it again.
     */
    private ProgressDialog progressDialog;

    /**
     * Runs on each local "multichat_changed" broadcast and replaces the adapter's whole data set
     * with a fresh list from MultiChatManager rather than patching single rows.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.setData(MultiChatManager.getInstance().getGroupAndRoomList());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list);
        // initView comes before registration because the receiver uses adapter, which initView
        // creates.
        initView();

        // 注册群变化的广播
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(DragonBallApplication.getInstance());
        IntentFilter filter = new IntentFilter();
        filter.addAction("multichat_changed");
        lbm.registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate, so the broadcast manager, reached
        // through the application context, stops delivering to this destroyed screen.
        LocalBroadcastManager.getInstance(DragonBallApplication.getInstance()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void initView() {
        TitleView title = (TitleView) findViewById(R.id.title);
        title.setTitle(R.string.group);
        title.setImageBtn(R.drawable.icon_contact_add);
        title.setOnTitleViewClickListener(this);

        list = (ListView) findViewById(R.id.group_list);
        adapter = new GroupListAdapter(true, this, MultiChatManager.getInstance().getGroupAndRoomList());
        adapter.setOnAvatarClickListener(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item at the tapped position is passed whole to ChatActivity under
        // "multichat_info".
        MultiChatInfo info = adapter.getItem(position);
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("multichat_info", info);
        startActivity(intent);
    }

    @Override
    public void onAavatarClick(int position) {
        MultiChatInfo info = adapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra("multichat_info", info);
        // gtype picks the info screen: 1 opens RoomInfoActivity and 2 opens GroupInfoActivity;
        // onSuccess marks newly created rooms with gtype 1, so those open the room screen.
        switch (info.gtype) {
            case 1 :
                intent.setClass(this, RoomInfoActivity.class);
                break;
            case 2 :
                intent.setClass(this, GroupInfoActivity.class);
                break;
        }
        startActivity(intent);
    }

    @Override
    public void onTextBtnClick(View view) {

    }

    @Override
    public void onImageBtnClick(View view) {
        // The menu order matters: onSingleChoiceClick maps position 0 to creating a group and
        // position 1 to creating a room, matching the group and room labels added here.
        ArrayList<String> menuItem = new ArrayList<>();
        menuItem.add(getString(R.string.group));
        menuItem.add(getString(R.string.room));
        MenuDialogFragment mdf = new MenuDialogFragment(0);
        mdf.setOnSingleChoiceClickListener(this);
        mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // The dialog reads its title and items from this arguments bundle under "title" and
        // "menu_item".
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.add));
        bundle.putStringArrayList("menu_item", menuItem);
        mdf.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        mdf.show(ft, "");
    }

    @Override
    public void onSingleChoiceClick(int id, Object obj, int position) {
        switch (position) {
            case 0 :
                Intent intent = new Intent(this, CreateGroupActivity.class);
                startActivity(intent);
                break;
            case 1 :
                intent = new Intent(this, ContactSelectActivity.class);
                // The contact picker is configured by check_mode 1 and the new-room title; its
                // result comes back to onActivityResult under REQUEST_CODE_CREATE_ROOM.
                intent.putExtra("check_mode", 1);
                intent.putExtra("title", getString(R.string.new_room));
                startActivityForResult(intent, REQUEST_CODE_CREATE_ROOM);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick is handled, and data is read only then; the chosen contact ids
        // arrive as a string array under "selected_contact".
        if (resultCode == Activity.RESULT_OK) {
            String[] oppositeIds = data.getStringArrayExtra("selected_contact");
            switch (requestCode) {
                case REQUEST_CODE_CREATE_ROOM :
                    createRoom(oppositeIds);
                    break;
            }
        }
    }

    private void createRoom(String[] oppositeIds) {
        // More than one selected contact needs a server-side room; with exactly one, the chat
        // opens directly and no request is sent.
        boolean needCreateRoom = oppositeIds.length > 1;
        if (needCreateRoom) {
            // The dialog cannot be dismissed by the user, so it stays up until onSuccess, onError
            // or onException cancels it.
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.show();

            AbsConnectionAdapter<NewRoomResponse> adapter = new JsonConnectionAdapter<NewRoomResponse>(new NewRoomRequest(oppositeIds), NewRoomResponse.class);
            // Request code 1 and the id array travel with the task and come back as requestCode
            // and requestObject in the callbacks, where onSuccess uses the array length for the
            // member count.
            new NetAsyncTask(1, oppositeIds, "http://203.0.113.10/golf/interface/newgroupInterface", adapter, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            // When ContactManager has no entry for the id, the raw id is passed under "uid";
            // otherwise the full contact info is passed under "contact_info".
            ContactInfo info = ContactManager.getInstance().getContactInfo(oppositeIds[0]);
            Intent intent = new Intent(this, ChatActivity.class);
            if (info == null) {
                intent.putExtra("uid", oppositeIds[0]);
            }
            else {
                intent.putExtra("contact_info", info);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
        // The dialog is closed first, whatever the request code, so the screen is usable again
        // before any new screen opens.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        switch (requestCode) {
            case 1 :
                NewRoomResponse response = (NewRoomResponse) responseObj;
                MultiChatInfo info = new MultiChatInfo();
                info.groupid = response.groupid;
                info.gname = response.groupname;
                // With three selected contacts, requestObject is a three-element array and gnum
                // becomes 4.
                info.gnum = ((String[]) requestObject).length + 1; // 还有自己
                info.userid = UserManager.getInstance().getUserId();
                info.gtype = 1;

                // GolfService is asked to join the new room before the chat opens; both get the
                // same MultiChatInfo under "multichat_info".
                Intent intent = new Intent(this, GolfService.class);
                intent.setAction("join_multichat");
                intent.putExtra("multichat_info", info);
                startService(intent);

                Intent intent3 = new Intent(this, ChatActivity.class);
                intent3.putExtra("multichat_info", info);
                startActivity(intent3);
                break;
        }
    }

    @Override
    public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
        // A failed request only closes the dialog: no message is shown and no chat opens.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    public void onException(int requestCode, Object requestObject, int responseCode) {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }
}
