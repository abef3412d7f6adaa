/*
 * Lists the user's chat threads, loaded by a ThreadListLoader, and routes taps. A row opens the
 * chat, an avatar opens the group or contact profile, and a long press brings up a context menu to
 * delete a thread or to pin or unpin it. Only one thread can be pinned: its opposite id is kept in
 * shared preferences, and changing it makes the loader reload. A local broadcast receiver,
 * registered in onCreate and removed in onDestroy, reloads on pin changes and redraws rows when
 * the contact or multi-chat caches change. The long-click handler must run before the context menu
 * is built, because the menu reads selectedThread.
 */
package com.lanrerio.android.dragonball.fragment;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanrerio.android.dragonball.AuthorityFragment;
import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.ChatActivity;
import com.lanrerio.android.dragonball.activity.GroupInfoActivity;
import com.lanrerio.android.dragonball.activity.ProfileActivity;
import com.lanrerio.android.dragonball.activity.RoomInfoActivity;
import com.lanrerio.android.dragonball.activity.TeamInfoActivity;
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.adapter.ThreadListAdapter;
import com.lanrerio.android.dragonball.bean.ChatThread;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.database.ThreadDao;
import com.lanrerio.android.dragonball.loader.ThreadListLoader;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.user.UserType;
import com.lanrerio.android.dragonball.utils.ChatUtil;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;

import java.util.List;

/**
 * 含有线程列表的fragment
 * 
 */
public class ThreadFragment extends AuthorityFragment implements LoaderManager.LoaderCallbacks<List<ChatThread>>, AdapterView.OnItemClickListener, OnAvatarClickListener, AdapterView.OnItemLongClickListener {
	private ListView list;
	private ThreadListAdapter adapter;
	/**
	 * The only loader id that onLoadFinished handles.
	 */
	private static final int LOADER_ID = 1;
	/**
	 * Kept from onCreateLoader so menu actions and the receiver can call onContentChanged; it is
	 * null until the loader has been created.
	 */
	private ThreadListLoader loader;
	/**
	 * The row last long-pressed, recorded in onItemLongClick and read when the context menu is
	 * built and when pin is chosen.
	 */
	private ChatThread selectedThread;

	public ThreadFragment(AuthorityFragment.OnAuthorityVerifyListener listener) {
		super(listener);
	}

	@Override
	protected UserType[] getAuthorityType() {
		// USER is the only type returned.
		return new UserType[] { UserType.USER };
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts loading in onCreate, before the view exists; onLoadFinished then fills the
		// adapter created in initView.
		getLoaderManager().initLoader(LOADER_ID, null, this);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(DragonBallApplication.getInstance());
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_contact_cache_changed");
		filter.addAction("multichat_changed");
		filter.addAction("top_thread_changed");
		// Registered with the application context's broadcast manager and unregistered in
		// onDestroy, so the receiver lives for the fragment's whole lifetime rather than just its
		// view's.
		lbm.registerReceiver(receiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_thread, container, false);
		initView(view);
		return view;
	}

