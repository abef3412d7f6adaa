/*
 * IntentService that keeps the local group and team tables, and their member contacts, in step
 * with the server, then refreshes MultiChatManager's in-memory copy. Intents are handled one at a
 * time on the service's worker thread and dispatched by action. Most branches write through
 * MultiChatDao or Contact2Dao, either straight from extras or after a blocking HTTP call, and then
 * call loadMultiChat, a contact loader and notifyDataChanged in that order so listeners read the
 * new data. A server call counts only when it returns HTTP 200 with a DBHttpResponse whose result
 * is "S"; otherwise nothing is written. The full list sync runs only after INTERVAL has passed
 * since the last successful one.
 */
package com.lanrerio.android.dragonball.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GroupDetailResponse;
import com.lanrerio.android.dragonball.bean.net.GroupListRequest;
import com.lanrerio.android.dragonball.bean.net.GroupListResponse;
import com.lanrerio.android.dragonball.bean.net.GroupUserResponse;
import com.lanrerio.android.dragonball.bean.net.MultichatRequest;
import com.lanrerio.android.dragonball.bean.net.MyTeamListRequest;
import com.lanrerio.android.dragonball.bean.net.MyTeamListResponse;
import com.lanrerio.android.dragonball.bean.net.TeamDetailResponse;
import com.lanrerio.android.dragonball.bean.net.TeamRequest;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.database.Contact2Dao;
import com.lanrerio.android.dragonball.database.MultiChatDao;
import com.lanrerio.android.dragonball.database.ThreadDao;
import com.lanrerio.android.dragonball.net.callback.ConnectionResponse;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.ConnectionProxy;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.utils.ChatUtil;
import com.lanrerio.android.dragonball.utils.LogUtil;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 球友后台服务
 * 负责Multichat 群、讨论组加入、退出、更新操作 ；多人联系人添加，删除，更新操作
 */
public class GolfService extends IntentService {
    public static final String TAG = "GolfService";
    public static final String ACTION_INIT_MULTICHAT = "init_multichat";
    public static final String ACTION_JOIN_MULTICHAT = "join_multichat";
    public static final String ACTION_QUIT_MULTICHAT = "quit_multichat";
    public static final String ACTION_UPDATE_MULTICHAT_AND_CONTACT = "update_multichat_and_contact";
    public static final String ACTION_INIT_MULTICHAT_CONTACT = "init_multichat_contact";
    public static final String ACTION_ADD_MULTICHAT_CONTACT = "add_multichat_contact";
    public static final String ACTION_ADD_MULTICHAT_CONTACTS = "add_multichat_chontacts";
    public static final String ACTION_DELETE_MULTICHAT_CONTACT = "delete_multichat_contact";
    public static final String ACTION_UPDATE_MULTICHAT = "update_multichat";
    public static final String ACTION_LOAD_MULTICHAT_CONTACT = "load_multichat_contact";
    /**
     * In milliseconds: 1000 * 24 * 60 * 60 = 86,400,000, one day, compared with the time elapsed
     * since KEY_LAST_SYNC_TIME.
     */
    public static final int INTERVAL = 1000 * 24 * 60 * 60;//1 day,群列表重新拉取间隔
    /**
     * Holds the time of the last synchronizeMultichat run that reached the database writes; it is
     * written only after both list requests succeed.
     */
    private static final String KEY_LAST_SYNC_TIME = "last_synchronize_multichat_time";

    /**
     * No-argument constructor used when the system creates the service; the string becomes the
     * worker thread's name.
     */
    public GolfService() {
        super("com.lanrerio.android.dragonball");
    }

