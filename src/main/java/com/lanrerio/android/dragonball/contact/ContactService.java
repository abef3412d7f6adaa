/*
 * Runs contact work in a background service driven by intent actions, keeping the shared
 * ContactManager cache and the ContactDao table in step. Startup can load the cache from the
 * database, build it from the server's full contact list, or reconcile the existing cache against
 * that list; single contacts can be fetched, inserted or re-tagged with new relation values.
 * Network and database work mostly run on short-lived threads, and each change that finishes sends
 * ACTION_CONTACT_CACHE_CHANGED through LocalBroadcastManager so listeners can re-read the cache.
 */
package com.lanrerio.android.dragonball.contact;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.net.ContactListRequest;
import com.lanrerio.android.dragonball.bean.net.ContactListResponse;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GetProfileRequest;
import com.lanrerio.android.dragonball.bean.net.ProfileResponse;
import com.lanrerio.android.dragonball.database.ContactDao;
import com.lanrerio.android.dragonball.net.callback.ConnectionResponse;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.ConnectionProxy;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ContactService extends Service {

    private static final String TAG = ContactService.class.getSimpleName();

    /**
     * Action strings for start intents; ACTION_CONTACT_CACHE_CHANGED is never handled here but
     * only sent as the local broadcast after a change.
     */
    public static final String ACTION_LOAD_CONTACT_CACHE = "action_load_contact_cache";
    public static final String ACTION_UPDATE_OR_INSERT_CONTACT = "action_update_or_insert_contact";
    public static final String ACTION_CONTACT_CACHE_CHANGED = "action_contact_cache_changed";
    public static final String ACTION_INIT_CONTACT = "action_init_contact_cache";
    public static final String ACTION_UPDATE_CONTACT_RELATION = "action_update_contact_relation";
    public static final String ACTION_UPDATE_CONTACT = "action_update_contact_cahce";
    public static final String ACTION_GET_CONTACT_INFO = "action_get_contact_info";

    /**
     * Same instance the static helpers reach through ContactManager.getInstance().
     */
    private ContactManager manager = ContactManager.getInstance();

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        boolean reStart = true;
        // Intents are ignored while no user is logged in, and a null intent comes from a sticky
        // restart.
        if (intent != null && UserManager.getInstance().isLogIn()) {
            String action = intent.getAction();
            LogUtil.d(TAG, "action:" + action);
            if (ACTION_LOAD_CONTACT_CACHE.equals(action)) {
                loadContactCache();
            } else if (ACTION_UPDATE_OR_INSERT_CONTACT.equals(action)) {
                ContactInfo cacheInfo = (ContactInfo) intent.getSerializableExtra("contact_info");
                updateOrInsertContactInfo(cacheInfo);
                // The broadcast follows the synchronous cache and database write above, so
                // receivers already see the new entry.
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
                Intent resultIntent = new Intent(ACTION_CONTACT_CACHE_CHANGED);
                lbm.sendBroadcast(resultIntent);
            } else if (ACTION_INIT_CONTACT.equals(action)) {
                initContact();
            } else if (ACTION_GET_CONTACT_INFO.equals(action)) {
                String oppositeId = intent.getStringExtra("uid");
                getContactInfo(oppositeId);
            } else if (ACTION_UPDATE_CONTACT_RELATION.equals(action)) {
                String oppositeId = intent.getStringExtra("uid");
                String relation = intent.getStringExtra("relation");
                String ext_relation = intent.getStringExtra("ext_relation");
                // Each of the three extras may be missing; the missing ones come through as null
                // and are skipped in updateContactInfoRelation.
                updateContactInfoRelation(oppositeId, relation, ext_relation);
            } else if (ACTION_UPDATE_CONTACT.equals(action)) {
                updateContactInfo();
            }
            reStart = false;
        }
        // Handled intents return START_REDELIVER_INTENT, and ignored or null ones return
        // START_STICKY.
        if (reStart) {
            return Service.START_STICKY;
        } else {
            return Service.START_REDELIVER_INTENT;
        }
    }

    @Override
    public IBinder onBind(Intent paramIntent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the service empties the shared cache, so queries return nothing until a later
        // load or init.
        ContactManager.getInstance().clearCache();
    }

    /**
     * Copies the list first because ContactManager.updateContactInfoList removes items from the
     * list it gets; the merge and the broadcast then run on a new thread.
     */
    public static void updateContactInfoList(List<ContactInfo> infoList) {
        final List<ContactInfo> copyInfoList = new ArrayList<>(infoList);
        new Thread("updateContactInfoList") {
            @Override
            public void run() {
                ContactManager.getInstance().updateContactInfoList(copyInfoList);
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(DragonBallApplication.getInstance());
                Intent resultIntent = new Intent(ACTION_CONTACT_CACHE_CHANGED);
                lbm.sendBroadcast(resultIntent);
            }
        }.start();
    }

    /**
     * A null id starts no thread; otherwise the profile request runs off the calling thread.
     */
    private void getContactInfo(final String oppositeId) {
        if (oppositeId != null) {
            new Thread("getContactInfo") {
                @Override
                public void run() {
                    GetProfileRequest req = new GetProfileRequest(oppositeId);
                    AbsConnectionAdapter<ProfileResponse> adapter = new JsonConnectionAdapter<ProfileResponse>(req, ProfileResponse.class);
                    ConnectionResponse response = ConnectionProxy.httpRequest(0, null,
                            "http://203.0.113.10/golf/interface/getPersonalProfile", adapter, false);
                    // Only HTTP 200 with a DBHttpResponse whose result is "S" updates anything;
                    // any other outcome leaves cache and database unchanged and sends no
                    // broadcast.
                    if (response.getResponseCode() == 200) {
                        if (response.getRecevicedObject() instanceof DBHttpResponse && "S".equals(((DBHttpResponse) response.getRecevicedObject()).result)) {
                            ProfileResponse responseObj = (ProfileResponse) response.getRecevicedObject();
                            ContactInfo contactInfo = responseObj.toContactInfo();
                            updateOrInsertContactInfo(contactInfo);

                            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ContactService.this);
                            Intent resultIntent = new Intent(ACTION_CONTACT_CACHE_CHANGED);
                            lbm.sendBroadcast(resultIntent);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Writes the cache first and then the database row; a null info is ignored.
     */
    private void updateOrInsertContactInfo(final ContactInfo info) {
        if (info != null) {
            manager.addContactInfo(info);
            ContactDao.getInstance().updateOrInsertContact(info);
        }
    }

    /**
     * Rebuilds the cache from every stored row; rows sharing a userid collapse to the last one
     * read.
     */
    private void loadContactCache() {
        new Thread("loadContactCache") {
            @Override
            public void run() {
                HashMap<String, ContactInfo> contactInfoCache = new HashMap<>();
                Cursor cursor = null;
                try {
                    cursor = ContactDao.getInstance().queryAllContact();
                    while (cursor.moveToNext()) {
                        ContactInfo cacheInfo = ContactInfo.fromCursor(cursor);
                        contactInfoCache.put(cacheInfo.userid, cacheInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                manager.setContactInfoList(contactInfoCache);

                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ContactService.this);
                Intent resultIntent = new Intent(ACTION_CONTACT_CACHE_CHANGED);
                lbm.sendBroadcast(resultIntent);
            }
        }.start();
    }

    /**
     * Replaces the cache and stores the server's full list; when the request fails nothing is
     * written and no broadcast is sent.
     */
    private void initContact() {
        new Thread("initContact") {
            @Override
            public void run() {
                HashMap<String, ContactInfo> contactInfoCache = new HashMap<>();
                List<ContactInfo> temp = getContactInfoList(ContactListRequest.ContactType.ALL);
                if (temp != null) {
                    for (int i = 0; i < temp.size(); i++) {
                        ContactInfo cacheInfo = temp.get(i);
                        contactInfoCache.put(cacheInfo.userid, cacheInfo);
                    }
                    // Inserts the de-duplicated map values, so a repeated userid is stored once.
                    ContactDao.getInstance().bulkInsertContact(contactInfoCache.values());
                    manager.setContactInfoList(contactInfoCache);
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ContactService.this);
                    Intent resultIntent = new Intent(ACTION_CONTACT_CACHE_CHANGED);
                    lbm.sendBroadcast(resultIntent);
                }
            }
        }.start();
    }

    /**
     * Runs on the thread that delivered the intent, writing to the database there and sending no
     * broadcast; an id not in the cache changes nothing. The cached object is edited in place, so
     * readers holding it see the new values.
     */
    private void updateContactInfoRelation(final String uid, final String relation, final String ext_relation) {
        ContactInfo info = manager.getContactInfo(uid);
        if (info != null) {
            if (relation != null) {
                info.relation = relation;
            }
            if (ext_relation != null) {
                info.extrelation = ext_relation;
            }
            updateOrInsertContactInfo(info);
        }
    }

    /**
     * Reconciles cached contacts with a non-empty relation against the server list. Example:
     * cached A and B, server returns B unchanged and new D, so A has relation and extrelation set
     * to "", B is dropped, D is appended, and only A and D are written.
     */
    private void updateContactInfo() {
        new Thread("updateContactInfo") {
            @Override
            public void run() {
                HashMap<String, ContactInfo> contactInfoCache = new HashMap<>();
                List<ContactInfo> temp = getContactInfoList(ContactListRequest.ContactType.ALL);
                if (temp != null) {
                    int i;
                    for (i = 0; i < temp.size(); i++) {
                        ContactInfo cacheInfo = temp.get(i);
                        contactInfoCache.put(cacheInfo.userid, cacheInfo);
                    }
                    List<ContactInfo> src = manager.getAllRelationContactInfoList();
                    int size = src.size();
                    // Walks backwards so remove(i) does not skip entries; differing entries are
                    // swapped for the server copy with set(i).
                    for (i = size - 1; i > -1; i--) {
                        ContactInfo srcInfo = src.get(i);
                        ContactInfo destInfo = contactInfoCache.get(srcInfo.userid);
                        if (destInfo == null) {
                            srcInfo.relation = "";
                            srcInfo.extrelation = "";
                        } else {
                            if (!srcInfo.isSame(destInfo)) {
                                src.set(i, destInfo);
                            } else {
                                src.remove(i);
                                contactInfoCache.remove(srcInfo.userid);
                            }
                        }
                    }
                    // What remains in the map is every server entry not removed as identical, and
                    // all of it is appended for writing.
                    Iterator<ContactInfo> iterator = contactInfoCache.values().iterator();
                    while (iterator.hasNext()) {
                        ContactInfo destInfo = iterator.next();
                        src.add(destInfo);
                    }
                    size = src.size();
                    // Each write updates both the cache and the database row.
                    for (i = 0; i < size; i++) {
                        updateOrInsertContactInfo(src.get(i));
                    }
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ContactService.this);
                    Intent resultIntent = new Intent(ACTION_CONTACT_CACHE_CHANGED);
                    lbm.sendBroadcast(resultIntent);
                }
            }
        }.start();
    }

    /**
     * Performs the request on the calling thread, so it is called only from the worker threads
     * above. Returns the response rows on HTTP 200 with result "S", otherwise null, and callers
     * check for null.
     */
    private List<ContactInfo> getContactInfoList(ContactListRequest.ContactType type) {
        List<ContactInfo> temp = null;
        ContactListRequest req = new ContactListRequest(type);
        AbsConnectionAdapter<ContactListResponse> adapter = new JsonConnectionAdapter<ContactListResponse>(req, ContactListResponse.class);
        ConnectionResponse response = ConnectionProxy.httpRequest(0, null,
                "http://203.0.113.10/golf/interface/getContactsInterface", adapter, false);
        if (response.getResponseCode() == 200) {
            if (response.getRecevicedObject() instanceof DBHttpResponse && "S".equals(((DBHttpResponse) response.getRecevicedObject()).result)) {
                ContactListResponse responseObj = (ContactListResponse) response.getRecevicedObject();
                temp = responseObj.rows;
            }
        }
        return temp;
    }

}
