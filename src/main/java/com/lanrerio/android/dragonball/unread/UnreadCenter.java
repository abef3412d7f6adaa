package com.lanrerio.android.dragonball.unread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.lanrerio.android.dragonball.database.DataBaseManager;
import com.lanrerio.android.dragonball.database.TableObserver;
import com.lanrerio.android.dragonball.user.UserChangedListener;
import com.lanrerio.android.dragonball.user.UserManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Unread counts: type 1 is the sum of the threads' unread messages, type 2 the number of unread
 * system messages. They are counted on a worker thread whenever those tables change or the user
 * changes, and every listener gets the counts of its types on the main thread, also once when it
 * registers.
 */
public class UnreadCenter implements TableObserver, UserChangedListener {

	private static UnreadCenter instance;

	/**
	 * Listeners by type; used on the main thread only.
	 */
	private final HashMap<Integer, Set<OnUnreadChangeListener>> listenerMap =
			new HashMap<Integer, Set<OnUnreadChangeListener>>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final Handler workHandler;

	private final Runnable countTask = new Runnable() {
		@Override
		public void run() {
			DataBaseManager dataBaseManager = DataBaseManager.getInstance();
			final int messages = dataBaseManager.querySum("thread", "unread_message_count",
					null, null);
			final int sysMessages = dataBaseManager.querySum("sysmessage", "status & 1", null, null);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyListeners(1, messages);
					notifyListeners(2, sysMessages);
				}
			});
		}
	};

	private UnreadCenter() {
		HandlerThread thread = new HandlerThread("unread");
		thread.start();
		workHandler = new Handler(thread.getLooper());
		DataBaseManager.getInstance().registeTableObserver("thread", this);
		DataBaseManager.getInstance().registeTableObserver("sysmessage", this);
		UserManager.getInstance().registeUserChangeListener(this);
	}

	public static synchronized UnreadCenter getInstance() {
		if (instance == null) {
			instance = new UnreadCenter();
		}
		return instance;
	}

	public void registeUnreadListener(int type, OnUnreadChangeListener listener) {
		Set<OnUnreadChangeListener> listeners = listenerMap.get(type);
		if (listeners == null) {
			listeners = new HashSet<OnUnreadChangeListener>();
			listenerMap.put(type, listeners);
		}
		listeners.add(listener);
		count();
	}

	/**
	 * Removes the listener from every type.
	 */
	public void unregisteUnreadListener(OnUnreadChangeListener listener) {
		for (Set<OnUnreadChangeListener> listeners : listenerMap.values()) {
			listeners.remove(listener);
		}
	}

	@Override
	public void onTableChanged(int operation) {
		count();
	}

	@Override
	public void onUserChanged(String userId, boolean isLoginUser) {
		// The database file changes with the user. Counted once every user listener, the
		// database manager too, has switched.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				count();
			}
		});
	}

	/**
	 * Queues one count; a count still waiting covers this request too.
	 */
	private void count() {
		workHandler.removeCallbacks(countTask);
		workHandler.post(countTask);
	}

	private void notifyListeners(int type, int unreadCount) {
		Set<OnUnreadChangeListener> listeners = listenerMap.get(type);
		if (listeners != null) {
			for (OnUnreadChangeListener listener : listeners) {
				listener.onUnreadChanged(type, unreadCount);
			}
		}
	}

	public interface OnUnreadChangeListener {
		void onUnreadChanged(int type, int unreadCount);
	}
}
