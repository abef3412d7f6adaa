/*
 * Lists system messages that a SystemMessageListLoader delivers into SystemMessageListAdapter.
 * Tapping a message runs the operation registered for its btype and marks it read. A long press
 * offers delete, which goes straight to SystemMessageDao. The adapter gets data only through the
 * loader callbacks.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.SystemMessageListAdapter;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.database.SystemMessageDao;
import com.lanrerio.android.dragonball.loader.SystemMessageListLoader;
import com.lanrerio.android.dragonball.msgcenter.ISysMsgOperation;
import com.lanrerio.android.dragonball.msgcenter.SysMessage;
import com.lanrerio.android.dragonball.msgcenter.SysMsgOperationProvider;

import java.util.List;

public class SystemMessageCenterActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<SysMessage>> {
	/**
	 * The only loader id that onLoadFinished handles.
	 */
	private static final int LOADER_ID = 1;

	private ListView list;
	private SystemMessageListAdapter adapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message);
		initView();
		LoaderManager lm = getLoaderManager();
		lm.initLoader(LOADER_ID, null, this);
	}

	private void initView() {
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.system_message_center);

		list = (ListView) findViewById(R.id.message_list);
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(list);
		// Starts with no data until the loader fills it.
		adapter = new SystemMessageListAdapter(this, null);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Reuse the thread list menu, keeping only the delete entry
		MenuInflater inflater = new MenuInflater(v.getContext());
		inflater.inflate(R.menu.menu_thread_list, menu);
		menu.removeItem(R.id.menuitem_top_thread);
		menu.removeItem(R.id.menuitem_cancel_top_thread);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {
		// The pressed row's position comes from the context menu info of the list registered for
		// the menu.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		SysMessage message = adapter.getItem(menuInfo.position);

		switch (item.getItemId()) {
		case R.id.menuitem_del:
			SystemMessageDao.getInstance().deleteMessage(message);
			break;
		default:
			break;
		}
		// Returning false lets normal context-menu processing continue after the delete.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		SysMessage message = adapter.getItem(position);
		ISysMsgOperation operation = SysMsgOperationProvider
				.getOperation(message.btype);
		// Runs only when an operation exists for this btype and it accepts the message's
		// parameters; the message is marked read in every case.
		if (operation != null && operation.initParams(message)) {
			operation.operation(this);
		}
		SystemMessageDao.getInstance().setRead(message);
	}

	@Override
	public Loader<List<SysMessage>> onCreateLoader(int id, Bundle args) {
		return new SystemMessageListLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<List<SysMessage>> loader,
			List<SysMessage> data) {
		// Results from any loader other than LOADER_ID are ignored.
		switch (loader.getId()) {
		case LOADER_ID:
			adapter.setData(data);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<List<SysMessage>> loader) {
		// Clears the adapter so it keeps no data from a reset loader.
		adapter.setData(null);
	}
}
