/*
 * Lets the user build a list of player names and hand it back to the caller. The list starts from
 * the launching intent's "player_array" extra. The confirm button appends the typed name, tapping
 * a row opens ModifyDialogFragment to rename it, and the title's text button finishes with
 * RESULT_OK and the current names under the same key. On recreation, the names saved in
 * onSaveInstanceState are written back into the intent before initView reads it, so first launch
 * and restore go through one path. The dialog changes the list by reaching into the activity's
 * adapter.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.PlayerListAdapter;
import com.lanrerio.android.dragonball.customview.TitleView;

import java.util.ArrayList;

public class AddPlayerActivity extends BaseActivity implements View.OnClickListener,
        TitleView.OnTitleViewClickListener, AdapterView.OnItemClickListener{

    private EditText playerEt;
    /**
     * Single owner of the current names; saving, the result intent and the rename dialog all read
     * or change the list through it.
     */
    private PlayerListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A recreated screen lists the names entered so far, not the ones it was opened with.
            getIntent().putStringArrayListExtra("player_array", savedInstanceState.getStringArrayList("player_array"));
        }
        setContentView(R.layout.activity_add_player);
        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key onCreate reads back, so the restored list replaces the intent's
        // original names.
        outState.putStringArrayList("player_array", (ArrayList) adapter.getData());
    }

    private void initView()
    {
        TitleView title = (TitleView)findViewById(R.id.title);
        title.setTitle(R.string.player_name);
        title.setTextBtn(R.string.complete);
        title.setOnTitleViewClickListener(this);
        playerEt = (EditText)findViewById(R.id.name_edit);

        Intent intent = getIntent();
        // Stays null if there is no intent or no such extra, and the adapter is handed that null
        // as it is.
        ArrayList<String> playerArray = null;
        if (intent != null) {
            playerArray = intent.getStringArrayListExtra("player_array");
        }

        ListView list = (ListView)findViewById(R.id.player_list);
        adapter = new PlayerListAdapter(this, playerArray);
        list.setOnItemClickListener(this);
        list.setAdapter(adapter);

        findViewById(R.id.confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An empty field adds nothing, and after adding, the field is cleared for the next name. A
        // name of only spaces is not empty to TextUtils.isEmpty and is added.
        if (!TextUtils.isEmpty(playerEt.getText().toString())) {
            String player = playerEt.getText().toString();
            adapter.addData(player);
            playerEt.setText(null);
        }
    }

    @Override
    public void onTextBtnClick(View view) {
        Intent intent = new Intent();
        // Sends back every name now in the adapter, renamed ones included.
        intent.putStringArrayListExtra("player_array", (ArrayList)adapter.getData());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onImageBtnClick(View view) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped name goes to the dialog, which later passes it with the new name to
        // adapter.setData.
        String name  = adapter.getItem(position);
        ModifyDialogFragment pdf = new ModifyDialogFragment(name);
        // Theme 0 leaves the dialog on the default theme for the no-title style.
        pdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        pdf.show(ft, "");
    }


    /**
     * Static and public, keeping the original name in its saved state, so Android can recreate it
     * with its activity; it reaches the activity's adapter through getActivity().
     */
    public static class ModifyDialogFragment extends DialogFragment implements View.OnClickListener {
        private EditText nameEt;
        private String orgStr;

        /**
         * Used when Android recreates the dialog; orgStr then comes from the "player_name" entry
         * in onCreate.
         */
        public ModifyDialogFragment() {
        }

        public ModifyDialogFragment(String name) {
            orgStr = name;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                orgStr = savedInstanceState.getString("player_name");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("player_name", orgStr);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // ColorDrawable(0) is fully transparent, so only the inflated layout is visible, not
            // the window's default background.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
            View view = inflater.inflate(R.layout.dialog_modify_player, container, false);
            nameEt = (EditText)view.findViewById(R.id.modify);

            view.findViewById(R.id.cancel).setOnClickListener(this);
            view.findViewById(R.id.ok).setOnClickListener(this);

            return view;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.cancel:
                    dismiss();
                    break;

                case R.id.ok:{
                    String name = nameEt.getText().toString();
                    // An empty entry keeps the dialog open. Otherwise the dialog closes, and the
                    // adapter changes only if the name differs: with orgStr "A", typing "B" calls
                    // setData("A", "B"), while typing "A" just dismisses.
                    if (!TextUtils.isEmpty(name)) {
                        if (!name.equals(orgStr)) {
                            ((AddPlayerActivity) getActivity()).adapter.setData(orgStr, name);
                        }
                        dismiss();
                    }
                }
                    break;
            }
        }
    }
}
