/*
 * Shows another user's profile, starting from a serialized ContactInfo passed in the intent. It
 * then refreshes that profile from the server and loads the user's photo wall, each through a
 * NetAsyncTask whose result returns to onSuccess, onError or onException, tagged with a request
 * code. Follow, block, nickname and approval actions each post a request; most successes re-fetch
 * the profile so bindView redraws from fresh data. The fields contactInfo, progressDialog and
 * nickName are shared between click handlers and callbacks: contactInfo is replaced on each
 * profile reload, and progressDialog is shown before a blocking request and cancelled when a
 * callback arrives. The islogin flag decides whether an action runs at once or only after a login.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.AuthorityActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.PhotoWallGridAdapter;
import com.lanrerio.android.dragonball.bean.AvatarInfo;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.AddGroupUserRequest;
import com.lanrerio.android.dragonball.bean.net.AddTeamUserRequest;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GetPhotoRequest;
import com.lanrerio.android.dragonball.bean.net.GetPhotoResponse;
import com.lanrerio.android.dragonball.bean.net.GetProfileRequest;
import com.lanrerio.android.dragonball.bean.net.NicknameSettingRequest;
import com.lanrerio.android.dragonball.bean.net.ProfileResponse;
import com.lanrerio.android.dragonball.bean.net.RelationRequest;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.contact.ContactService;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.database.SystemMessageDao;
import com.lanrerio.android.dragonball.fragment.EditDialogFragment;
import com.lanrerio.android.dragonball.fragment.MenuDialogFragment;
import com.lanrerio.android.dragonball.msgcenter.SysMessage;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.user.UserType;
import com.lanrerio.android.dragonball.utils.ChatUtil;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;
import com.lanrerio.android.dragonball.xmpp.CommandMessageExtension;
import com.lanrerio.android.dragonball.xmpp.XmppNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own listener for network results, view clicks, photo taps, title buttons, the menu
 * dialog and the nickname dialog, so every callback reads and writes the same instance fields.
 */
