/*
 * Shows a game list through a GameListFragment and lets the user change its sort order with three
 * tabs or create a new game. selectedTv tracks the highlighted tab; tapping another tab moves the
 * highlight, sets the fragment's order code and reloads the list. Creating a game needs a login,
 * and a RESULT_OK from the create screen, or from any screen it starts for a result, reloads the
 * list.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.GameListFragment;
import com.lanrerio.android.dragonball.user.UserManager;

public class GameListActivity extends BaseActivity implements TitleView.OnTitleViewClickListener, View.OnClickListener {

    private GameListFragment fragment;
    private TextView postOrderTv;
    private TextView courseOrderTv;
    private TextView priceOrderTv;
    private TextView selectedTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_list);
        initView();
    }

    private void initView() {
        TitleView title = (TitleView) findViewById(R.id.title);
        title.setTitle(R.string.game);
        title.setTextBtn(R.string.create);
        title.setOnTitleViewClickListener(this);
        // The second argument equals the code the post-order tab sets, which matches that tab
        // being selected at start.
        fragment = new GameListFragment("A", "1");
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        // Replacing drops the list that Android restored with a recreated activity.
        trans.replace(R.id.fragment_container, fragment);
        // This commits without throwing even if the activity state has already been saved.
        trans.commitAllowingStateLoss();
        postOrderTv = (TextView) findViewById(R.id.post_order);
        courseOrderTv = (TextView) findViewById(R.id.course_order);
        priceOrderTv = (TextView) findViewById(R.id.price_order);
        selectedTv = postOrderTv;
        selectedTv.setSelected(true);
        postOrderTv.setOnClickListener(this);
        courseOrderTv.setOnClickListener(this);
        priceOrderTv.setOnClickListener(this);
    }

    @Override
    public void onTextBtnClick(View view) {
        if (UserManager.getInstance().isLogIn()) {
            // The request code 0 is not checked later, since onActivityResult looks only at
            // resultCode.
            startActivityForResult(new Intent(this, CreateGameActivity.class), 0);
        } else {
            UserManager.getInstance().startLogIn(new UserManager.LoginAction() {
                @Override
                public void onLoginSuccessAction() {
                    startActivityForResult(new Intent(GameListActivity.this, CreateGameActivity.class), 0);
                }
            });
        }
    }

    @Override
    public void onImageBtnClick(View view) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK reloads the list.
        if (resultCode == RESULT_OK) {
            fragment.refreshGameList();
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the tab that is already selected does nothing, and the list does not reload.
        if (v != selectedTv) {
            selectedTv.setSelected(false);
            selectedTv = (TextView) v;
            selectedTv.setSelected(true);
            switch (v.getId()) {
            case R.id.post_order:
                fragment.setOrder("1");
                break;
            case R.id.course_order:
                fragment.setOrder("3");
                break;
            case R.id.price_order:
                fragment.setOrder("4");
                break;
            default:
                break;
            }
            fragment.refreshGameList();
        }
    }
}
