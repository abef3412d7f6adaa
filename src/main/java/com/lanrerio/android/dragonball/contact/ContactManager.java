/*
 * Keeps an in-memory map of contacts keyed by user id and answers filtered queries over it. One
 * shared instance is reached through getInstance; ContactService fills the map from the database
 * or the server, adds single entries, merges server lists and clears it on shutdown. The map can
 * be swapped as a whole, written and read from several threads, so every query walks a copied
 * snapshot of its values and returns a new list.
 */
package com.lanrerio.android.dragonball.contact;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.net.ContactListRequest;
import com.lanrerio.android.dragonball.database.ContactDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactManager {

    /**
     * Wrapped with Collections.synchronizedMap so single get, put and clear calls from background
     * threads and callers do not interleave.
     */
    private Map<String, ContactInfo> contactInfoCache = Collections.synchronizedMap(new HashMap<String, ContactInfo>());

    private ContactManager() {}

    private static ContactManager instance;

    /**
     * Created on the first call and then reused, so all callers share one cache.
     */
    public static ContactManager getInstance() {
        if (instance == null) {
            instance = new ContactManager();
        }
        return instance;
    }

    /**
     * Swaps in the caller's map as the whole new cache, dropping all previous entries instead of
     * merging.
     */
    void setContactInfoList(HashMap<String, ContactInfo> map) {
        contactInfoCache = Collections.synchronizedMap(map);
    }

    /**
     * Keyed by userid, so an entry with an existing id replaces the old one.
     */
    void addContactInfo(ContactInfo cacheInfo) {
        contactInfoCache.put(cacheInfo.userid, cacheInfo);
    }

    /**
     * Merges a list into the cache and persists it, and it mutates the list it is given. Example:
     * A not cached, B cached and identical, C cached but different gives A added to the cache, B
     * dropped, C put and written with updateOrInsertContact, then only A bulk-inserted.
     */
    void updateContactInfoList(List<ContactInfo> infoList) {
        ContactDao dao = ContactDao.getInstance();
        int size = infoList.size();
        // Walks from the end so that remove(i) shifts only entries already visited.
        for (int i = size - 1; i > -1; i--) {
            ContactInfo updatedInfo = infoList.get(i);
            ContactInfo now = contactInfoCache.get(updatedInfo.userid);
            if (now == null) {
                contactInfoCache.put(updatedInfo.userid, updatedInfo);
            } else {
                if (updatedInfo.isSame(now)) {
                    infoList.remove(i);
                } else {
                    contactInfoCache.put(updatedInfo.userid, updatedInfo);
                    dao.updateOrInsertContact(updatedInfo);
                    infoList.remove(i);
                }
            }
        }
        // By now the list holds only ids that were absent from the cache, so the bulk insert sees
        // no already-stored ids.
        dao.bulkInsertContact(infoList);
    }

    void clearCache() {
        contactInfoCache.clear();
    }

    /**
     * Copying values() takes a snapshot through the synchronized view, so later puts cannot
     * disturb this loop; entries whose relation is null or empty are left out.
     */
    public List<ContactInfo> getAllRelationContactInfoList() {
        ArrayList<ContactInfo> temp = new ArrayList<>();
        Iterator<ContactInfo> iterator = new ArrayList<>(contactInfoCache.values()).iterator();
        while (iterator.hasNext()) {
            ContactInfo info = iterator.next();
            if (!TextUtils.isEmpty(info.relation)) {
                temp.add(info);
            }
        }
        return temp;
    }

    /**
     * Maps a contact type to a filter on the relation and extrelation strings; every case except
     * BLACKER excludes entries whose extrelation is "1", and an unknown type yields an empty list.
     */
    public List<ContactInfo> getContactInfoByRelation(ContactListRequest.ContactType contactType) {
        List<ContactInfo> temp;
        switch (contactType) {
            case ALL:
                temp = getAllRelationContactInfoList();
                break;
            case FAN:
                temp = new ArrayList<>();
                Iterator<ContactInfo> iterator = new ArrayList<>(contactInfoCache.values()).iterator();
                while (iterator.hasNext()) {
                    ContactInfo info = iterator.next();
                    if (("1".equals(info.relation) || "3".equals(info.relation)) && !"1".equals(info.extrelation)) {
                        temp.add(info);
                    }
                }
                break;
            case FOLLOW:
                temp = new ArrayList<>();
                iterator = new ArrayList<>(contactInfoCache.values()).iterator();
                while (iterator.hasNext()) {
                    ContactInfo info = iterator.next();
                    if (("1".equals(info.relation) || "2".equals(info.relation)) && !"1".equals(info.extrelation)) {
                        temp.add(info);
                    }
                }
                break;
            case FRIEND:
                temp = new ArrayList<>();
                iterator = new ArrayList<>(contactInfoCache.values()).iterator();
                while (iterator.hasNext()) {
                    ContactInfo info = iterator.next();
                    if ("1".equals(info.relation) && !"1".equals(info.extrelation)) {
                        temp.add(info);
                    }
                }
                break;
            case BLACKER:
                // The only case decided by extrelation alone, matching entries where it equals
                // "1".
                temp = getContactInfoByExtRelation("1");
                break;
            default:
                temp = new ArrayList<>();
                break;
        }
        return temp;
    }

    /**
     * A null relation returns an empty list rather than matching entries whose relation is null.
     */
    public List<ContactInfo> getContactInfoByRelation(String relation) {
        List<ContactInfo> temp = new ArrayList<>();
        if (relation != null) {
            Iterator<ContactInfo> iterator = new ArrayList<>(contactInfoCache.values()).iterator();
            while (iterator.hasNext()) {
                ContactInfo info = iterator.next();
                if (relation.equals(info.relation)) {
                    temp.add(info);
                }
            }
        }
        return temp;
    }

    /**
     * Same as the relation filter but on extrelation; null gives an empty list.
     */
    public List<ContactInfo> getContactInfoByExtRelation(String extRelation) {
        List<ContactInfo> temp = new ArrayList<>();
        if (extRelation != null) {
            Iterator<ContactInfo> iterator = new ArrayList<>(contactInfoCache.values()).iterator();
            while (iterator.hasNext()) {
                ContactInfo info = iterator.next();
                if (extRelation.equals(info.extrelation)) {
                    temp.add(info);
                }
            }
        }
        return temp;
    }

    public ContactInfo getContactInfo(String oppositeId) {
        return contactInfoCache.get(oppositeId);
    }

    /**
     * Returns the userid of the first entry whose nickname or aliasname equals the name, or null
     * for a null name or no match; when several entries match, the map's iteration order decides
     * which one wins.
     */
    public String getUserid(String name) {
        String temp = null;
        if (name != null) {
            Iterator<ContactInfo> iterator = new ArrayList<>(contactInfoCache.values()).iterator();
            while (iterator.hasNext()) {
                ContactInfo info = iterator.next();
                if (name.equals(info.nickname)) {
                    temp = info.userid;
                    break;
                } else if (name.equals(info.aliasname)) {
                    temp = info.userid;
                    break;
                }
            }
        }
        return temp;
    }


}
