/*
 * Shows nearby users in a pull-to-refresh list and lets the user filter them. Each load asks
 * LocationServer for coordinates, and its callback builds a paged NearByRequest from the current
 * page and filter fields. It runs that request on a NetAsyncTask with this fragment as the
 * ConnectionListener. The response callbacks replace or append adapter rows and set
 * updateFinished, which gates new loads and ends the busy-wait in the two refresh tasks. The
 * filter dialog writes the filter fields on this fragment and then starts a list refresh, so the
 * next request built picks them up.
 */
package com.lanrerio.android.dragonball.fragment;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.BaseFragment;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.ChatActivity;
import com.lanrerio.android.dragonball.activity.ProfileActivity;
import com.lanrerio.android.dragonball.adapter.ContactListAdapter;
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.NearByContactResponse;
import com.lanrerio.android.dragonball.bean.net.NearByRequest;
import com.lanrerio.android.dragonball.constant.LocationConstant;
import com.lanrerio.android.dragonball.customview.PullToRefreshListView;
import com.lanrerio.android.dragonball.customview.RefreshableListView;
import com.lanrerio.android.dragonball.location.LocationServer;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.utils.LogUtil;

/**
 * 附近--联系人页
 *
 */
public class NearContactFragment extends BaseFragment implements ConnectionListener, AdapterView.OnItemClickListener,
        OnAvatarClickListener {
    private PullToRefreshListView list;
    private ContactListAdapter adapter;
    /**
     * One-based page number sent with each request. The pull-down task resets it to 1, the push-up
     * task increments it, and a failed later page steps it back.
     */
    private int page = 1;
    /**
     * Filter values set by the filter dialog. A null value leaves that key out of the request, and
     * isCoach adds a coach key only when true.
     */
    private String sexFilter;
    private String ageFilter;
    private String handicapFilter;
    private boolean isCoach;
    /**
     * Set true by every response callback and false when a refresh task starts a load. It starts
     * false, so refresh gestures made before the first load from onActivityCreated returns start
     * no request and only wait for that load. It is volatile so the polling loop sees the write
     * made by a callback.
     */
    private volatile boolean updateFinished;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_near_contact, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here with page 1 while updateFinished is still false.
        getNearContactList();
    }

    private void initView(View v) {
        list = (PullToRefreshListView) v.findViewById(R.id.near_list);
        // The adapter starts with no data; rows arrive only through onSuccess.
        adapter = new ContactListAdapter(v.getContext(), null);
        adapter.setOnAvatarClickListener(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.addPullDownRefreshFeature(getActivity());
        list.addPushUpRefreshFeature(getActivity());
        // Pull-down runs updateTask, which reloads from page 1, and push-up runs pullTask, which
        // loads the next page.
        list.setOnUpdateTask(updateTask);
        list.setOnPushUpUpdateTask(pullTask);
    }

    @Override
    public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
        NearByContactResponse response = (NearByContactResponse) responseObj;
        // Page 1 replaces the rows, so a refresh drops old results, and any later page appends.
        // For example, after two push-ups page is 3 and its rows go after those of pages 1 and 2.
        if (page == 1) {
            adapter.setData(response.rows);
        } else {
            adapter.addData(response.rows);
        }
        // Set only after the adapter holds the rows, so the waiting refresh task ends once the
        // data is in place.
        updateFinished = true;
    }

    @Override
    public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
        // Steps the page back so the next push-up asks for the same page again. For example, page
        // 3 fails, page becomes 2, and the next push-up requests 3 again. Page 1 is never lowered,
        // and the flag is still set so the waiting refresh ends.
        if (page > 1) {
            page--;
        }
        updateFinished = true;
    }

    @Override
    public void onException(int requestCode, Object requestObject, int responseCode) {
        // Same rollback as onError, for a request that ended with an exception.
        if (page > 1) {
            page--;
        }
        updateFinished = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is one higher than the adapter index, so position 1 maps to item 0.
        // The chosen contact goes to the chat screen under the key contact_info.
        ContactInfo info = adapter.getItem(position - 1);
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("contact_info", info);
        startActivity(intent);
    }

    /**
     * Pull-down task: starts a reload from page 1 only when no load is running, then waits for the
     * result.
     */
    private RefreshableListView.OnUpdateTask updateTask = new RefreshableListView.OnUpdateTask() {
        @Override
        public void onUpdateStart() {
            // If a load is still running, the gesture starts nothing and updateBackground just
            // waits for that load to finish.
            if (updateFinished) {
                updateFinished = false;
                page = 1;
                getNearContactList();
            }
        }

        @Override
        public void updateBackground() {
            // Polls every 100 ms until a response callback sets updateFinished. An interrupt is
            // printed and the loop keeps waiting.
            while (!updateFinished) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void updateUI() {
        }
    };

    /**
     * Push-up task: loads the next page behind the same guard as updateTask. A failed load has its
     * page rolled back in onError or onException.
     */
    private RefreshableListView.OnPushUpUpdateTask pullTask = new RefreshableListView.OnPushUpUpdateTask() {
        @Override
        public void onUpdateStart() {
            if (updateFinished) {
                updateFinished = false;
                // Incremented before the request is built, because the location callback reads
                // page when it creates the request.
                page++;
                getNearContactList();
            }

        }

        @Override
        public void updateBackground() {
            // Same 100 ms polling wait as in the pull-down task.
            while (!updateFinished) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void updateUI() {

        }
    };

    /**
     * The request is built inside the location callback, not here. It therefore uses the page and
     * filter values current when the location arrives, not those at call time.
     */
    private void getNearContactList() {
        LogUtil.d(TAG, "getNearContactList");
        LocationServer.getInstance().startLocationUpdating(new LocationServer.LocationUpdateCallback() {
            @Override
            public void onLocationUpdate(double latitude, double longitude) {
                LogUtil.d(TAG, "onLocationUpdate");
                // Longitude is passed before latitude, the reverse of the callback's parameter
                // order.
                NearByRequest request = new NearByRequest(NearByRequest.NearByType.USER, longitude, latitude,
                        page);
                // Each filter key is added only when its value is set.
                if (sexFilter != null) {
                    request.addFilter("sex", sexFilter);
                }
                if (ageFilter != null) {
                    request.addFilter("born", ageFilter);
                }
                if (handicapFilter != null) {
                    request.addFilter("balllevel", handicapFilter);
                }
                // The coach key is only ever sent as Y; when isCoach is false nothing is sent for
                // it.
                if (isCoach) {
                    request.addFilter("coach", "Y");
                }
                // This local adapter parses the response into NearByContactResponse and shadows
                // the list adapter field inside this callback.
                AbsConnectionAdapter<NearByContactResponse> adapter = new JsonConnectionAdapter<NearByContactResponse>
                        (request, NearByContactResponse.class);
                // Runs on the shared thread pool executor and passes this fragment as the
                // ConnectionListener whose callbacks handle the result.
                new NetAsyncTask("http://203.0.113.10/golf/interface/getBearbyInterface", adapter,
                        NearContactFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                LocationConstant.getInstance().getLocation(latitude, longitude);
            }
        });

    }

    @Override
    public void onAavatarClick(int position) {
        // Unlike onItemClick, this position is used as the adapter index with no one-step shift.
        // The contact opens in the profile screen.
        ContactInfo info = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("contact_info", info);
        startActivity(intent);
    }

    /**
     * 过滤按钮点击
     */
    public void onFilterBtnClick() {
        // A new dialog is made on each click, so it opens with its default selections, not with
        // the filters currently applied.
        FilterDialogFragment filterDialog = new FilterDialogFragment();
        filterDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        filterDialog.show(ft, "");
    }

    /**
     * Callback through which the single-choice dialog returns the text of the chosen option.
     */
    private interface OnFilterClickListener {
        void onFilterClick(String text);
    }

    /**
     * 过滤对话框
     */
    private class FilterDialogFragment extends DialogFragment implements View.OnClickListener {
        /**
         * Inner non-static class, so its buttons write the outer fragment's filter fields and list
         * directly. The select state of these views keeps common and coach mutually exclusive, and
         * likewise the three sex options.
         */
        private TextView commonText;
        private TextView coachText;
        private TextView allSexText;
        private TextView maleText;
        private TextView femaleText;
        private TextView ageText;
        private TextView handicapText;
        private View handicapView;
        /**
         * Supply the option texts for the age and handicap dialogs and map a chosen label text
         * back to the value sent as a filter. They are built from the profile_age and
         * profile_level arrays.
         */
        private ParameterTranslate ageTrans = new ParameterTranslate(R.array.profile_age, " ");
        private ParameterTranslate handicapTrans = new ParameterTranslate(R.array.profile_level, " ");

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Clears the window background so only the inflated layout's own background shows.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View view = inflater.inflate(R.layout.dialog_near_filter, container, false);
            commonText = (TextView) view.findViewById(R.id.common);
            // The initial state is common and all-sex selected, whatever the current filter fields
            // hold.
            commonText.setSelected(true);
            coachText = (TextView) view.findViewById(R.id.coach);
            allSexText = (TextView) view.findViewById(R.id.all_sex);
            maleText = (TextView) view.findViewById(R.id.male);
            femaleText = (TextView) view.findViewById(R.id.female);
            allSexText.setSelected(true);
            ageText = (TextView) view.findViewById(R.id.age_text);
            handicapText = (TextView) view.findViewById(R.id.handicap_text);
            handicapView = view.findViewById(R.id.handicap);

            commonText.setOnClickListener(this);
            coachText.setOnClickListener(this);
            allSexText.setOnClickListener(this);
            maleText.setOnClickListener(this);
            femaleText.setOnClickListener(this);
            view.findViewById(R.id.age).setOnClickListener(this);

            handicapView.setOnClickListener(this);

            view.findViewById(R.id.cancel).setOnClickListener(this);
            view.findViewById(R.id.all).setOnClickListener(this);
            view.findViewById(R.id.ok).setOnClickListener(this);

            return view;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Switching back to common re-enables the handicap row but keeps whatever text the
                // label already shows.
                case R.id.common:
                    commonText.setSelected(true);
                    coachText.setSelected(false);
                    handicapView.setEnabled(true);
                    break;
                // Choosing coach sets the handicap label to a preset text and disables the
                // handicap row, so OK encodes that preset as the handicap filter.
                case R.id.coach:
                    commonText.setSelected(false);
                    coachText.setSelected(true);
                    handicapText.setText("小于10");
                    handicapView.setEnabled(false);
                    break;
                // Exactly one of the three sex views stays selected, and OK reads which one.
                case R.id.all_sex:
                    allSexText.setSelected(true);
                    maleText.setSelected(false);
                    femaleText.setSelected(false);
                    break;
                case R.id.male:
                    allSexText.setSelected(false);
                    maleText.setSelected(true);
                    femaleText.setSelected(false);
                    break;
                case R.id.female:
                    allSexText.setSelected(false);
                    maleText.setSelected(false);
                    femaleText.setSelected(true);
                    break;
                // Opens a single-choice dialog over the age values. Its callback only changes the
                // label; the filter is set from that label when OK is pressed.
                case R.id.age:
                    SingleFilterDialogFragment singleDialog = new SingleFilterDialogFragment
                            (
                                    new OnFilterClickListener() {
                                        @Override
                                        public void onFilterClick(String text) {
                                            ageText.setText(text);
                                        }
                                    },
                                    ageTrans.getValues(),
                                    getString(R.string.age)
                            );
                    singleDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    singleDialog.show(ft, "");
                    break;
                // Works the same way as age, for handicap. Taps cannot reach it while the coach
                // option has the row disabled.
                case R.id.handicap:
                    singleDialog = new SingleFilterDialogFragment
                            (
                                    new OnFilterClickListener() {
                                        @Override
                                        public void onFilterClick(String text) {
                                            handicapText.setText(text);
                                        }
                                    },
                                    handicapTrans.getValues(),
                                    getString(R.string.handicap)
                            );
                    singleDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                    ft = getFragmentManager().beginTransaction();
                    singleDialog.show(ft, "");
                    break;

                case R.id.cancel:
                    dismiss();
                    break;
                // Clears every filter before starting the refresh, so the next request carries
                // only location and page.
                case R.id.all:
                    sexFilter = null;
                    ageFilter = null;
                    handicapFilter = null;
                    isCoach = false;

                    list.startUpdateImmediate();
                    dismiss();
                    break;
                case R.id.ok:
                    // Male gives M, female gives F, and all-sex clears the filter.
                    if (maleText.isSelected()) {
                        sexFilter = "M";
                    } else if (femaleText.isSelected()) {
                        sexFilter = "F";
                    } else {
                        sexFilter = null;
                    }

                    // Age and handicap come from the label texts, mapped back through the same
                    // translators that supplied the dialog options.
                    ageFilter = ageTrans.encodeValue(ageText.getText().toString());
                    handicapFilter = handicapTrans.encodeValue(handicapText.getText().toString());
                    if (coachText.isSelected()) {
                        isCoach = true;
                    } else {
                        isCoach = false;
                    }

                    // Every filter field is set before the refresh starts, so the request built in
                    // getNearContactList sees the new values.
                    list.startUpdateImmediate();
                    dismiss();
                    break;
            }
        }
    }

    /**
     * 过滤对话框
     */
    private class SingleFilterDialogFragment extends DialogFragment implements View.OnClickListener {
        /**
         * The listener gets the chosen text on OK. strArray needs at least five entries, one for
         * each option view s1 to s5, or onCreateView throws ArrayIndexOutOfBoundsException.
         */
        private OnFilterClickListener listener;
        private String titleStr;
        private String[] strArray;
        private TextView selectedText;

        private SingleFilterDialogFragment(OnFilterClickListener listener, String[] strArray, String title) {
            this.listener = listener;
            this.titleStr = title;
            this.strArray = strArray;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View view = inflater.inflate(R.layout.dialog_single_filter, container, false);

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(titleStr);
            TextView allText = (TextView) view.findViewById(R.id.all);
            // selectedText tracks the single selected option and starts at the all view.
            selectedText = allText;
            selectedText.setSelected(true);
            TextView s1 = (TextView) view.findViewById(R.id.s1);
            s1.setText(strArray[0]);
            TextView s2 = (TextView) view.findViewById(R.id.s2);
            s2.setText(strArray[1]);
            TextView s3 = (TextView) view.findViewById(R.id.s3);
            s3.setText(strArray[2]);
            TextView s4 = (TextView) view.findViewById(R.id.s4);
            s4.setText(strArray[3]);
            TextView s5 = (TextView) view.findViewById(R.id.s5);
            s5.setText(strArray[4]);

            allText.setOnClickListener(this);
            view.findViewById(R.id.s1).setOnClickListener(this);
            view.findViewById(R.id.s2).setOnClickListener(this);
            view.findViewById(R.id.s3).setOnClickListener(this);
            view.findViewById(R.id.s4).setOnClickListener(this);
            view.findViewById(R.id.s5).setOnClickListener(this);
            view.findViewById(R.id.cancel).setOnClickListener(this);
            view.findViewById(R.id.ok).setOnClickListener(this);

            return view;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Any option tap moves the selection: the old view is deselected and the tapped
                // one becomes selectedText, so only one option is selected at a time.
                case R.id.all:
                case R.id.s1:
                case R.id.s2:
                case R.id.s3:
                case R.id.s4:
                case R.id.s5:
                    selectedText.setSelected(false);
                    v.setSelected(true);
                    selectedText = (TextView) v;
                    break;

                case R.id.cancel:
                    dismiss();
                    break;
                case R.id.ok:
                    // OK hands back the selected view's text, which is the all view's own text if
                    // nothing else was chosen. Cancel closes without calling the listener.
                    if (listener != null) {
                        listener.onFilterClick(selectedText.getText().toString());
                    }

                    dismiss();
                    break;
            }
        }
    }
}