    public GolfService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        LogUtil.d(TAG, action);
        if (ACTION_INIT_MULTICHAT.equals(action)) {
            SharedPreferences sp = SharedPreferencesManager.getInstance().getSharedPreferences();
            // With no stored time the default 0 makes the difference the full current time, far
            // above INTERVAL, so the first run always syncs.
            if (System.currentTimeMillis() - sp.getLong(KEY_LAST_SYNC_TIME, 0) > INTERVAL) {
                synchronizeMultichat();
            }
            // Local data is loaded whether the sync was skipped, failed or succeeded, so stored
            // groups still appear when the server cannot be reached.
            MultiChatManager.getInstance().loadMultiChat();
            MultiChatManager.getInstance().loadRoomMultichatContact();
            MultiChatManager.getInstance().notifyDataChanged();
        } else if (ACTION_UPDATE_MULTICHAT_AND_CONTACT.equals(action)) {
            String multichatId = intent.getStringExtra("multichat_id");
            if (!TextUtils.isEmpty(multichatId)) {
                // The id decides which detail endpoint and response type are used: team detail for
                // teams, group detail for everything else.
                if (ChatUtil.isTeam(multichatId)) {
                    updateTeamAndContact(multichatId);
                } else {
                    updateGroupAndContact(multichatId);
                }
                MultiChatManager.getInstance().loadMultiChat();
                MultiChatManager.getInstance().loadMultichatContact(multichatId);
                MultiChatManager.getInstance().notifyDataChanged();
            }
        } else if (ACTION_JOIN_MULTICHAT.equals(action)) {
            // When the caller passes a full MultiChatInfo it is stored as given and only members
            // are fetched. When only an id is passed, the details and members come from the
            // server.
            MultiChatInfo multiChatInfo = (MultiChatInfo) intent.getSerializableExtra("multichat_info");
            if (multiChatInfo == null) {
                String multichatId = intent.getStringExtra("multichat_id");
                if (!TextUtils.isEmpty(multichatId)) {
                    if (ChatUtil.isTeam(multichatId)) {
                        joinTeam(multichatId);
                    } else {
                        joinGroup(multichatId);
                    }
                    MultiChatManager.getInstance().loadMultiChat();
                    MultiChatManager.getInstance().loadMultichatContact(multichatId);
                    MultiChatManager.getInstance().notifyDataChanged();
                }
            } else {
                MultiChatDao.getInstance().insertMultiChat(multiChatInfo);
                MultiChatManager.getInstance().loadMultiChat();
                MultiChatManager.getInstance().notifyDataChanged();
                // Members are fetched and stored after listeners have already been told about the
                // new multichat.
                initMultiChatContact(multiChatInfo.groupid);
            }
        } else if (ACTION_QUIT_MULTICHAT.equals(action)) {
            // The multichat row is deleted first, then its message thread, then the list is
            // reloaded and listeners notified.
            String multichatId = intent.getStringExtra("multichat_id");
            if (!TextUtils.isEmpty(multichatId)) {
                //删除群/班级/组
                MultiChatDao.getInstance().deleteMultiChat(multichatId);
                //删除群消息thread
                long threadId = ThreadDao.getInstance().getOrCreateThread(multichatId);
                ThreadDao.getInstance().deleteThreadByThreadId(threadId);
                MultiChatManager.getInstance().loadMultiChat();
                MultiChatManager.getInstance().notifyDataChanged();
            }
        } else if (ACTION_INIT_MULTICHAT_CONTACT.equals(action)) {
            MultiChatInfo multiChatInfo = (MultiChatInfo) intent.getSerializableExtra("multichat_info");
            if (multiChatInfo != null) {
                initMultiChatContact(multiChatInfo.groupid);
                MultiChatManager.getInstance().loadMultichatContact(multiChatInfo.groupid);
            }
        } else if (ACTION_ADD_MULTICHAT_CONTACT.equals(action)) {
            MultichatContact contact = (MultichatContact) intent.getSerializableExtra("multichat_contact");
            String multichatId = intent.getStringExtra("multichat_id");
            // Both the contact and the id are required; a missing one makes the intent a no-op.
            if (contact != null && !TextUtils.isEmpty(multichatId)) {
                List<MultichatContact> list = new ArrayList<>();
                list.add(contact);
                // The DAO takes a list, so the single contact is wrapped in one.
                Contact2Dao.getInstance().updateOrInsertContact(list, multichatId);
                MultiChatManager.getInstance().loadMultiChat();
                MultiChatManager.getInstance().loadMultichatContact(multichatId);
                MultiChatManager.getInstance().notifyDataChanged();
            }
        } else if (ACTION_ADD_MULTICHAT_CONTACTS.equals(action)) {
            // Here the extra holds contact ids, each resolved through ContactManager. Ids with no
            // ContactInfo are skipped, so addContact may receive fewer entries than ids given, or
            // an empty list.
            String[] multichatContacts = intent.getStringArrayExtra("multichat_contact");
            String multichatId = intent.getStringExtra("multichat_id");
            if (multichatContacts != null && !TextUtils.isEmpty(multichatId)) {
                List<MultichatContact> list = new ArrayList<>();
                for (int i = 0; i < multichatContacts.length; i++) {
                    ContactInfo contactInfo = ContactManager.getInstance().getContactInfo(multichatContacts[i]);
                    if (contactInfo != null) {
                        list.add(MultichatContact.fromContactInfo(contactInfo));
                    }
                }
                MultiChatDao.getInstance().addContact(multichatId, list);
                MultiChatManager.getInstance().loadMultiChat();
                MultiChatManager.getInstance().loadMultichatContact(multichatId);
                MultiChatManager.getInstance().notifyDataChanged();

            }
        } else if (ACTION_DELETE_MULTICHAT_CONTACT.equals(action)) {
            MultichatContact contact = (MultichatContact) intent.getSerializableExtra("multichat_contact");
            String multichatId = intent.getStringExtra("multichat_id");
            if (contact != null && !TextUtils.isEmpty(multichatId)) {
                // Removes the one contact locally only, then reloads both the multichat list and
                // that multichat's members.
                MultiChatDao.getInstance().deleteContact(multichatId, contact);
                MultiChatManager.getInstance().loadMultiChat();
                MultiChatManager.getInstance().loadMultichatContact(multichatId);
                MultiChatManager.getInstance().notifyDataChanged();
            }
        } else if (ACTION_UPDATE_MULTICHAT.equals(action)) {
            MultiChatInfo multiChatInfo = (MultiChatInfo) intent.getSerializableExtra("multichat_info");
            if (multiChatInfo != null) {
                // Overwrites the stored row with the caller's MultiChatInfo without contacting the
                // server.
                MultiChatDao.getInstance().updateMultiChat(multiChatInfo);
                MultiChatManager.getInstance().loadMultiChat();
                MultiChatManager.getInstance().notifyDataChanged();
            }
        } else if (ACTION_LOAD_MULTICHAT_CONTACT.equals(action)) {
            String multiChatId = intent.getStringExtra("multichat_id");
            if (!TextUtils.isEmpty(multiChatId)) {
                // Fetches the member list from the server before reloading, so the loaded contacts
                // reflect the server's reply when the call succeeds.
                initMultiChatContact(multiChatId);
                MultiChatManager.getInstance().loadMultichatContact(multiChatId);
                MultiChatManager.getInstance().notifyDataChanged();
            }
        }

    }

    /**
     * Fetches team details and members with a blocking call, then inserts the team row and writes
     * the members. updateOrInsertContact runs before clearDirtyContact, and both get the server's
     * member list for teamId.
     */
    private void joinTeam(String teamId) {
        AbsConnectionAdapter<TeamDetailResponse> connectionAdapter =
                new JsonConnectionAdapter<>(new TeamRequest(teamId), TeamDetailResponse.class);
        ConnectionResponse httpResponse = ConnectionProxy.httpRequest(0, null,
                "http://203.0.113.10/golf/interface/teamdetailInterface", connectionAdapter, false);
        // The response code is checked first. instanceof both guards the cast and is false for a
        // null received object, so a failed parse writes nothing.
        if (httpResponse.getResponseCode() == 200 && httpResponse.getRecevicedObject() instanceof DBHttpResponse) {
            DBHttpResponse response = (DBHttpResponse) httpResponse.getRecevicedObject();
            if ("S".equals(response.result)) {
                // The cast relies on the adapter having been built to parse into
                // TeamDetailResponse.
                TeamDetailResponse r = (TeamDetailResponse) response;
                MultiChatDao.getInstance().insertMultiChat(r.getMultiChatInfo());
                Contact2Dao.getInstance().updateOrInsertContact(r.getMultichatContacts(), teamId);
                Contact2Dao.getInstance().clearDirtyContact(r.getMultichatContacts(), teamId);
            }
        }
    }

    /**
     * Same flow as joinTeam, but with the group detail endpoint, MultichatRequest and
     * GroupDetailResponse.
     */
    private void joinGroup(String groupId) {
        AbsConnectionAdapter<GroupDetailResponse> connectionAdapter =
                new JsonConnectionAdapter<>(new MultichatRequest(groupId), GroupDetailResponse.class);
        ConnectionResponse httpResponse = ConnectionProxy.httpRequest(0, null,
                "http://203.0.113.10/golf/interface/groupdetailInterface", connectionAdapter, false);
        if (httpResponse.getResponseCode() == 200 && httpResponse.getRecevicedObject() instanceof DBHttpResponse) {
            DBHttpResponse response = (DBHttpResponse) httpResponse.getRecevicedObject();
            if ("S".equals(response.result)) {
                GroupDetailResponse r = (GroupDetailResponse) response;
                MultiChatDao.getInstance().insertMultiChat(r.getMultiChatInfo());
                Contact2Dao.getInstance().updateOrInsertContact(r.getMultichatContacts(), groupId);
                Contact2Dao.getInstance().clearDirtyContact(r.getMultichatContacts(), groupId);
            }
        }
    }

    /**
     * Differs from joinGroup only in calling updateMultiChat instead of insertMultiChat, for a
     * group already stored locally.
     */
    private void updateGroupAndContact(String groupId) {
        AbsConnectionAdapter<GroupDetailResponse> connectionAdapter =
                new JsonConnectionAdapter<>(new MultichatRequest(groupId), GroupDetailResponse.class);
        ConnectionResponse httpResponse = ConnectionProxy.httpRequest(0, null,
                "http://203.0.113.10/golf/interface/groupdetailInterface", connectionAdapter, false);
        if (httpResponse.getResponseCode() == 200 && httpResponse.getRecevicedObject() instanceof DBHttpResponse) {
            DBHttpResponse response = (DBHttpResponse) httpResponse.getRecevicedObject();
            if ("S".equals(response.result)) {
                GroupDetailResponse r = (GroupDetailResponse) response;
                MultiChatDao.getInstance().updateMultiChat(r.getMultiChatInfo());
                Contact2Dao.getInstance().updateOrInsertContact(r.getMultichatContacts(), groupId);
                Contact2Dao.getInstance().clearDirtyContact(r.getMultichatContacts(), groupId);
            }
        }

    }

    /**
     * Differs from joinTeam only in calling updateMultiChat instead of insertMultiChat, for a team
     * already stored locally.
     */
    private void updateTeamAndContact(String teamId) {
        AbsConnectionAdapter<TeamDetailResponse> connectionAdapter =
                new JsonConnectionAdapter<>(new TeamRequest(teamId), TeamDetailResponse.class);
        ConnectionResponse httpResponse = ConnectionProxy.httpRequest(0, null,
                "http://203.0.113.10/golf/interface/teamdetailInterface", connectionAdapter, false);
        if (httpResponse.getResponseCode() == 200 && httpResponse.getRecevicedObject() instanceof DBHttpResponse) {
            DBHttpResponse response = (DBHttpResponse) httpResponse.getRecevicedObject();
            if ("S".equals(response.result)) {
                TeamDetailResponse r = (TeamDetailResponse) response;
                MultiChatDao.getInstance().updateMultiChat(r.getMultiChatInfo());
                Contact2Dao.getInstance().updateOrInsertContact(r.getMultichatContacts(), teamId);
                Contact2Dao.getInstance().clearDirtyContact(r.getMultichatContacts(), teamId);
            }
        }
    }

    /**
     * Builds one server-side map of groups and teams keyed by groupid from two requests in
     * sequence. It then diffs that map against every local multichat row and writes the inserts,
     * deletes and updates in bulk. The sync time is saved only when both requests succeed.
     */
    private void synchronizeMultichat() {
        AbsConnectionAdapter<GroupListResponse> groupListAdapter =
                new JsonConnectionAdapter<>(new GroupListRequest("A"), GroupListResponse.class);
        ConnectionResponse httpResponse = ConnectionProxy.httpRequest(0, null,
                "http://203.0.113.10/golf/interface/mygrouplistInterface", groupListAdapter, false);
        if (httpResponse.getResponseCode() == 200 && httpResponse.getRecevicedObject() instanceof DBHttpResponse) {
            DBHttpResponse response = (DBHttpResponse) httpResponse.getRecevicedObject();
            if ("S".equals(response.result)) {
                GroupListResponse list = (GroupListResponse) response;
                // Keyed by groupid, so a later put with the same id replaces the earlier entry; a
                // team converted by transTo that shares an id with a group wins.
                HashMap<String, MultiChatInfo> hashMap = new HashMap<>();
                int size = list.rows.size();
                for (int i = 0; i < size; i++) {
                    MultiChatInfo info = list.rows.get(i);
                    hashMap.put(info.groupid, info);
                }
                //请求讨论组列表
                AbsConnectionAdapter<MyTeamListResponse> teamListAdapter = new JsonConnectionAdapter<>(new MyTeamListRequest(), MyTeamListResponse.class);
                // The team list is requested only after the group list succeeded, and it reuses
                // httpResponse.
                httpResponse = ConnectionProxy.httpRequest(0, null, "http://203.0.113.10/golf/interface/myteamlistInterface", teamListAdapter, false);
                if (httpResponse.getResponseCode() == 200 && httpResponse.getRecevicedObject() instanceof DBHttpResponse) {
                    DBHttpResponse response1 = (DBHttpResponse) httpResponse.getRecevicedObject();
                    if ("S".equals(response1.result)) {
                        MyTeamListResponse teamList = (MyTeamListResponse) response1;
                        size = teamList.rows.size();
                        for (int i = 0; i < size; i++) {
                            MultiChatInfo multiChatInfo = teamList.rows.get(i).transTo();
                            hashMap.put(multiChatInfo.groupid, multiChatInfo);
                        }
                    } else {
                        // Returning here leaves the database and KEY_LAST_SYNC_TIME unchanged, so
                        // the next init retries the whole sync.
                        return;
                    }
                } else {
                    // Same as above for a transport failure or a non-200 code on the team request.
                    return;
                }
                // 将结果与本地数据库中群组信息比对
                MultiChatDao multiChatDao = MultiChatDao.getInstance();
                List<MultiChatInfo> bulkInsertList = new ArrayList<>();
                List<MultiChatInfo> bulkDeleteList = new ArrayList<>();
                List<MultiChatInfo> bulkUpdateList = new ArrayList<>();
                Cursor cursor = null;
                try {
                    // Every local row starts out as a delete candidate; rows the server still
                    // lists are taken out below.
                    cursor = multiChatDao.queryMultiChat();
                    MultiChatInfo newMultiChatInfo;
                    while (cursor.moveToNext()) {
                        newMultiChatInfo = MultiChatInfo.fromCursor(cursor);
                        bulkDeleteList.add(newMultiChatInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // The loop walks backwards so that remove(i) only shifts entries already visited.
                // Example: local [A,B,C], server {B, C', D}. At i=2, C differs from C', so C' is
                // queued for update and removed. At i=1, B matches and is removed. A stays, so
                // delete [A], update [C'], and the map is left holding {D} to insert.
                size = bulkDeleteList.size();
                // 寻找需要更新的群/班级/组
                for (int i = size - 1; i > -1; i--) {
                    MultiChatInfo newMultiChatInfo = bulkDeleteList.get(i);
                    MultiChatInfo multiChatInfo = hashMap.get(newMultiChatInfo.groupid);
                    if (multiChatInfo != null) {
                        //两者不相等，需要更新
                        if (!newMultiChatInfo.isSame(multiChatInfo)) {
                            // The server's copy is queued, so the update writes the server's
                            // values over the local ones.
                            bulkUpdateList.add(multiChatInfo);
                        }
                        bulkDeleteList.remove(i);
                        // Removing matched ids leaves only ids the database does not yet have.
                        hashMap.remove(newMultiChatInfo.groupid);
                    }
                }
                // 剩余的hashMap中的是需要插入的群组
                for (MultiChatInfo info : hashMap.values()) {
                    bulkInsertList.add(info);
                }
                // Inserts, deletes and updates run as three separate bulk calls in this order.
                multiChatDao.bulkInsertMultiChat(bulkInsertList);
                multiChatDao.bulkDeleteMultiChat(bulkDeleteList);
                multiChatDao.bulkUpdateMultiChat(bulkUpdateList);
                // apply() writes the timestamp asynchronously; a failure inside the bulk calls
                // that does not throw still records the sync as done.
                SharedPreferencesManager.getInstance().getSharedPreferences().edit()
                        .putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis()).apply();
            }
        }
    }

    /**
     * Fetches a multichat's member list from the group user endpoint for any id, group or team. It
     * only upserts contacts: it does not call clearDirtyContact and does not touch the multichat
     * row.
     */
    private void initMultiChatContact(String multichatId) {
        AbsConnectionAdapter<GroupUserResponse> connectionAdapter =
                new JsonConnectionAdapter<>(new MultichatRequest(multichatId), GroupUserResponse.class);
        ConnectionResponse httpResponse = ConnectionProxy.httpRequest(0, null,
                "http://203.0.113.10/golf/interface/groupuserInterface", connectionAdapter, false);
        if (httpResponse.getResponseCode() == 200 && httpResponse.getRecevicedObject() instanceof DBHttpResponse) {
            DBHttpResponse response = (DBHttpResponse) httpResponse.getRecevicedObject();
            if ("S".equals(response.result)) {
                GroupUserResponse groupUserResponse = (GroupUserResponse) response;
                Contact2Dao.getInstance().updateOrInsertContact(groupUserResponse.rows, multichatId);
            }
        }
    }

}
