/*
 * Hosts the nearby screen: a title bar with a filter button and a three-tab strip for contacts,
 * teams and groups that swaps child fragments in one container. Only the contact fragment is added
 * at start. The others are added the first time their tab is chosen and after that only shown or
 * hidden, with bits in indexFlag recording which are added. The filter button exists only while
 * tab 0 is current and forwards its click to the contact fragment.
 */
package com.lanrerio.android.dragonball.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrerio.android.dragonball.BaseFragment;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.customview.TitleView;

/**
 * 附近
 */
public class NearFragment extends BaseFragment implements TabView.OnTabChangedListener, TitleView
        .OnTitleViewClickListener {
    private TitleView title;
    private TabView tabView;

    /**
     * Bit i is set once the fragment of tab i has been added to the container. With three tabs,
     * only bits 0 to 2 are used.
     */
    private byte indexFlag = 0;

    private int currentIndex;
    private int lastIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_near, container, false);
        initView(view);
        return view;
    }

    private void initView(View v) {
        title = (TitleView) v.findViewById(R.id.title);
        title.setTitle(R.string.near);
        title.setTextBtn(R.string.filter);
        title.setOnTitleViewClickListener(this);

        tabView = (TabView) v.findViewById(R.id.tab);

        NearContactFragment contactFragment = new NearContactFragment();
        TextView tv = new TextView(getActivity());
        tv.setText(R.string.contact);
        tv.setTextAppearance(getActivity(), R.style.tab_text);
        tv.setBackgroundResource(R.drawable.selector_tab_left);
        // setHeight takes pixels, so each tab is 100 px high whatever the screen density.
        tv.setHeight(100);
        tv.setGravity(Gravity.CENTER);
        tabView.addTab(tv, contactFragment);

        tv = new TextView(getActivity());
        tv.setText(R.string.team);
        tv.setTextAppearance(getActivity(), R.style.tab_text);
        tv.setBackgroundResource(R.drawable.selector_tab_center);
        tv.setHeight(100);
        tv.setGravity(Gravity.CENTER);
        tabView.addTab(tv, new NearTeamFragment());

        tv = new TextView(getActivity());
        tv.setText(R.string.group);
        tv.setTextAppearance(getActivity(), R.style.tab_text);
        tv.setBackgroundResource(R.drawable.selector_tab_right);
        tv.setHeight(100);
        tv.setGravity(Gravity.CENTER);
        tabView.addTab(tv, new NearGroupFragment());

        tabView.setOnTabChangedListener(this);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The contact fragment is added at once and its bit set, because tab 0 is shown first.
        transaction.add(R.id.near_fragment_container, contactFragment);
        // commitAllowingStateLoss does not throw if state is already saved; the change may then be
        // lost on restore.
        transaction.commitAllowingStateLoss();
        indexFlag |= (1 << 0);
    }

    @Override
    public void onTabChanged(Fragment current, Fragment clickFragment, int index) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // add each tab's fragment only the first time it is shown
        if ((indexFlag & (1 << index)) == 0) {
            // For example, on the first switch to tab 2, 0b001 & 0b100 is 0, so the fragment is
            // added and indexFlag becomes 0b101. Later switches only show and hide it.
            indexFlag |= (1 << index);
            transaction.add(R.id.near_fragment_container, clickFragment);
        }
        lastIndex = currentIndex;
        currentIndex = index;
        transaction.show(clickFragment);
        transaction.hide(current);
        transaction.commitAllowingStateLoss();

        // On other tabs the filter button text is cleared and its listener removed; both are
        // restored on tab 0.
        if (index != 0) {
            title.setTextBtn("");
            title.setOnTitleViewClickListener(null);
        } else {
            title.setTextBtn(R.string.filter);
            title.setOnTitleViewClickListener(this);
        }
    }

    @Override
    public void onTextBtnClick(View view) {
        if (currentIndex == 0) {
            // Tab 0 was registered with the NearContactFragment in initView, which is why the cast
            // is made only when currentIndex is 0.
            NearContactFragment f = (NearContactFragment) tabView.getFragment(currentIndex);
            f.onFilterBtnClick();
        }
    }

    @Override
    public void onImageBtnClick(View view) {
    }
}
