package com.lanrerio.android.dragonball.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.lanrerio.android.dragonball.database.DataBaseManager;
import com.lanrerio.android.dragonball.database.SystemMessageDao;
import com.lanrerio.android.dragonball.database.TableObserver;
import com.lanrerio.android.dragonball.msgcenter.SysMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息列表数据加载类
 * 
 * 
 */
public class SystemMessageListLoader extends
	AsyncTaskLoader<List<SysMessage>> implements TableObserver {

    /**
     * Latest list passed to deliverResult. onStartLoading redelivers it when non-null, and a null
     * value forces a fresh load.
     */
    private List<SysMessage> data;

    public SystemMessageListLoader(Context context) {
	super(context);
    }

    /**
     * A change reported for the observed table reloads at once if the loader is started; otherwise
     * it is flagged and picked up by takeContentChanged on the next start.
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
    public List<SysMessage> loadInBackground() {
	Cursor cursor = null;
	List<SysMessage> data = new ArrayList<SysMessage>();
	try {
	    // A failure here is printed and the list built so far is returned, so the result may be
	    // partial or empty.
	    cursor = SystemMessageDao.getInstance().getAllMessage();
	    while (cursor.moveToNext()) {
		SysMessage msg = SysMessage.fromCursor(cursor);
		data.add(msg);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    // The cursor is still null if getAllMessage threw.
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return data;
    }

    @Override
    public void deliverResult(List<SysMessage> data) {
	if (isReset()) {
	    // The Loader has been reset; ignore the result and invalidate the
	    // data.
	    releaseResources(data);
	    return;
	}

	// Hold a reference to the old data so it doesn't get garbage collected.
	// We must protect it until the new data has been delivered.
	List<SysMessage> oldData = this.data;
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

	// Registered on every start but removed only in onReset, so stopping alone keeps this loader
	// observing the sysmessage table.
	DataBaseManager.getInstance().registeTableObserver("sysmessage", this);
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
    public void onCanceled(List<SysMessage> data) {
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
    private void releaseResources(List<SysMessage> data) {
	// Clearing empties the list in place, so any other holder of the same reference sees it empty
	// too.
	if (data != null) {
	    data.clear();
	}
    }
}