public class ProfileActivity extends AuthorityActivity implements ConnectionListener,
        View.OnClickListener, AdapterView.OnItemClickListener, TitleView.OnTitleViewClickListener,
        MenuDialogFragment.OnSingleChoiceClickListener, EditDialogFragment.OnTextEditListener {

    /**
     * Each code travels with its NetAsyncTask and comes back to the callbacks, where onSuccess
     * switches on it, so the codes must stay distinct; follow and cancel-follow, and block and
     * cancel-block, use separate codes so each success shows its own toast and XMPP command.
     */
    private static final int REQUEST_CODE_GET_PROFILE = 0;
    private static final int REQUEST_CODE_FOLLOW = 1;
    private static final int REQUEST_CODE_GET_PHOTO = 2;
    private static final int REQUEST_CODE_SET_NICKNAME = 3;
    private static final int REQUEST_CODE_CANCEL_FOLLOW = 4;
    private static final int REQUEST_CODE_BLOCK = 5;
    private static final int REQUEST_CODE_CANCEL_BLOCK = 6;
    private static final int REQUEST_CODE_JOIN_MULTICHAT = 7;

    private TitleView title;
    private TextView sexText;
    private TextView constellationText;
    private TextView signText;
    private TextView ballAgeText;
    private TextView handicapText;
    private TextView occupationText;
    private TextView blockText;
    private View blockView;
    private View followView;

    private PhotoWallGridAdapter adapter;
    private ContactInfo contactInfo;
    private ProgressDialog progressDialog;
    private String nickName;
    private SysMessage message;

    /**
     * bindView uses these translators' decodeCode to turn the coded born, balllevel, occupation
     * and star fields into display text from the named string-array resources.
     */
    private ParameterTranslate ageTrans = new ParameterTranslate(R.array.profile_age, " ");
    private ParameterTranslate handicapTrans = new ParameterTranslate(R.array.profile_level, " ");
    private ParameterTranslate occupationTrans = new ParameterTranslate(R.array.profile_occupation, " ");
    private ParameterTranslate constellationTrans = new ParameterTranslate(R.array.profile_constellation, " ");

    /**
     * Starts true and is cleared only by onAuthorityVerifyFailed; the follow, block and "more"
     * handlers check it and, when false, defer their action to a login-success callback that sets
     * it back to true.
     */
    private boolean islogin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        contactInfo = (ContactInfo) getIntent().getSerializableExtra("contact_info");
        // With no contact or an empty userid the activity closes before any view lookup, so none
        // of the requests below are sent.
        if (contactInfo == null || TextUtils.isEmpty(contactInfo.userid)) {
            finish();
        } else {
            // initView must run first because bindView writes to the views and grid adapter it
            // looks up, and reads the message field it sets.
            initView();
            bindView(contactInfo);
            // The profile and photo requests run in parallel on the thread pool, so their replies
            // can arrive in either order.
            getProfile();
            // This local connection adapter shadows the photo-wall grid adapter field only inside
            // this block.
            AbsConnectionAdapter<GetPhotoResponse> adapter = new JsonConnectionAdapter(
                    new GetPhotoRequest(contactInfo.userid, GetPhotoRequest.PhotoType.PHOTOWALL),
                    GetPhotoResponse.class
            );
            new NetAsyncTask(REQUEST_CODE_GET_PHOTO, null, "http://203.0.113.10/golf/interface/getFilePathInterface",
                    adapter, this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void initView() {
        // A non-null from_sys_message puts the screen in approval mode: only the approve button is
        // shown and wired, chat, follow and block get no listener, and bindView skips the "more"
        // title button.
        message = (SysMessage) getIntent().getSerializableExtra("from_sys_message");
        title = (TitleView) findViewById(R.id.title);
        GridView photoWall = (GridView) findViewById(R.id.photo_wall);
        // A colour-0 drawable makes the grid selector transparent, so tapping a photo shows no
        // highlight.
        photoWall.setSelector(new ColorDrawable(0));
        adapter = new PhotoWallGridAdapter(this, null);
        adapter.setHead(R.drawable.default_avatar);
        photoWall.setAdapter(adapter);
        photoWall.setOnItemClickListener(this);
        sexText = (TextView) findViewById(R.id.sex);
        constellationText = (TextView) findViewById(R.id.constellation);
        signText = (TextView) findViewById(R.id.sign);
        ballAgeText = (TextView) findViewById(R.id.ballage);
        handicapText = (TextView) findViewById(R.id.balllevel);
        occupationText = (TextView) findViewById(R.id.occupation);
        blockView = findViewById(R.id.block);
        followView = findViewById(R.id.follow);
        blockText = (TextView) findViewById(R.id.block_text);
        if (message != null) {
            TextView tv = (TextView) findViewById(R.id.approve);
            tv.setVisibility(View.VISIBLE);
            tv.setOnClickListener(this);
        } else {
            findViewById(R.id.chat).setOnClickListener(this);
            followView.setOnClickListener(this);
            blockView.setOnClickListener(this);
        }
    }

    /**
     * Runs at start and after every successful follow or block change; its reply replaces
     * contactInfo and rebinds the screen.
     */
    private void getProfile() {
        AbsConnectionAdapter<ProfileResponse> adapter = new JsonConnectionAdapter(
                new GetProfileRequest(contactInfo.userid), ProfileResponse.class
        );
        new NetAsyncTask(REQUEST_CODE_GET_PROFILE, null, "http://203.0.113.10/golf/interface/getPersonalProfile",
                adapter, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called first with the intent's contact and again with each refreshed one, so every view
     * state is set both ways (visible or gone, level 0 or 1) rather than only changed in one
     * direction.
     */
    private void bindView(ContactInfo contactInfo) {
        // The "more" button is added only for relations "1", "2" or "3" outside approval mode;
        // nothing here removes it on a later bind, and moreMenu shows nothing for other relations.
        if (message == null && ("1".equals(contactInfo.relation)
                || "2".equals(contactInfo.relation)
                || "3".equals(contactInfo.relation))) {
            title.setTextBtn(R.string.more);
            title.setOnTitleViewClickListener(this);
        }
        // A locally set nickname wins; otherwise ChatUtil builds the title from the userid and
        // alias.
        if (!TextUtils.isEmpty(contactInfo.nickname)) {
            title.setTitle(contactInfo.nickname);
        } else {
            title.setTitle(ChatUtil.getContactName(contactInfo.userid, contactInfo.aliasname));
        }
        // Adds the contact's own photo only while the wall is still empty, so a rebind after
        // photos have loaded does not add it a second time.
        if (!TextUtils.isEmpty(contactInfo.photo) && adapter.getPhotoList().size() == 0) {
            AvatarInfo info = new AvatarInfo();
            info.path = contactInfo.photo;
            adapter.addAvatar(info);
        }

        // "F" sets level 1 on both the background and the left compound drawable; any other value,
        // null included, sets level 0. This assumes the layout gives sexText a left drawable.
        if ("F".equals(contactInfo.sex)) {
            sexText.getBackground().setLevel(1);
            sexText.getCompoundDrawables()[0].setLevel(1);
        } else {
            sexText.getBackground().setLevel(0);
            sexText.getCompoundDrawables()[0].setLevel(0);
        }
        // The sex badge's text is the age label decoded from born, not a word for the sex.
        sexText.setText(ageTrans.decodeCode(contactInfo.born));
        constellationText.setText(constellationTrans.decodeCode(contactInfo.star));
        signText.setText(contactInfo.sign);
        ballAgeText.setText(contactInfo.ballage);
        // A coach flag of "Y" replaces the handicap label with the coach string.
        if ("Y".equals(contactInfo.coach)) {
            handicapText.setText(R.string.coach);
        } else {
            handicapText.setText(handicapTrans.decodeCode(contactInfo.balllevel));
        }
        occupationText.setText(occupationTrans.decodeCode(contactInfo.occupation));

        // Relations "1" and "2" hide the follow and block buttons
        if ("1".equals(contactInfo.relation)
                || "2".equals(contactInfo.relation)) {
            blockView.setVisibility(View.GONE);
            followView.setVisibility(View.GONE);
        } else {
            blockView.setVisibility(View.VISIBLE);
            followView.setVisibility(View.VISIBLE);
            // The label follows the same extrelation "1" test that onBlockClick and the menu use
            // to choose cancel-block, so the button text matches the action it triggers.
            if ("1".equals(contactInfo.extrelation)) {
                blockText.setText(R.string.cancel_block);
            } else {
                blockText.setText(R.string.block);
            }
        }
    }

    @Override
    public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
        switch (requestCode) {
            case REQUEST_CODE_GET_PROFILE:
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
                // The whole ContactInfo is replaced by the server's version, so later actions test
                // the refreshed relation and extrelation.
                contactInfo = ((ProfileResponse) responseObj).toContactInfo();
                // The refreshed contact is written through ContactService only if ContactManager
                // already knows it or extrelation is "1"; otherwise only the screen changes.
                if (ContactManager.getInstance().getContactInfo(contactInfo.userid) != null
                        || "1".equals(contactInfo.extrelation)) {
                    Intent intent = new Intent(this, ContactService.class);
                    intent.setAction("action_update_or_insert_contact");
                    intent.putExtra("contact_info", contactInfo);
                    startService(intent);
                }
                bindView(contactInfo);
                break;
            // The braces give each XMPP case its own scope for the extension variable.
            case REQUEST_CODE_FOLLOW: {
                // The progress dialog opened in changeRelation stays up here; the profile reload's
                // success branch, or an error callback, cancels it.
                getProfile();
                // Once the server accepts the follow, an XMPP command with operation "A" goes from
                // the current user to the contact; cancel-follow sends "B" the same way.
                CommandMessageExtension extension = new CommandMessageExtension();
                extension.to = contactInfo.userid;
                extension.from = UserManager.getInstance().getUserId();
                extension.setValue("operation", "A");
                XmppNetwork.getInstance().sendCommand(extension);
                Toast.makeText(this, R.string.follow_success, Toast.LENGTH_SHORT).show();
                break;
            }
            case REQUEST_CODE_GET_PHOTO:
                // If rows is null the wall keeps its current content; sorting relies on AvatarInfo
                // being Comparable.
                List<AvatarInfo> pathList = ((GetPhotoResponse) responseObj).rows;
                if (pathList != null) {
                    Collections.sort(pathList);
                    adapter.setAvatarList(pathList);
                }
                break;
            case REQUEST_CODE_SET_NICKNAME:
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
                // nickName was saved by onTextEdit before the request, and it reaches contactInfo
                // only now that the server has accepted it; unlike the profile reload, the stored
                // contact is updated only when ContactManager already holds it.
                contactInfo.nickname = nickName;
                bindView(contactInfo);
                if (ContactManager.getInstance().getContactInfo(contactInfo.userid) != null) {
                    Intent intent = new Intent(this, ContactService.class);
                    intent.setAction("action_update_or_insert_contact");
                    intent.putExtra("contact_info", contactInfo);
                    startService(intent);
                }
                Toast.makeText(this, R.string.set_nickname_success, Toast.LENGTH_SHORT).show();
                break;
            case REQUEST_CODE_CANCEL_FOLLOW: {
                getProfile();
                CommandMessageExtension extension = new CommandMessageExtension();
                extension.to = contactInfo.userid;
                extension.from = UserManager.getInstance().getUserId();
                extension.setValue("operation", "B");
                XmppNetwork.getInstance().sendCommand(extension);
                Toast.makeText(this, R.string.cancel_follow_success, Toast.LENGTH_SHORT).show();
                break;
            }
            case REQUEST_CODE_BLOCK:
                // Block and cancel-block send no XMPP command; they only re-fetch the profile,
                // which also closes the progress dialog.
                getProfile();
                Toast.makeText(this, R.string.block_success, Toast.LENGTH_SHORT).show();
                break;
            case REQUEST_CODE_CANCEL_BLOCK:
                getProfile();
                Toast.makeText(this, R.string.cancel_block_success, Toast.LENGTH_SHORT).show();
                break;
            case REQUEST_CODE_JOIN_MULTICHAT:
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
                // Approval is done, so the system message that opened this screen is deleted and
                // the screen closes.
                SystemMessageDao.getInstance().deleteMessage(message);
                finish();
                break;
        }
    }

    @Override
    public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
        // The dialog is cancelled whatever the request code, and the toast shows the server's
        // message text.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        Toast.makeText(this, response.msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onException(int requestCode, Object requestObject, int responseCode) {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        // The HTTP response code is formatted into the net_exception string.
        Toast.makeText(this, getString(R.string.net_exception, responseCode), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.follow:
                // When logged in the action runs at once and the inner break skips the login path;
                // otherwise startLogIn gets a callback that sets islogin and retries the same
                // action.
                if(islogin)
                {
                    onFollowClick();
                    break;
                }

                UserManager.getInstance().startLogIn(new UserManager.LoginAction() {
                    public  void  onLoginSuccessAction()
                    {
                        islogin = true;
                        onFollowClick();
                    }
                });
                break;
            case R.id.chat: {
                Intent intent = new Intent(this, ChatActivity.class);
                intent.putExtra("contact_info", contactInfo);
                startActivity(intent);
                break;
            }
            case R.id.block:
                if(islogin)
                {
                    onBlockClick();
                    break;
                }
                UserManager.getInstance().startLogIn(new UserManager.LoginAction() {
                    public  void  onLoginSuccessAction()
                    {
                        islogin = true;
                        onBlockClick();
                    }
                });

                break;
            case R.id.approve: {
                // Without a multichat_id the screen closes and no request is sent; ChatUtil.isTeam
                // picks the team or the group endpoint, and both report back under
                // REQUEST_CODE_JOIN_MULTICHAT.
                String multichatid = getIntent().getStringExtra("multichat_id");
                if (TextUtils.isEmpty(multichatid)) {
                    finish();
                } else {
                    // Non-cancelable so the user cannot act again until the join request answers.
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    if (ChatUtil.isTeam(multichatid)) {
                        AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter(
                                new AddTeamUserRequest(multichatid, new String[]{contactInfo.userid}),
                                DBHttpResponse.class
                        );
                        new NetAsyncTask(REQUEST_CODE_JOIN_MULTICHAT, null,
                                "http://203.0.113.10/golf/interface/addteamuserInterface", adapter, this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter(
                                new AddGroupUserRequest(multichatid, new String[]{contactInfo.userid}),
                                DBHttpResponse.class
                        );
                        new NetAsyncTask(REQUEST_CODE_JOIN_MULTICHAT, null,
                                "http://203.0.113.10/golf/interface/addgroupuserInterface", adapter, this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
                break;
            }
        }
    }

    private void onFollowClick() {
        int requestCode;
        RelationRequest.OperationType type;
        // Relation "1" or "2" cancels the follow; any other value, null included, follows.
        if ("1".equals(contactInfo.relation)
                || "2".equals(contactInfo.relation)) {
            type = RelationRequest.OperationType.CFOLLOW;
            requestCode = REQUEST_CODE_CANCEL_FOLLOW;
        } else {
            type = RelationRequest.OperationType.FOLLOW;
            requestCode = REQUEST_CODE_FOLLOW;
        }
        changeRelation(requestCode, type);
    }

    private void onBlockClick() {
        int requestCode;
        RelationRequest.OperationType type;
        // extrelation "1" cancels the block; any other value blocks.
        if ("1".equals(contactInfo.extrelation)) {
            type = RelationRequest.OperationType.CBLOCK;
            requestCode = REQUEST_CODE_CANCEL_BLOCK;
        } else {
            type = RelationRequest.OperationType.BLOCK;
            requestCode = REQUEST_CODE_BLOCK;
        }
        changeRelation(requestCode, type);
    }

    /**
     * Shared by the follow and block handlers and the menu: shows a non-cancelable dialog, then
     * posts a RelationRequest whose reply comes back under the given request code.
     */
    private void changeRelation(int requestCode, RelationRequest.OperationType type) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
        AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter(
                new RelationRequest(contactInfo.userid, type),
                DBHttpResponse.class
        );
        new NetAsyncTask(requestCode, null, "http://203.0.113.10/golf/interface/followInterface",
                adapter, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds the viewer list from grid items that have a non-empty path; each skipped item
        // before the tapped position moves picPos down one. Example: items [empty, a, b] with
        // position 2 give datas [a, b] and picPos 1, which points at b.
        int size = adapter.getCount();
        List<PictureViewActivity.PicViewData> datas = new ArrayList<PictureViewActivity.PicViewData>();
        int picPos = position;
        for (int i = 0; i < size; i++) {
            AvatarInfo info = adapter.getItem(i);
            if (info != null && !TextUtils.isEmpty(info.path)) {
                PictureViewActivity.PicViewData data = new PictureViewActivity.PicViewData();
                // Stored paths are relative, so the server base is prefixed for the viewer.
                data.url = "http://203.0.113.10/golf/" + info.path;
                datas.add(data);
            } else if (i < position) {
                picPos--;
            }
        }
        Intent intent = new Intent(this, PictureViewActivity.class);
        // datas was created as an ArrayList, so the raw cast holds; PicViewData must be Parcelable
        // for this extra.
        intent.putParcelableArrayListExtra("pic_view_data", (ArrayList) datas);
        intent.putExtra("pic_view_data_pos", picPos);
        startActivity(intent);
    }

    @Override
    public void onTextBtnClick(View view) {
        // Same login gate as the follow and block buttons, deferring the menu until a login
        // succeeds.
        if(islogin)
        {
            moreMenu();
                    return;
        }
        UserManager.getInstance().startLogIn(new UserManager.LoginAction() {
            public  void  onLoginSuccessAction()
            {
                islogin = true;
                moreMenu();
            }
        });
    }

    @Override
    public void onImageBtnClick(View view) {

    }

    /**
     * Relations "1" and "2" get four items (cancel-follow, block toggle, nickname, top toggle),
     * relation "3" gets nickname and the top toggle, and any other relation shows nothing. The top
     * toggle compares the single stored top_opposite_id with this contact.
     */
    private void moreMenu() {
        String[] menu;
        SharedPreferences sp = SharedPreferencesManager.getInstance().getSharedPreferences();
        String topid = sp.getString("top_opposite_id", "");
        if ("1".equals(contactInfo.relation)
                || "2".equals(contactInfo.relation)) {
            menu = new String[4];
            menu[0] = getString(R.string.cancel_follow);
            if ("1".equals(contactInfo.extrelation)) {
                menu[1] = getString(R.string.cancel_block);
            } else {
                menu[1] = getString(R.string.block);
            }
            menu[2] = getString(R.string.set_nickname);
            if (topid.equals(contactInfo.userid)) {
                menu[3] = getString(R.string.cancel_top_thread);
            } else {
                menu[3] = getString(R.string.top_thread);
            }
        } else if ("3".equals(contactInfo.relation)) {
            menu = new String[2];
            menu[0] = getString(R.string.set_nickname);
            if (topid.equals(contactInfo.userid)) {
                menu[1] = getString(R.string.cancel_top_thread);
            } else {
                menu[1] = getString(R.string.top_thread);
            }
        } else {
            return;
        }
        // The menu is copied into an ArrayList because the bundle's putStringArrayList needs one.
        ArrayList<String> menuItem = new ArrayList<String>();
        for (int i = 0; i < menu.length; i++) {
            menuItem.add(menu[i]);
        }
        android.app.FragmentManager fm = getFragmentManager();
        MenuDialogFragment mdf = new MenuDialogFragment(0);
        mdf.setOnSingleChoiceClickListener(this);
        mdf.setStyle(1, 0);
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.more));
        bundle.putStringArrayList("menu_item", menuItem);
        mdf.setArguments(bundle);
        FragmentTransaction ft = fm.beginTransaction();
        mdf.show(ft, "");
    }

    @Override
    public void onSingleChoiceClick(int id, Object obj, int position) {
        // The choice is matched by its text against the same string resources used to build the
        // menu. The final else catches both block labels and re-derives the direction from
        // extrelation, as onBlockClick does.
        String menu = obj.toString();
        if (getString(R.string.set_nickname).equals(menu)) {
            setNickName();
        } else if (getString(R.string.cancel_follow).equals(menu)) {
            changeRelation(REQUEST_CODE_CANCEL_FOLLOW, RelationRequest.OperationType.CFOLLOW);
        } else if (getString(R.string.top_thread).equals(menu)) {
            SharedPreferences sp = SharedPreferencesManager.getInstance().getSharedPreferences();
            // Only one top id is stored, so choosing this contact replaces any previous one; the
            // local broadcast tells other screens to refresh.
            sp.edit().putString("top_opposite_id", contactInfo.userid).apply();
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.sendBroadcast(new Intent("top_thread_changed"));
        } else if (getString(R.string.cancel_top_thread).equals(menu)) {
            SharedPreferences sp = SharedPreferencesManager.getInstance().getSharedPreferences();
            sp.edit().remove("top_opposite_id").apply();
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.sendBroadcast(new Intent("top_thread_changed"));
        } else {
            int requestCode;
            RelationRequest.OperationType type;
            if ("1".equals(contactInfo.extrelation)) {
                type = RelationRequest.OperationType.CBLOCK;
                requestCode = REQUEST_CODE_CANCEL_BLOCK;
            } else {
                type = RelationRequest.OperationType.BLOCK;
                requestCode = REQUEST_CODE_BLOCK;
            }
            changeRelation(requestCode, type);
        }
    }

    private void setNickName() {
        android.app.FragmentManager fm = getFragmentManager();
        EditDialogFragment edf = new EditDialogFragment();
        edf.setOnTextEditListener(this);
        edf.setStyle(1, 0);
        Bundle bundle = new Bundle();
        // The title is formatted with the contact's alias, and max_length 13 is passed to the
        // dialog.
        bundle.putString("title", getString(R.string.set_nickname_title, contactInfo.aliasname));
        bundle.putString("hint", getString(R.string.set_nickname));
        bundle.putInt("max_length", 13);
        edf.setArguments(bundle);
        FragmentTransaction ft = fm.beginTransaction();
        edf.show(ft, "");
    }

    @Override
    public void onTextEdit(String str) {
        // The typed text is kept in nickName for the success branch to apply; contactInfo is left
        // unchanged until the server confirms.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
        nickName = str;
        AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter(
                new NicknameSettingRequest(nickName, contactInfo.userid),
                DBHttpResponse.class
        );
        new NetAsyncTask(REQUEST_CODE_SET_NICKNAME, null,
                "http://203.0.113.10/golf/interface/updateNickNameInterface", adapter, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected UserType[] getAuthorityType() {
        return new UserType[]{UserType.USER};
    }

    @Override
    protected void  onAuthorityVerifyFailed(int code) {
        islogin = false;
    }
}
