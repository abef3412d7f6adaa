/*
 * Shows one game's details and lets the current user join, quit or cancel it. The game id comes
 * from the intent, either inside a serialized list item, whose fields fill the views at once, or
 * as a bare id; either way a detail request follows and setData repaints everything from the
 * reply. The field requestCode holds the action the single button will start next: onClick
 * dispatches on it, and onSuccess switches on the code each NetAsyncTask was given. The shared
 * progressDialog is shown before join, quit and cancel requests and dismissed in the callbacks.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.MultichatPhotoWallAdapter;
import com.lanrerio.android.dragonball.adapter.SimpleContactListAdapter;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.TriParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GameInfo;
import com.lanrerio.android.dragonball.bean.net.GameInfoRequest;
import com.lanrerio.android.dragonball.bean.net.GameInfoResponse;
import com.lanrerio.android.dragonball.bean.net.GameListResponse;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.fragment.MessageDialogFragment;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GameInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener, ConnectionListener,
        android.view.View.OnClickListener {

    /**
     * Each code serves two roles: it tags a NetAsyncTask so onSuccess can route the reply, and the
     * JOIN, QUIT and CANCEL values are stored in requestCode as the button's pending action. The
     * value 0 is only ever used to tag detail fetches.
     */
    private static final int REQUEST_CODE_GET_GAME_INFO = 0;
    private static final int REQUEST_CODE_JOIN = 1;
    private static final int REQUEST_CODE_QUIT = 2;
    private static final int REQUEST_CODE_CANCEL = 3;
	private MultichatPhotoWallAdapter adapter;
    private TextView courseTv;
    private TextView timeTv;
    private TextView dateTv;
    private TextView priceTv;
    private TextView priceDetailTv;
    private TextView payTypeTv;
    private TextView gameTypeTv;
    private TextView demandTv;
    private TextView descriptionTv;
    private TextView btn;
    private String ballId;
    private ProgressDialog progressDialog;
    /**
     * Translators from server codes to display text, used only by setData; each is built from a
     * string-array resource.
     */
    private ParameterTranslate payTrans = new ParameterTranslate(R.array.pay_type_2, " ");
    private ParameterTranslate gameTrans = new ParameterTranslate(R.array.game_type, " ");
    private ParameterTranslate demandTrans = new ParameterTranslate(R.array.demand, " ");
    private TriParameterTranslate priceDetailTrans = new TriParameterTranslate(R.array.price_detail_type, " ");
    /**
     * Starts at 0, the detail-fetch code, which onClick ignores, so a tap before initData or
     * setData assigns an action does nothing. A disabled full, overdue or canceled button may keep
     * an older value.
     */
    private int requestCode;
    /**
     * Read from the intent; when true it overrides every other button state in both initData and
     * setData.
     */
    private boolean canceled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_info);
        initView();
        initData();
    }

    private void initView() {
        TitleView title = (TitleView) findViewById(R.id.title);
        title.setTitle(R.string.game_info);
        GridView photoWall = (GridView) findViewById(R.id.photo_wall);
		// A colour of 0 is fully transparent, so pressed grid cells show no highlight.
		photoWall.setSelector(new ColorDrawable(0));
        // Starts with no data; setData fills it once the players arrive.
        adapter = new MultichatPhotoWallAdapter(this, null);
		photoWall.setAdapter(adapter);
        photoWall.setOnItemClickListener(this);
        courseTv = (TextView) findViewById(R.id.course);
        dateTv = (TextView) findViewById(R.id.game_date);
        timeTv = (TextView) findViewById(R.id.game_time);
        priceTv = (TextView) findViewById(R.id.price);
        priceDetailTv = (TextView) findViewById(R.id.price_detail);
        payTypeTv = (TextView) findViewById(R.id.pay_type);
        gameTypeTv = (TextView) findViewById(R.id.game_type);
        demandTv = (TextView) findViewById(R.id.demand);
        descriptionTv = (TextView) findViewById(R.id.description);
        btn = (TextView) findViewById(R.id.btn);
        btn.setOnClickListener(this);
    }

    private void initData() {
        GameListResponse.GameItem gameItem = (GameListResponse.GameItem) getIntent().getSerializableExtra("game_item");
        canceled = getIntent().getBooleanExtra("canceled", false);
        // Without a usable list item, the "uid" extra is taken as the game id. If that is empty
        // too, the screen closes, since no request could be built.
        if (gameItem == null || TextUtils.isEmpty(gameItem.ballid)) {
        	String ballid = getIntent().getStringExtra("uid");
        	if (!TextUtils.isEmpty(ballid)) {
        		ballId = ballid;
				// Only the canceled state can be shown before details arrive. Otherwise the button
				// keeps its layout text and requestCode stays 0 until setData runs.
				if (canceled) {
					btn.setEnabled(false);
					btn.setText(R.string.event_canceled );
				}
        		getGameInfo();
        	} else {
        		finish();
        	}
        } else {
            ballId = gameItem.ballid;
            courseTv.setText(gameItem.cname);
            dateTv.setText(gameItem.bdate);
            timeTv.setText(gameItem.btime);
            descriptionTv.setText(gameItem.bintro);
            // The game's owner is offered cancel, and no one else is.
            if (gameItem.userid.equals(UserManager.getInstance().getUserId())) {
                btn.setText(R.string.cancel_game);
                requestCode = REQUEST_CODE_CANCEL;
            } else {
                // For example, anum 4 with pnum 4 counts as full: the button is disabled and
                // requestCode is left unchanged.
                if (gameItem.anum >= gameItem.pnum) {
                    btn.setEnabled(false);
                    btn.setText(R.string.event_full);
                } else {
                    btn.setText(R.string.join_game);
                    requestCode = REQUEST_CODE_JOIN;
                }
            }
            // Zero-padded year-month-day strings sort in date order, so a bdate earlier than today
            // compares lower and marks the game overdue. The same day still counts as open. This
            // relies on bdate using the same format.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            String ndate = sdf.format(date);
            if (ndate.compareTo(gameItem.bdate) > 0) {
    			btn.setEnabled(false);
    			btn.setText(R.string.event_overdue);
    		}
			// Checked last so it wins over the owner, full and overdue states set above.
			if (canceled) {
				btn.setEnabled(false);
				btn.setText(R.string.event_canceled );
			}
            // The list item fills only course, date, time and description here; the detail reply
            // supplies price, pay type, rules, demand and players.
            getGameInfo();
        }
    }

    private void getGameInfo() {
        // The request is keyed only by ballId. THREAD_POOL_EXECUTOR lets the task run alongside
        // other AsyncTasks instead of queueing on the serial default executor.
        AbsConnectionAdapter<GameInfoResponse> adapter = new JsonConnectionAdapter<GameInfoResponse>(
                new GameInfoRequest(ballId), GameInfoResponse.class);
        NetAsyncTask task = new NetAsyncTask(REQUEST_CODE_GET_GAME_INFO, null,
                "http://203.0.113.10/golf/interface/ballDetailInterface", adapter, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Tapping the current user's own avatar opens profile settings. Any other avatar opens
    	// that person's profile, using the cached contact or a bare ContactInfo that holds only
    	// the userid when none is cached.
    	MultichatContact contact = (MultichatContact) adapter.getItem(position);
    	if (contact.userid.equals(UserManager.getInstance().getUserId())) {
    		Intent intent = new Intent(this, ProfileSettingActivity.class);
            startActivity(intent);
    	} else {
    		ContactInfo info = ContactManager.getInstance().getContactInfo(contact.userid);
            if (info == null) {
                info = new ContactInfo();
                info.userid = contact.userid;
            }
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("contact_info", info);
            startActivity(intent);
    	}
    }

    @Override
    public void onSuccess(int requestCode, Object requestObject, Object responseObj) {
        // The parameter is the code the task was built with and shadows the field, which is why
        // the branches below write this.requestCode.
        switch (requestCode) {
        case REQUEST_CODE_GET_GAME_INFO:
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            GameInfoResponse response = (GameInfoResponse) responseObj;
            setData(response);
            break;
        case REQUEST_CODE_JOIN:
            // After a join the button flips to quit and the details are refetched. The progress
            // dialog from joinGame stays up until that refetch succeeds and the branch above
            // cancels it. RESULT_OK lets the caller know the game changed.
            btn.setText(R.string.quit_game);
            this.requestCode = REQUEST_CODE_QUIT;
            setResult(RESULT_OK);
            getGameInfo();
            break;
        case REQUEST_CODE_QUIT:
            btn.setText(R.string.join_game);
            this.requestCode = REQUEST_CODE_JOIN;
            setResult(RESULT_OK);
            getGameInfo();
            break;
        // A canceled game has nothing left to show, so the screen closes with RESULT_OK.
        case REQUEST_CODE_CANCEL:
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
            setResult(RESULT_OK);
            finish();
            break;
        default:
            break;
        }
    }

    private void setData(GameInfoResponse response) {
        GameInfo gameInfo = response.detail;
        List<GameInfoResponse.Player> playerList = response.player;
        boolean containme = false;
        List<SimpleContactListAdapter.SimpleContactSelectorAdapter> contacts = new ArrayList<SimpleContactListAdapter.SimpleContactSelectorAdapter>();
        // The current user's entry is inserted at index 0, so it shows first in the photo wall.
        // Finding it sets containme, which later chooses the quit action.
        for (int i=0; i<playerList.size(); i++) {
        	GameInfoResponse.Player player = playerList.get(i);
            MultichatContact contact = new MultichatContact();
            contact.photo = player.photo;
            contact.userid = player.userid;
            contact.aliasname = player.uname;
            if (player.userid.equals(UserManager.getInstance().getUserId())) {
                containme = true;
                contacts.add(0, contact);
            } else {
            	contacts.add(contact);
            }
        }
        adapter.setData(contacts);
        courseTv.setText(gameInfo.cname);
        dateTv.setText(gameInfo.bdate);
        timeTv.setText(gameInfo.btime);
        priceTv.setText(gameInfo.fee);
        // feecon is a comma-separated code list. Each code is translated and joined with "/", so
        // two codes give "X/Y", where X and Y are their marks. When feecon is empty, the view
        // keeps its previous text.
        if (!TextUtils.isEmpty(gameInfo.feecon)) {
        	String[] feeconArray = gameInfo.feecon.split(",");
            String priceDetail = "";
            for (int i=0; i<feeconArray.length; i++) {
            	String feecon = priceDetailTrans.getMark(feeconArray[i]);
            	priceDetail += (i > 0 ? "/" : "") + feecon;
            }
            priceDetailTv.setText(priceDetail);
        }
        payTypeTv.setText(payTrans.decodeCode(gameInfo.feetype));
        gameTypeTv.setText(gameTrans.decodeCode(gameInfo.brule));
        demandTv.setText(demandTrans.decodeCode(gameInfo.breq));
        descriptionTv.setText(gameInfo.bintro);
        // Priority: owner gets cancel, participant gets quit, a full game gets a disabled button,
        // and anyone else gets join. The overdue and canceled checks below then override all of
        // these.
        if (gameInfo.userid.equals(UserManager.getInstance().getUserId())) {
        	btn.setEnabled(true);
        	btn.setText(R.string.cancel_game);
        	requestCode = REQUEST_CODE_CANCEL;
        } else if (containme) {
        	btn.setEnabled(true);
        	btn.setText(R.string.quit_game);
        	requestCode = REQUEST_CODE_QUIT;
        } else {
        	if (gameInfo.anum >= gameInfo.pnum) {
    			btn.setEnabled(false);
    			btn.setText(R.string.event_full);
    		} else {
		    	btn.setEnabled(true);
	        	btn.setText(R.string.join_game);
	        	requestCode = REQUEST_CODE_JOIN;
    		}
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		String ndate = sdf.format(date);
		if (ndate.compareTo(gameInfo.bdate) > 0) {
			btn.setEnabled(false);
			btn.setText(R.string.event_overdue);
		}
		if (canceled) {
			btn.setEnabled(false);
			btn.setText(R.string.event_canceled );
		}
    }

    @Override
    public void onError(int requestCode, Object requestObject, DBHttpResponse response) {
        // Any failed request ends here, so the dialog is dismissed whichever action was running;
        // the server's msg is shown as the toast.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        Toast.makeText(this, response.msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onException(int requestCode, Object requestObject, int responseCode) {
        // The HTTP response code is formatted into the net_exception string for the toast.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        Toast.makeText(this, getString(R.string.net_exception, responseCode), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the stored pending action, not on the clicked view. Joining needs a login;
        // when logged out, joinGame runs from the login-success callback instead.
        switch (requestCode) {
        case REQUEST_CODE_JOIN:
            if (UserManager.getInstance().isLogIn()) {
                joinGame();
            } else {
                UserManager.getInstance().startLogIn(new UserManager.LoginAction() {
                    @Override
                    public void onLoginSuccessAction() {
                        joinGame();
                    }
                });
            }
            break;
        case REQUEST_CODE_QUIT:
            quitGame();
            break;
        case REQUEST_CODE_CANCEL:
            cancelGame();
            break;
        default:
            break;
        }
    }

    private void cancelGame() {
        MessageDialogFragment mdf = new MessageDialogFragment();
        // Button id 0 sends the cancel request; any other id just dismisses the dialog without a
        // request.
        mdf.setOnButtonClickListener(new MessageDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(int id) {
                switch (id) {
                case 0:
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                    // Any earlier dialog is dismissed first, so only one is ever tracked in the
                    // field.
                    progressDialog = new ProgressDialog(GameInfoActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
                            new GameInfoRequest(ballId), DBHttpResponse.class);
                    // The field here holds CANCEL, so the reply reaches the cancel branch of
                    // onSuccess.
                    NetAsyncTask task = new NetAsyncTask(requestCode, null,
                            "http://203.0.113.10/golf/interface/cancelBallInterface", adapter, GameInfoActivity.this);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                default:
                    break;
                }
            }
        });
        mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.confirm));
        bundle.putString("message", getString(R.string.game_cancel_confirm));
        mdf.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        mdf.show(ft, "");
    }

    private void quitGame() {
        MessageDialogFragment mdf = new MessageDialogFragment();
        // Same confirmation flow as cancelGame, except that id 0 sends the exit request.
        mdf.setOnButtonClickListener(new MessageDialogFragment.OnButtonClickListener() {
            @Override
            public void onButtonClick(int id) {
                switch (id) {
                case 0:
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog = null;
                    }
                    progressDialog = new ProgressDialog(GameInfoActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
                            new GameInfoRequest(ballId), DBHttpResponse.class);
                    // The field holds QUIT here, so a success flips the button back to join.
                    NetAsyncTask task = new NetAsyncTask(requestCode, null,
                            "http://203.0.113.10/golf/interface/exitBallInterface", adapter, GameInfoActivity.this);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                default:
                    break;
                }
            }
        });
        mdf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.confirm));
        bundle.putString("message", getString(R.string.game_quit_confirm));
        mdf.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        mdf.show(ft, "");
    }

    /**
     * Unlike quit and cancel, joining asks for no confirmation. The dialog stays until the detail
     * refetch started by onSuccess, or an error callback, dismisses it.
     */
    private void joinGame() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
        AbsConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(new GameInfoRequest(
                ballId), DBHttpResponse.class);
        // The field holds JOIN here, so onSuccess routes the reply to the join branch.
        NetAsyncTask task = new NetAsyncTask(requestCode, null, "http://203.0.113.10/golf/interface/joinBallInterface",
                adapter, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
