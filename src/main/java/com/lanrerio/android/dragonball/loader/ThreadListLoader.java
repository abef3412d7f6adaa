package com.lanrerio.android.dragonball.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanrerio.android.dragonball.bean.ChatThread;
import com.lanrerio.android.dragonball.database.DataBaseManager;
import com.lanrerio.android.dragonball.database.TableObserver;
import com.lanrerio.android.dragonball.database.ThreadDao;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息会话列表数据加载类
 * 
 * 
 */
public class ThreadListLoader extends AsyncTaskLoader<List<ChatThread>> implements TableObserver {

    /**
     * Latest list passed to deliverResult. A null value makes onStartLoading force a new load.
     */
    private List<ChatThread> data;

    public ThreadListLoader(Context context) {
	super(context);
    }

    /**
     * A change reported for the thread table reloads at once when started, or is flagged for the
     * next start.
     */
    @Override
    public void onTableChanged(int opretion) {
	onContentChanged();
    }

    /**
     * This is where the bulk of our work is done. This function is called in a
     * background thread and should generate a new set of data to be published
     * by the loader.
     */
    @Override
    public List<ChatThread> loadInBackground() {
	ThreadDao threadDao = ThreadDao.getInstance();
	Cursor cursor = null;
	List<ChatThread> data = new ArrayList<ChatThread>();

	SharedPreferences pref = SharedPreferencesManager.getInstance().getSharedPreferences();
	// Opposite id of the pinned thread. The default "" never matches below, because threads with
	// an empty oppositeId are skipped first.
	String uid = pref.getString("top_opposite_id", "");

	try {
	    cursor = threadDao.queryAllThread();
	    while (cursor.moveToNext()) {
		ChatThread chat = ChatThread.fromCursor(cursor);
		
		//删除空会话
		if (TextUtils.isEmpty(chat.oppositeId)) {
		    // Threads without an opposite id are deleted from the database during the load, on the
		    // background thread, and are left out of the result.
		    threadDao.deleteThreadByThreadId(chat.id);
		    continue;
		}

		// The pinned thread goes to index 0 and the rest keep cursor order. If several rows match,
		// the last one read ends up first.
		if (uid.equals(chat.oppositeId)) {
		    // 将置顶的session加到最上面
		    data.add(0, chat);
		} else {
		    data.add(ChatThread.fromCursor(cursor));
		}
	    }
	} catch (Exception e) {
	    // Any failure is printed and the rows added so far are returned, so the list may be
	    // partial or empty.
	    e.printStackTrace();
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return data;
    }

    @Override
    public void deliverResult(List<ChatThread> data) {
	if (isReset()) {
	    // The Loader has been reset; ignore the result and invalidate the
	    // data.
	    releaseResources(data);
	    return;
	}

	// Hold a reference to the old data so it doesn't get garbage collected.
	// We must protect it until the new data has been delivered.
	List<ChatThread> oldData = this.data;
	this.data = data;

	if (isStarted()) {
	    // If the Loader is in a started state, have the superclass deliver
	    // the results to the client.
	    super.deliverResult(this.data);
	}

	// Invalidate the old data as we don't need it any more.
	if (oldData != null && oldData != this.data) {
	    releaseResources(oldData);
	}
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
	if (data != null) {
	    // Deliver any previously loaded data immediately.
	    deliverResult(data);
	}

	if (takeContentChanged() || data == null) {
	    // When the observer detects a change, it should call onContentChanged()
	    // on the Loader, which will cause the next call to takeContentChanged()
	    // to return true. If this is ever the case (or if the current data is
	    // null), we force a new load.
	    forceLoad();
	}

	// Re-registered on every start. Only onReset unregisters it.
	DataBaseManager.getInstance().registeTableObserver("thread", this);
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
	// Attempt to cancel the current load task if possible.
	cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(List<ChatThread> data) {
	super.onCanceled(data);
	// At this point we can release the resources associated with 'data'
	// if needed.
	releaseResources(data);
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
	// Ensure the loader is stopped
	onStopLoading();

	// At this point we can release the resources associated with 'data'
	// if needed.
	if (data != null) {
	    releaseResources(data);
	    data = null;
	}

	DataBaseManager.getInstance().unregisteTableObserver(this);
    }

    /**
     * Helper function to take care of releasing resources associated with an
     * actively loaded data set.
     */
    private void releaseResources(List<ChatThread> data) {
	if (data != null) {
	    data.clear();
	}
    }
}
