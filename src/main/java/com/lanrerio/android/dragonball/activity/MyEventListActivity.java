/*
 * Shows the user's own events in four tabs: games, try events, group events and team events, each
 * backed by its own fragment. The game fragment goes into the container at start, and the others
 * are added on their first selection, tracked by the indexFlag bit mask. After that, switching
 * tabs only shows the clicked fragment and hides the current one.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.GameListFragment;
import com.lanrerio.android.dragonball.fragment.GroupEventListFragment;
import com.lanrerio.android.dragonball.fragment.TryEventFragment;

/**
 * "我的比赛"界面
 *
 */
public class MyEventListActivity extends BaseActivity implements TabView.OnTabChangedListener {
    private int currentIndex, lastIndex;
    /** 是否显示过相应的Fragment */
    private byte indexFlag = 0;
    private TabView tabView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_event_list);

        initView();
    }

    private void initView() {
        TitleView title = (TitleView) findViewById(R.id.title);
        title.setTitle(R.string.my_event_list);

        tabView = (TabView) findViewById(R.id.tab);
        // 比赛界面
        GameListFragment gameFragment = new GameListFragment("M", "2");
        tabView.addTab(-1, R.string.game, gameFragment);
        // 试打界面
        tabView.addTab(-1, R.string.try_event, new TryEventFragment());
        // 群组活动界面
        Fragment fragment = new GroupEventListFragment();
        Bundle bundle = new Bundle();
        // The group and team tabs both use GroupEventListFragment; only the group_event_list_type
        // argument, 2 here and 3 for the team tab, tells them apart.
        bundle.putInt("group_event_list_type", 2);
        fragment.setArguments(bundle);
        tabView.addTab(-1, R.string.group, fragment);
        // 球队活动界面
        fragment = new GroupEventListFragment();
        bundle = new Bundle();
        bundle.putInt("group_event_list_type", 3);
        fragment.setArguments(bundle);
        tabView.addTab(-1, R.string.team, fragment);

        tabView.setOnTabChangedListener(this);

        // 初始化显示
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Only the game fragment is added at start. Bit 0 is marked so onTabChanged skips adding
        // it. Replacing drops the tabs that Android restored with a recreated activity.
        transaction.replace(R.id.fragment_container, gameFragment);
        transaction.commitAllowingStateLoss();
        indexFlag = (byte) (indexFlag | (1 << 0));
    }

    @Override
    public void onTabChanged(Fragment current, Fragment click, int index) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Bit i marks tab i as added; the first click on tab 2 sets bit 2 (flag 001 becomes 101)
        // and adds the fragment, and later clicks skip the add.
        if ((indexFlag & (1 << index)) == 0) {
            indexFlag = (byte) (indexFlag | (1 << index));
            transaction.add(R.id.fragment_container, click);
        }
        lastIndex = currentIndex;
        currentIndex = index;
        transaction.show(click);
        transaction.hide(current);
        // Allowing state loss keeps a tab switch committed after the state was saved from
        // throwing.
        transaction.commitAllowingStateLoss();
    }
}
