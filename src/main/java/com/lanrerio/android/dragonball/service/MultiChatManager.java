/*
 * Keeps two in-memory caches filled from the local database: group records keyed by group id, and
 * member contacts keyed by user id. loadMultiChat rebuilds the group cache, and
 * loadRoomMultichatContact then loads members for each gtype 1 group through loadMultichatContact,
 * which also prunes members that are no longer found. The read methods return new lists or single
 * entries from these caches. List methods lock the map while iterating. notifyDataChanged only
 * sends a local "multichat_changed" broadcast, and callers decide when to send it.
 */
package com.lanrerio.android.dragonball.service;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.database.Contact2Dao;
import com.lanrerio.android.dragonball.database.MultiChatDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiChatManager {

	/**
	 * Set by the first getInstance call and reused afterwards.
	 */
	private static MultiChatManager instance = null;
	/**
	 * The synchronizedMap wrapper covers single get/put/clear calls, but iterating a view still
	 * needs the map's own lock, which the list methods take.
	 */
	private Map<String, MultiChatInfo> multiChatInfoCache = Collections.synchronizedMap(new HashMap<String, MultiChatInfo>());
	/**
	 * One entry per user id; a contact's groupIds lists every group it belongs to, so a single
	 * entry serves several groups.
	 */
	private Map<String, MultichatContact> multiChatContactCache = Collections.synchronizedMap(new HashMap<String, MultichatContact>());

	public static MultiChatManager getInstance()
	{
		if (instance == null)
			instance = new MultiChatManager();
		return instance;
	}

	public void loadMultiChat()
	{
		// Cleared first so groups gone from the database drop out; if the query or a row fails,
		// the cache is left empty or partly filled and the exception is only printed.
		multiChatInfoCache.clear();
		Cursor cursor = null;
		try {
			cursor = MultiChatDao.getInstance().queryMultiChat();
			while (cursor.moveToNext())
			{
				MultiChatInfo info = MultiChatInfo.fromCursor(cursor);
				// A repeated groupid overwrites the earlier row.
				multiChatInfoCache.put(info.groupid, info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	public void notifyDataChanged()
	{
		// Only receivers registered with LocalBroadcastManager in this process get the intent.
		LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(DragonBallApplication.getInstance());
		Intent intent = new Intent("multichat_changed");
		bManager.sendBroadcast(intent);
	}

	public MultiChatInfo getMultiChatInfo(String groupId)
	{
		return multiChatInfoCache.get(groupId);
	}

	/**
	 * Keeps gtype 1 and 2 and skips others; e.g. iteration order A(1), B(2), C(1), D(2) gives [B,
	 * D, A, C]. Base order is HashMap iteration order, so it is not stable between loads.
	 */
	public List<MultiChatInfo> getGroupAndRoomList() {
		List<MultiChatInfo> list = new ArrayList<MultiChatInfo>();
		int size=0;
		// Without this lock a concurrent put could throw ConcurrentModificationException during
		// iteration.
		synchronized (multiChatInfoCache) {
			for(MultiChatInfo multiChatInfo : multiChatInfoCache.values())
			{
				switch (multiChatInfo.gtype) {
				case 1:
					list.add(multiChatInfo);
					break;
				case 2:
					// type 2 entries are kept at the front of the list
					list.add(size++,multiChatInfo);
				}
			}
		}
		return list;
	}
	/**
	 * Used only by loadRoomMultichatContact to choose which groups to load members for.
	 */
	private List<MultiChatInfo> getRoomList() {
		List<MultiChatInfo> list = new ArrayList<MultiChatInfo>();
		synchronized (multiChatInfoCache) {
			for(MultiChatInfo multiChatInfo : multiChatInfoCache.values())
			{
				switch (multiChatInfo.gtype) {
				case 1:
					list.add(multiChatInfo);
					break;
				}
			}
		}
		return list;
	}
	public List<MultiChatInfo> getTeamList() {
		List<MultiChatInfo> list = new ArrayList<MultiChatInfo>();
		synchronized (multiChatInfoCache) {
			for(MultiChatInfo multiChatInfo : multiChatInfoCache.values())
			{
				switch (multiChatInfo.gtype) {
				case 3:
					list.add(multiChatInfo);
					break;
				}
			}
		}
		return list;
	}
	/**
	 * Returns a copy, so callers can change the list without touching the cache.
	 */
	public List<MultiChatInfo> getMultichatList() {
		List<MultiChatInfo> list = new ArrayList<MultiChatInfo>();
		synchronized (multiChatInfoCache) {
			for(MultiChatInfo multiChatInfo : multiChatInfoCache.values())
			{
				list.add(multiChatInfo);
			}
		}
		return list;
	}
	public void loadMultichatContact(String groupId) {
		// Taken from the cache before querying, so it starts as every member cached from earlier
		// loads; rows found below are struck off, matched by the contact's equals.
		List<MultichatContact> invalidContacts = getMultichatContactByGroupId(groupId);
		Cursor cursor = null;
		try {
			//查询本地是否存在
			cursor = Contact2Dao.getInstance().queryContactByGroupId(groupId);
			while (cursor != null && cursor.moveToNext()) {
				MultichatContact multiChat = MultichatContact.fromCursor(cursor);
				int index = invalidContacts.indexOf(multiChat);
				if (index != -1) {
					invalidContacts.remove(index);
				}
				multiChatContactCache.put(multiChat.userid,
						multiChat);
			}
			// Closed here because the variable is reused; finally only closes the second cursor.
			if (cursor != null) {
				cursor.close();
			}
			//查询本地是否存在
			cursor = Contact2Dao.getInstance().queryContact(invalidContacts);
			while (cursor != null && cursor.moveToNext()) {
				MultichatContact multiChat = MultichatContact.fromCursor(cursor);
				int index = invalidContacts.indexOf(multiChat);
				if (index != -1) {
					invalidContacts.remove(index);
				}
				multiChatContactCache.put(multiChat.userid,
						multiChat);
			}
			// Removal is by userid, so an unmatched contact leaves the cache for all its groups,
			// not just this one.
			for (int i = 0; i < invalidContacts.size(); i++) {
				multiChatContactCache.remove(invalidContacts.get(i).userid);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
	}
	/**
	 * Runs one load per gtype 1 group, in turn, on the caller's thread.
	 */
	void loadRoomMultichatContact() {
		List<MultiChatInfo> list=getRoomList();
		for(int i =0 ;i<list.size();i++)
		{
			loadMultichatContact(list.get(i).groupid);
		}
	}
	public MultichatContact getMultichatContact(String userId)
	{
		return multiChatContactCache.get(userId);
	}
	/**
	 * Linear scan returning the first alias match, or null for a null alias or no match.
	 */
	public String getUserid(String aliasname) {
		String userid=null;
		if (aliasname!=null){
			synchronized (multiChatContactCache) {
				for(MultichatContact multichatContact : multiChatContactCache.values())
				{
					if (aliasname.equals(multichatContact.aliasname)){
						userid = multichatContact.userid;
						break;
					}
				}
			}
		}
		return userid;
	}
	/**
	 * Membership is tested through groupIds; the result is a new list, empty when no member
	 * matches.
	 */
	public List<MultichatContact> getMultichatContactByGroupId(String groupId)
	{
		List<MultichatContact> list = new ArrayList<MultichatContact>();
		synchronized (multiChatContactCache) {
		for(MultichatContact multichatContact : multiChatContactCache.values())
		{
			if (multichatContact.groupIds.contains(groupId)){ 
				list.add(multichatContact);
			}
		}
		}
		return list;
	}
	

	private MultiChatManager() {
	}
}
