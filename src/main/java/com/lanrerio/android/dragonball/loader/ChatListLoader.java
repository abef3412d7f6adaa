package com.lanrerio.android.dragonball.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.lanrerio.android.dragonball.database.DataBaseManager;
import com.lanrerio.android.dragonball.database.MessageDao;
import com.lanrerio.android.dragonball.database.TableObserver;

/**
 * Loads the messages of one conversation as the joined cursor of MessageDao.queryMessagList, and
 * reloads when the message table changes.
 */
public class ChatListLoader extends AsyncTaskLoader<Cursor> implements TableObserver {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private volatile String oppositeId;

	/**
	 * Latest cursor passed to deliverResult.
	 */
	private Cursor cursor;

	public ChatListLoader(Context context, String oppositeId) {
		super(context);
		this.oppositeId = oppositeId;
	}

	/**
	 * Takes effect at the next load.
	 */
	public void setOppositeId(String oppositeId) {
		this.oppositeId = oppositeId;
	}

	/**
	 * Called on the writing thread; the loader is told on the main thread.
	 */
	@Override
	public void onTableChanged(int operation) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onContentChanged();
			}
		});
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = MessageDao.getInstance().queryMessagList(oppositeId);
		if (cursor != null) {
			// Fills the cursor window here rather than on the main thread.
			cursor.getCount();
		}
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor oldCursor = this.cursor;
		this.cursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			deliverResult(cursor);
		}
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
		DataBaseManager.getInstance().registeTableObserver("message", this);
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
		DataBaseManager.getInstance().unregisteTableObserver(this);
	}
}
