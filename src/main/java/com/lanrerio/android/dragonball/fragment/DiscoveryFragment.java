/*
 * Shows the discovery tab: a titled page of entries that each open a listing activity. All entries
 * share this fragment as their click listener, and onClick picks the activity by view id.
 */
package com.lanrerio.android.dragonball.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrerio.android.dragonball.BaseFragment;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.DiscountListActivity;
import com.lanrerio.android.dragonball.activity.EventListActivity;
import com.lanrerio.android.dragonball.activity.GameListActivity;
import com.lanrerio.android.dragonball.activity.PlanListActivity;
import com.lanrerio.android.dragonball.activity.ReserveCourseListActivity;
import com.lanrerio.android.dragonball.customview.TitleView;

public class DiscoveryFragment extends BaseFragment implements
        View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tab_discovery, container,
                false);
        initView(v);
        return v;
    }

    private void initView(View v) {
        TitleView title = (TitleView)v.findViewById(R.id.title);
        title.setTitle(R.string.discovery);

        // Seven entries get the same listener; which activity opens is decided only by the switch
        // in onClick.
        v.findViewById(R.id.event).setOnClickListener(this);
        v.findViewById(R.id.reserve).setOnClickListener(this);
        v.findViewById(R.id.game).setOnClickListener(this);
        v.findViewById(R.id.community).setOnClickListener(this);
        v.findViewById(R.id.chosen).setOnClickListener(this);
        v.findViewById(R.id.on_sale).setOnClickListener(this);
        v.findViewById(R.id.score_card).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each case starts a new activity with no extras, so the target screen loads its own data.
        switch (view.getId()) {
            case R.id.event:
                startActivity(new Intent(getActivity(), EventListActivity.class));
                break;

            case R.id.reserve:
                startActivity(new Intent(getActivity(),
                        ReserveCourseListActivity.class));
                break;

            case R.id.game:
                startActivity(new Intent(getActivity(), GameListActivity.class));
                break;

            case R.id.chosen:
                // The "chosen" entry opens PlanListActivity.
                startActivity(new Intent(getActivity(), PlanListActivity.class));
                break;

            case R.id.on_sale:
                // The "on_sale" entry opens DiscountListActivity.
                startActivity(new Intent(getActivity(), DiscountListActivity.class));
                break;
        }
    }
}
