/*
 * Lists the user's teams from MultiChatManager and reloads the list on each local
 * "multichat_changed" broadcast. Tapping a row opens that team's chat, tapping its avatar opens
 * team info, and the title image button opens team creation. The first two pass the team's
 * MultiChatInfo under "multichat_info". The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.lanrerio.android.dragonball.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.GroupListAdapter;
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.service.MultiChatManager;

public class TeamListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, OnAvatarClickListener, TitleView.OnTitleViewClickListener {

	private ListView list;
	private GroupListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_list);
		initView();
		LocalBroadcastManager lbm = LocalBroadcastManager
				.getInstance(DragonBallApplication.getInstance());
		IntentFilter filter = new IntentFilter();
		filter.addAction("multichat_changed");
		// Registered after initView because the receiver uses adapter, which initView creates.
		lbm.registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(DragonBallApplication.getInstance())
				.unregisterReceiver(receiver);
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Replaces the whole list with a fresh team list on each broadcast; the intent's
			// contents are not read.
			adapter.setData(MultiChatManager.getInstance()
					.getTeamList());
		}
	};

	private void initView() {
		TitleView title = (TitleView) findViewById(R.id.title);
		title.setTitle(R.string.team);
		title.setImageBtn(R.drawable.icon_contact_add);
		title.setOnTitleViewClickListener(this);

		list = (ListView) findViewById(R.id.team_list);
		// The team list is read here directly so the screen is filled before any broadcast
		// arrives.
		adapter = new GroupListAdapter(false, this, MultiChatManager
				.getInstance().getTeamList());
		adapter.setOnAvatarClickListener(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MultiChatInfo info = adapter.getItem(position);
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("multichat_info", info);
		startActivity(intent);
	}

	@Override
	public void onTextBtnClick(View view) {
	}

	@Override
	public void onImageBtnClick(View view) {
		Intent intent = new Intent(this, CreateTeamActivity.class);
		startActivity(intent);
	}

	@Override
	public void onAavatarClick(int position) {
		MultiChatInfo info = adapter.getItem(position);
		Intent intent = new Intent(this, TeamInfoActivity.class);
		intent.putExtra("multichat_info", info);
		startActivity(intent);
	}
}