	private void initView(View v) {
		TitleView titleView = (TitleView) v.findViewById(R.id.title);
		titleView.setTitle(R.string.message);
		list = (ListView) v.findViewById(R.id.thread_list);
		// Lets a long press on a row open the menu built in onCreateContextMenu.
		registerForContextMenu(list);
		adapter = new ThreadListAdapter(getActivity(), null);
		adapter.setOnAvatarClickListener(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = new MenuInflater(v.getContext());
		inflater.inflate(R.menu.menu_thread_list, menu);
		SharedPreferences sp = SharedPreferencesManager.getInstance().getSharedPreferences();
		String topid = sp.getString("top_opposite_id", "");
		// If the selected thread is already the pinned one, only the unpin item stays; otherwise
		// only the pin item stays.
		if (topid.equals(selectedThread.oppositeId)) {
			menu.removeItem(R.id.menuitem_top_thread);
		} else {
			menu.removeItem(R.id.menuitem_cancel_top_thread);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Delete uses the row given by the menu info, while pin uses selectedThread recorded at
		// the long press.
		final ChatThread thread = adapter.getItem(menuInfo.position);
		switch (item.getItemId()) {
		case R.id.menuitem_del:
			ThreadDao dao = ThreadDao.getInstance();
			// Removes the thread from the database; this method does not reload the list itself.
			dao.deleteThreadByThreadId(thread.id);
			break;
		case R.id.menuitem_top_thread:
			SharedPreferences sp = SharedPreferencesManager.getInstance().getSharedPreferences();
			// Overwrites any previously pinned id, so pinning one thread unpins the last one.
			sp.edit().putString("top_opposite_id", selectedThread.oppositeId).apply();
			if (loader != null) {
				// Makes the loader query again so the list reflects the new pin.
				loader.onContentChanged();
			}
			break;
		case R.id.menuitem_cancel_top_thread:
			sp = SharedPreferencesManager.getInstance().getSharedPreferences();
			sp.edit().remove("top_opposite_id").apply();
			if (loader != null) {
				loader.onContentChanged();
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(DragonBallApplication.getInstance());
		lbm.unregisterReceiver(receiver);
	}

	@Override
	public Loader<List<ChatThread>> onCreateLoader(int id, Bundle args) {
		loader = new ThreadListLoader(getActivity());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<ChatThread>> loader, List<ChatThread> data) {
		switch (loader.getId()) {
		case LOADER_ID:
			adapter.setData(data);
			break;
		}

	}

	@Override
	public void onLoaderReset(Loader<List<ChatThread>> loader) {
		// Drops the adapter's rows when the loader's result is no longer valid.
		adapter.setData(null);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatThread thread = adapter.getItem(position);
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		// For both kinds of thread, a cached info object is passed when one is found; otherwise
		// only the uid extra is set. For example, a contact missing from ContactManager opens the
		// chat with just its id.
		if (ChatUtil.isMultiChat(thread.oppositeId)) {
			MultiChatInfo info = MultiChatManager.getInstance().getMultiChatInfo(thread.oppositeId);
			if (info == null) {
				intent.putExtra("uid", thread.oppositeId);
			} else {
				intent.putExtra("multichat_info", info);
			}
		} else {
			ContactInfo info = ContactManager.getInstance().getContactInfo(thread.oppositeId);
			if (info == null) {
				intent.putExtra("uid", thread.oppositeId);
			} else {
				intent.putExtra("contact_info", info);
			}
		}
		startActivity(intent);
	}

	@Override
	public void onAavatarClick(int position) {
		ChatThread thread = adapter.getItem(position);
		if (ChatUtil.isMultiChat(thread.oppositeId)) {
			MultiChatInfo info = MultiChatManager.getInstance().getMultiChatInfo(thread.oppositeId);
			if (info != null) {
				Intent intent = new Intent();
				intent.putExtra("multichat_info", info);
				// gtype picks the info screen: 1 for room, 2 for group, 3 for team; any other
				// value, or missing info, opens nothing.
				switch (info.gtype) {
				case 1:
					intent.setClass(getActivity(), RoomInfoActivity.class);
					startActivity(intent);
					break;

				case 2:
					intent.setClass(getActivity(), GroupInfoActivity.class);
					startActivity(intent);
					break;
				case 3:
					intent.setClass(getActivity(), TeamInfoActivity.class);
					startActivity(intent);
					break;
				}
			}
		} else {
			ContactInfo info = ContactManager.getInstance().getContactInfo(thread.oppositeId);
			if (info == null) {
				// Without a cached contact, the profile screen gets a ContactInfo carrying only
				// userid.
				info = new ContactInfo();
				info.userid = thread.oppositeId;
			}
			Intent intent = new Intent(getActivity(), ProfileActivity.class);
			intent.putExtra("contact_info", info);
			startActivity(intent);
		}

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A pin change needs a fresh query; the cache-change actions only redraw the rows
			// already loaded.
			if ("top_thread_changed".equals(action)) {
				if (loader != null)
					loader.onContentChanged();
			} else {
				adapter.notifyDataSetChanged();
			}

		}
	};

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		selectedThread = adapter.getItem(position);
		// Returning false lets the list go on to show the context menu for this row.
		return false;
	}

}
