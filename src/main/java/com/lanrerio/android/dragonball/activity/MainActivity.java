/*
 * Hosts the app's five bottom tabs and switches between their fragments, adding each fragment to
 * the container only the first time it is shown. On create it checks the user profile and starts
 * location. For a logged-in user it asks GolfService to set up group chats. It then builds the
 * tabs, listens for two unread counts and calls AppUpdateCenter. A welcome image covers the screen
 * for one second and then fades, and the guide opens once per guide version. When a tab's
 * authority check fails, login starts and the tab bar goes back to the previous tab, as it also
 * does after a successful login.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrerio.android.dragonball.AuthorityFragment;
import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.appupdate.core.AppUpdateCenter;
import com.lanrerio.android.dragonball.constant.LocationConstant;
import com.lanrerio.android.dragonball.customview.TabView;
import com.lanrerio.android.dragonball.fragment.ContactFragment;
import com.lanrerio.android.dragonball.fragment.DiscoveryFragment;
import com.lanrerio.android.dragonball.fragment.MineFragment;
import com.lanrerio.android.dragonball.fragment.NearFragment;
import com.lanrerio.android.dragonball.fragment.ThreadFragment;
import com.lanrerio.android.dragonball.service.GolfService;
import com.lanrerio.android.dragonball.unread.UnreadCenter;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;

/**
 * 主界面
 *
 */
public class MainActivity extends BaseActivity implements TabView.OnTabChangedListener, AuthorityFragment.OnAuthorityVerifyListener, UnreadCenter.OnUnreadChangeListener, UserManager.LoginAction {
    /**
     * 指引界面版本
     */
    private static final int GUIDE_VERSION = 1;
    /**
     * Stores the guide version last shown; a missing key reads as 0, so a fresh install sees the
     * guide.
     */
    private static final String KEY_GUIDE_VERSION = "guide_version";

    /**
     * lastIndex keeps the tab selected before the latest switch, so failed authority checks and
     * finished logins can return to it.
     */
    private int currentIndex, lastIndex;
    /** 是否显示过相应的Fragment */
    private byte indexFlag = 0;
    private ImageView welcomeIv;
    private TabView tabView;
    private TextView messageRed, sysmessageRed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView builds every tab anew and the tab bar reaches only those, so the tabs and
        // dialogs that Android would restore with a recreated screen are not asked for.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        UserManager.getInstance().checkProfile(); // 检查用户信息是否有所缺失
        LocationConstant.getInstance().initLocation();

        // Group chats are set up in GolfService only for a logged-in user, and the Intent is built
        // on the application context.
        if (UserManager.getInstance().isLogIn()) {
            Intent intent = new Intent(DragonBallApplication.getInstance(), GolfService.class);
            intent.setAction("init_multichat");
            DragonBallApplication.getInstance().startService(intent); // 在服务中初始化群聊
        }

        initView();

        // 注册未读的监听
        UnreadCenter.getInstance().registeUnreadListener(1, this);
        UnreadCenter.getInstance().registeUnreadListener(2, this);

        AppUpdateCenter.getInstance().update(true, false);
    }

    private boolean showGuide() {
        SharedPreferences sp = SharedPreferencesManager.getInstance().getGlobalSharedPreference();
        int version = sp.getInt(KEY_GUIDE_VERSION, 0);
        // The version is saved before returning true, so the guide shows once per GUIDE_VERSION
        // value; raising GUIDE_VERSION to 2 would show it again to users who stored 1.
        if (version < GUIDE_VERSION) {
            sp.edit().putInt(KEY_GUIDE_VERSION, GUIDE_VERSION).apply();
            return true;
        }
        return false;
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(this);

        tabView = (TabView) findViewById(R.id.tab);
        // 附近界面
        NearFragment nearFragment = new NearFragment();
        // nearFragment is kept in a local because it is the one fragment added to the container up
        // front.
        tabView.addTab(R.drawable.selector_tab_near, R.string.near, nearFragment);
        // 发现界面
        tabView.addTab(R.drawable.selector_tab_discovery, R.string.discovery, new DiscoveryFragment());
        // 消息界面, 显示红点小红点
        View view = inflater.inflate(R.layout.layout_red_dot_tab, null);
        TextView name = (TextView) view.findViewById(R.id.tab_name);
        name.setText(R.string.message);
        Drawable drawable = getResources().getDrawable(R.drawable.selector_tab_message);
        name.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        // Each red-dot tab keeps its dot view in a field, so onUnreadChanged can update it; the
        // message and mine tabs get one each.
        messageRed = (TextView) view.findViewById(R.id.red_dot);
        tabView.addTab(view, new ThreadFragment(this));
        // 通讯录界面
        tabView.addTab(R.drawable.selector_tab_contact, R.string.contact, new ContactFragment(this));
        // “我的“界面, 显示红点小红点
        view = inflater.inflate(R.layout.layout_red_dot_tab, null);
        name = (TextView) view.findViewById(R.id.tab_name);
        name.setText(R.string.mine);
        drawable = getResources().getDrawable(R.drawable.selector_tab_mine);
        name.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        sysmessageRed = (TextView) view.findViewById(R.id.red_dot);
        tabView.addTab(view, new MineFragment(this));

        tabView.setOnTabChangedListener(this);

        // 初始化显示
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Only the first tab's fragment is added here; bit 0 of indexFlag marks it, so
        // onTabChanged does not add it a second time.
        transaction.add(R.id.fragment_container, nearFragment);
        transaction.commit();
        indexFlag = (byte) (indexFlag | (1 << 0));

        welcomeIv = (ImageView) findViewById(R.id.welcome);
        // After a one-second delay the guide may open and the welcome image fades out over one
        // second; it is set invisible at once, so it stays hidden after the fade ends.
        welcomeIv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showGuide()) {
                    // 显示指引界面
                    startActivity(new Intent(MainActivity.this, GuideActivity.class));
                }
                AlphaAnimation animation = new AlphaAnimation(1F, 0F);
                animation.setDuration(1000);
                welcomeIv.startAnimation(animation);
                welcomeIv.setVisibility(View.INVISIBLE);
            }
        }, 1000);
    }

    @Override
    public void onTabChanged(Fragment current, Fragment click, int index) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // indexFlag is a bit mask with bit i set once tab i's fragment is added. For example,
        // first tapping tab 3 with flag 00001 adds the fragment and sets the flag to 01001, while
        // later taps only show and hide. A byte holds bits for up to eight tabs.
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

    @Override
    public void onAuthorityVerifyFailed(int responseCode) {
        switch (responseCode) {
            // Only response code 1 is handled: login starts, and the tab bar goes back to the tab
            // shown before the failed one.
            case 1 :
                UserManager.getInstance().startLogIn(this);
                tabView.setSelectedTab(lastIndex);
                break;
        }
    }

    @Override
    public void onUnreadChanged(int type, int unreadCount) {
        TextView tv = null;
        switch (type) {
            case 1 :
                tv = messageRed;
                break;

            case 2 :
                tv = sysmessageRed;
                break;
        }
        // An unknown type leaves tv null and changes nothing; a count of 0 or less hides the dot,
        // and a positive count shows it with the number.
        if (tv != null) {
            if (unreadCount > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(String.valueOf(unreadCount));
            }
            else {
                tv.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onLoginSuccessAction() {
        // After login the tab bar returns to lastIndex, as it does when an authority check fails.
        tabView.setSelectedTab(lastIndex);
    }
}
