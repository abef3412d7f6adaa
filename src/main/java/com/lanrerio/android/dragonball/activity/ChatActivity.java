/*
 * Shows one conversation, either with a single contact or a group, and lets the user send text,
 * photo and voice messages into it through XmppNetwork. The conversation partner comes from the
 * launching intent, which also gets or creates the thread row; a Cursor loader then feeds stored
 * messages into ChatListAdapter. Context menus and a batch panel share selectMessageList with
 * onActivityResult, which forwards the picked messages once a contact is chosen. Voice recording
 * is driven from dispatchTouchEvent, a 60-second CountDownTimer and the nested AudioRecorder. For
 * groups, a network request may show a banner for an upcoming event, and each dismissal is
 * remembered in shared preferences.
 */
package com.lanrerio.android.dragonball.activity;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrerio.android.dragonball.AuthorityActivity;
import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.adapter.ChatListAdapter;
import com.lanrerio.android.dragonball.adapter.OnAvatarClickListener;
import com.lanrerio.android.dragonball.adapter.OnAvatarLongClickListener;
import com.lanrerio.android.dragonball.avatar.AvatarUtil;
import com.lanrerio.android.dragonball.bean.ChatMessage;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MessageMime;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GroupEventListRequest;
import com.lanrerio.android.dragonball.bean.net.GroupEventListResponse;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.contact.ContactService;
import com.lanrerio.android.dragonball.customview.InputPanelView;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.database.MessageDao;
import com.lanrerio.android.dragonball.database.ThreadDao;
import com.lanrerio.android.dragonball.loader.ChatListLoader;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.user.UserType;
import com.lanrerio.android.dragonball.utils.AudioPlayer;
import com.lanrerio.android.dragonball.utils.ChatUtil;
import com.lanrerio.android.dragonball.utils.Directories;
import com.lanrerio.android.dragonball.utils.ImageUtil;
import com.lanrerio.android.dragonball.utils.LogUtil;
import com.lanrerio.android.dragonball.utils.NotificationUtil;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;
import com.lanrerio.android.dragonball.xmpp.XmppNetwork;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 聊天界面
 * 
 */
public class ChatActivity extends AuthorityActivity implements
		InputPanelView.OnInputPanelClickListener, LoaderManager.LoaderCallbacks<Cursor>,
		OnAvatarClickListener, View.OnClickListener, AdapterView.OnItemClickListener,
		TitleView.OnTitleViewClickListener, OnAvatarLongClickListener,
		InputPanelView.OnSelecteContactListener, ConnectionListener, UserManager.LoginAction {

	/**
	 * Window in which a dismissed event banner stays hidden: 12 × 60 × 60 × 1000 = 43,200,000 ms.
	 */
	private static final long HALF_DAY = 12 * 60 * 60 * 1000;// 半天

	/**
	 * Suffix appended to the group id to form the preferences key under which hideBanner stores
	 * "eventId timestamp" and showBanner reads it back.
	 */
	private static final String KEY_BANNER_INFO = "bannerinfo";

	/** 消息列表的加载id */
	private static final int LOADER_ID = 1;

	/** 多人会话详情的请求码 */
	private static final int REQUEST_CODE_MULTICHAT_INFO = 5;

	/** 选择联系人请求码 */
	private static final int REQUEST_CODE_SELECT_CONTACT = 6;

	/** 群组活动的请求码 */
	private static final int REQUEST_CODE_EVENT = 7;

	/** 分享单个的消息请求码 */
	private static final int REQUEST_CODE_FORWARD = 1;

	/** 分享多个的消息请求码 */
	private static final int REQUEST_CODE_MUTLI_FORWARD = 2;

	/** 拍照发送图片的请求码 */
	private static final int REQUEST_CODE_OPEN_CAMERA = 3;

	/** 从相册选择图片的请求码 */
	private static final int REQUEST_CODE_OPEN_GALLERY = 4;


	/** 会话id */
	private long threadId;

	/** 对方联系人的id */
	private String oppositeUid;

	/**
	 * Cursor adapter for the message list; also tracks batch selection and supplies the audio
	 * animation for a row.
	 */
	private ChatListAdapter adapter;

	private ListView chatList;

	private InputPanelView inputPanel;

	private TitleView title;

	/**
	 * Set by onCreateLoader; stays null until the first initLoader call, which is how initIntent
	 * tells a first launch from a reused activity.
	 */
	private ChatListLoader dataloader;

	/** 批量操作的面板 */
	private View batchOperationPanel;

	/** 存储选中的消息，用于批量操作 */
	private List<ChatMessage> selectMessageList;

	/**
	 * Caps a recording at 60 s and counts elapsed seconds into audioDuration; null whenever no
	 * recording is running.
	 */
	private CountDownTimer mCountDownTimer;

	/** 不为空时则当前是多人会话 */
	private MultiChatInfo multiChatInfo;

	/** 录音操作过程中的容器 */
	private View audioRecordContainer;

	private ImageView audioRecordImage;

	private TextView tipText;

	/**
	 * Non-null only while a recording is in progress; stopRecord and cancelRecord both null it
	 * after stopping.
	 */
	private AudioRecorder audioRecorder;

	/**
	 * Whole seconds recorded so far; stopRecord sends the clip only when this is at least 1.
	 */
	private int audioDuration;

	/**
	 * True from an ACTION_DOWN on the audio button until the matching ACTION_UP or the timer's
	 * end, so move and up events are treated as part of the recording gesture.
	 */
	private boolean audioBtnPressed;

	/**
	 * Event banner; its tag holds the GroupEvent being shown so hideBanner can record which event
	 * was dismissed.
	 */
	private View banner;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		initView();

		// The receiver is registered here and unregistered in onDestroy, so title and list refresh
		// while the screen exists even if paused.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

		IntentFilter filter = new IntentFilter(
				"action_contact_cache_changed");
		filter.addAction("multichat_changed");
		lbm.registerReceiver(receiver, filter);

		// initView must run first, because initIntent uses adapter, inputPanel and title.
		initIntent();

		// 移除这个会话的通知
		NotificationUtil.cancelNotification(threadId);

	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent makes initIntent, and a later login restart, read the new
		// conversation's extras.
		setIntent(intent);
		initIntent();
	}

	private void initIntent() {
		Intent intent = getIntent();
		// The partner id is taken from contact_info first, then multichat_info, then a plain "uid"
		// string extra.
		ContactInfo contactInfo = (ContactInfo) intent
				.getSerializableExtra("contact_info");
		multiChatInfo = (MultiChatInfo) intent
				.getSerializableExtra("multichat_info");

		if (contactInfo != null) {
			oppositeUid = contactInfo.userid;
		} else if (multiChatInfo != null) {
			oppositeUid = multiChatInfo.groupid;
		} else {
			oppositeUid = getIntent().getStringExtra("uid");
		}

		// Without a partner id there is no thread to open, so the screen closes at once.
		if (TextUtils.isEmpty(oppositeUid)) {
			finish();
			return;
		}

		// Only group chats get long-press-avatar and contact-picker hooks, which insert member
		// names into the input panel.
		if (ChatUtil.isMultiChat(oppositeUid)) {
			adapter.setOnAvatarLongClickListener(this);
			inputPanel.setOnSelecteContactListener(this);
		}

		// 如果存在会话的话，取出会话的id
		threadId = ThreadDao.getInstance().getOrCreateThread(oppositeUid);
		// First launch creates the loader; on a reused activity the existing loader is pointed at
		// the new partner and forced to reload instead.
		if (dataloader == null) {
			LoaderManager lm = getLoaderManager();
			lm.initLoader(LOADER_ID, null, this);
		} else {
			dataloader.setOppositeId(oppositeUid);
			dataloader.onContentChanged();
		}

		markRead();

		// Group header and event lookup need both a group-style id and the MultiChatInfo object; a
		// group id that came only as "uid" falls to the single-chat branch.
		if (ChatUtil.isMultiChat(oppositeUid) && multiChatInfo != null) {
			// 是多人聊天
			title.setTitle(getString(R.string.group_title,
					multiChatInfo.gname, multiChatInfo.gnum));
			title.setImageBtn(R.drawable.selector_icon_multichat_info);
			title.setOnTitleViewClickListener(this);

			// 请求群组活动列表
			AbsConnectionAdapter<GroupEventListResponse> groupEventListAdapter = new JsonConnectionAdapter<GroupEventListResponse>(
					new GroupEventListRequest(oppositeUid, 1),
					GroupEventListResponse.class);
			// The result comes back to onSuccess, since this activity is passed as the
			// ConnectionListener.
			NetAsyncTask netAsyncTask = new NetAsyncTask(
					"http://203.0.113.10/golf/interface/groupeventlistInterface",
					groupEventListAdapter, ChatActivity.this);
			netAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// 是单人聊天
			title.setImageBtn(R.drawable.selector_icon_contact_info);
			title.setOnTitleViewClickListener(this);
			title.setTitleRightImage(null);

			// No contact_info extra means the partner is shown as a stranger and no cache update
			// is sent.
			if (contactInfo == null) {
				// 陌生人
				title.setTitle(getString(R.string.stranger));
			} else {
				// 显示联系人信息
				if (TextUtils.isEmpty(contactInfo.nickname)) {
					title.setTitle(contactInfo.aliasname);
				} else {
					title.setTitle(contactInfo.nickname);
				}

				// 更改缓存
				Intent cacheChange = new Intent(this, ContactService.class);
				cacheChange.setAction("action_update_or_insert_contact");
				cacheChange
						.putExtra("contact_info", contactInfo);
				startService(cacheChange);
			}
		}
	}

	protected void onPause() {
		super.onPause();

		// Only when the screen is really closing: a thread with no loaded messages is deleted off
		// the main thread, so opening and leaving an empty chat leaves no thread row.
		boolean isFinishing = isFinishing();
		if (isFinishing) {
			// 如果当前没有加载在聊天消息的话，就做删除会话操作
			int size = adapter.getCount();
			if (size == 0) {
				// Copied into a final local so the background thread deletes the thread that was
				// open, even if threadId changes later.
				final long threadid = threadId;
				new Thread() {

					public void run() {
						ThreadDao.getInstance().deleteThreadByThreadId(
								threadid);
					}
				}.start();
			}
		}
	}

	protected void onResume() {
		super.onResume();

		// The silence icon is read again on every resume; the flag is a boolean stored under the
		// group id itself, defaulting to false.
		if (multiChatInfo == null) {
			title.setTitleRightImage(null);
		} else {
			SharedPreferences sp = SharedPreferencesManager.getInstance()
					.getSharedPreferences();
			boolean isSilence = sp.getBoolean(multiChatInfo.groupid, false);
			if (isSilence) {
				title.setTitleRightImage(R.drawable.icon_silence_chat);
			} else {
				title.setTitleRightImage(null);
			}
		}

	}

	protected void onDestroy() {
		super.onDestroy();
		// 取消对联系人信息的缓存监听
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(receiver);
	}

	/**
	 * 改变未读消息为已读
	 * 
	 */
	private void markRead() {
		// The database update runs on a plain background thread; it captures threadId at call time
		// but reads oppositeUid when it runs.
		final long thread = threadId;
		new Thread() {
			public void run() {
				ThreadDao.getInstance().markThreadReaded(thread, oppositeUid);
			}
		}.start();
	}

	/**
	 * 初始化视图
	 * 
	 */
	private void initView() {
		title = (TitleView) findViewById(R.id.title);
		chatList = (ListView) findViewById(R.id.msg_list);
		registerForContextMenu(chatList);
		// The adapter starts with no cursor; onLoadFinished supplies one.
		adapter = new ChatListAdapter(this, null, true);
		adapter.setOnAvatarClickListener(this);
		chatList.setAdapter(adapter);
		chatList.setOnItemClickListener(this);
		// Always-scroll transcript mode keeps the list at its newest message whenever the cursor
		// grows.
		chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		inputPanel = (InputPanelView) findViewById(R.id.input_panel);
		inputPanel.setOnInputPanelClickListener(this);

		batchOperationPanel = findViewById(R.id.batch_operation_panel);
		findViewById(R.id.forward).setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);

		audioRecordContainer = findViewById(R.id.audio_record_container);
		audioRecordImage = (ImageView) findViewById(R.id.icon_audio_record);
		tipText = (TextView) findViewById(R.id.tip);

		banner = findViewById(R.id.banner);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu applies to the long-pressed row; messages whose type is 2 get no menu at all.
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ChatMessage message = adapter.getItem(adapterMenuInfo.position);

		if (message.type != 2) {
			MenuInflater inflater = new MenuInflater(this);
			inflater.inflate(R.menu.menu_chat_list, menu);

			// Resend is offered only when status is -1, and copy only for mimeType 0, the type
			// onSendBtnClick gives to text.
			if (message.status != -1) {
				menu.removeItem(R.id.menuitem_resend);
			}

			if (message.mimeType != 0) {
				menu.removeItem(R.id.menuitem_copy);
			}

			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Uses the row position saved when the menu was built to pick the message.
		System.out.println("position:" + menuInfo.position);
		ChatMessage message = adapter.getItem(menuInfo.position);
		switch (item.getItemId()) {
		case R.id.menuitem_resend:
			resendMessage(message);
			break;

		case R.id.menuitem_copy:
			copy(message.body);
			break;

		case R.id.menuitem_batch:
			setBatchOperation(true);
			break;

		case R.id.menuitem_forward:
			// A single-item list is built here so onActivityResult forwards this message through
			// the same path as a batch.
			selectMessageList = new ArrayList<ChatMessage>();
			selectMessageList.add(message);

			Intent forward = new Intent(this, ContactSelectActivity.class);
			forward.putExtra("check_mode", ListView.CHOICE_MODE_SINGLE);
			forward.putExtra("multi_contact_selecte", true);
			forward.putExtra("title", getString(R.string.forward));
			startActivityForResult(forward, REQUEST_CODE_FORWARD);
			break;

		case R.id.menuitem_del:
			MessageDao dao = MessageDao.getInstance();
			// Deletes at once on the UI thread; the loader is expected to refresh the list from
			// the database.
			dao.deleteMessage(message);
			break;
		}
		// Returning false leaves the event open for other handlers even after one of these cases
		// ran.
		return false;
	}

	/**
	 * 复制到剪贴板
	 * 
	 */
	private void copy(String text) {
		// Any clipboard failure is caught and reported with the copy_fail toast instead of
		// crashing.
		try {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
			Toast.makeText(getApplicationContext(), R.string.copy_success,
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), R.string.copy_fail,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 重发消息
	 * 
	 */
	private void resendMessage(final ChatMessage msg) {
		XmppNetwork network = XmppNetwork.getInstance();
		network.resendMessage(msg);
	}

	@Override
	public void onSendBtnClick() {
		String msg = inputPanel.getEditText();
		// Empty or whitespace-only input is not sent and the text box is left as is.
		if (msg == null || msg.trim().length() == 0) {
			return;
		}

		// mimeType 0 marks a text message; status and read start at 0 and the message is tied to
		// the current thread.
		ChatMessage message = new ChatMessage();
		message.body = msg;
		message.date = System.currentTimeMillis();
		message.oppositeId = oppositeUid;
		message.read = 0;
		message.status = 0;
		message.threadId = threadId;
		message.mimeType = 0;

		XmppNetwork network = XmppNetwork.getInstance();
		network.sendMessage(message);

		// The text box is cleared only after the message has been handed to the network layer.
		inputPanel.setEditText("");
	}

	@Override
	public void onGalleryBtnClick() {
		AvatarUtil.openGallery(this, REQUEST_CODE_OPEN_GALLERY);
	}

	@Override
	public void onCameraBtnClick() {
		AvatarUtil.openCamera(this, REQUEST_CODE_OPEN_CAMERA);
	}

	@Override
	public void onLocationBtnClick() {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader is created once per activity and kept in dataloader so later intents and
		// broadcasts can reload it.
		dataloader = new ChatListLoader(this, oppositeUid);
		return dataloader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case LOADER_ID:
			// changeCursor also closes the previous cursor, so old results are released on each
			// reload.
			adapter.changeCursor(data);
			chatList.setSelection(chatList.getBottom());
			break;

		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter holds no reference once the loader resets.
		adapter.changeCursor(null);
	}

	/**
	 * Compares the given id with this screen's thread, so callers can tell whether a message
	 * belongs to the chat on screen.
	 */
	public boolean isCurrentChat(long threadId) {
		return threadId == this.threadId;
	}

	/**
	 * 设置批量操作面板
	 * 
	 */
	private void setBatchOperation(boolean isBatch) {
		// The list is re-anchored above whichever panel is visible so its last rows are not hidden
		// behind it.
		if (isBatch) {
			batchOperationPanel.setVisibility(View.VISIBLE);
			inputPanel.setVisibility(View.INVISIBLE);
			((RelativeLayout.LayoutParams) chatList.getLayoutParams())
					.addRule(RelativeLayout.ABOVE, R.id.batch_operation_panel);
		} else {
			batchOperationPanel.setVisibility(View.INVISIBLE);
			inputPanel.setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams) chatList.getLayoutParams())
					.addRule(RelativeLayout.ABOVE, R.id.input_panel);
		}
		// The adapter switches selection display on or off; the selection is read back in onClick.
		adapter.setBatch(isBatch);
	}

	@Override
	public void onAavatarClick(int position) {
		ChatMessage message = adapter.getItem(position);

		// When the sender is not cached, a ContactInfo holding only the user id is passed so the
		// profile screen still has an id to load.
		ContactInfo info = ContactManager.getInstance().getContactInfo(
				message.contactId);
		if (info == null) {
			info = new ContactInfo();
			info.userid = message.contactId;
		}

		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("contact_info", info);
		startActivity(intent);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelled or failed returns from any child screen are ignored entirely.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Both forward codes read the chosen contact ids and send the messages stored earlier
			// in selectMessageList.
			case REQUEST_CODE_FORWARD:
			case REQUEST_CODE_MUTLI_FORWARD:
				String[] contactids = data
						.getStringArrayExtra("selected_contact");

				forwardMessage(contactids, selectMessageList);
				break;

			case REQUEST_CODE_OPEN_CAMERA: // 拍照
				// mimeType 1 is used for both camera and gallery images; any text still in the
				// input box rides along as the body.
				ChatMessage message = new ChatMessage();
				message.body = inputPanel.getEditText();
				message.date = System.currentTimeMillis();
				message.oppositeId = oppositeUid;
				message.read = 0;
				message.status = 0;
				message.threadId = threadId;
				message.mimeType = 1;
				message.mime = new MessageMime();
				// The photo path is taken from Directories rather than the returned intent.
				message.mime.localPath = Directories.getPhotoPath();

				XmppNetwork network = XmppNetwork.getInstance();
				network.sendMessage(message);
				break;

			case REQUEST_CODE_OPEN_GALLERY: // 从相册选择图片
				// The returned uri is converted to a content uri and queried for its file path;
				// any failure, including a null or empty cursor, is caught and no message is sent.
				Uri uri = ImageUtil.converToContentUri(this, data.getData());
				String[] proj = { MediaStore.Images.Media.DATA };

				String img_path = null;
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(uri, proj, null, null,
							null);
					cursor.moveToFirst();

					img_path = cursor
							.getString(cursor
									.getColumnIndex(MediaStore.Images.Media.DATA));
					// 获取到了图片的路径

					ChatMessage m = new ChatMessage();
					m.body = inputPanel.getEditText();
					m.date = System.currentTimeMillis();
					m.oppositeId = oppositeUid;
					m.read = 0;
					m.status = 0;
					m.threadId = threadId;
					m.mimeType = 1;
					m.mime = new MessageMime();
					m.mime.localPath = img_path;

					XmppNetwork n = XmppNetwork.getInstance();
					n.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The cursor is closed on both the success and failure paths.
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				}
				break;

			// A positive return from the group info screen deletes this thread and closes the
			// chat.
			case REQUEST_CODE_MULTICHAT_INFO:
				ThreadDao dao = ThreadDao.getInstance();
				dao.deleteThreadByThreadId(threadId);
				finish();
				break;

			// Each picked contact is added to the input panel without the includeat flag, unlike
			// the long-press path.
			case REQUEST_CODE_SELECT_CONTACT:
				String[] contactids2 = data
						.getStringArrayExtra("selected_contact");
				for (int i = 0; i < contactids2.length; i++) {
					addContact(contactids2[i], false);
				}
				break;

			// Hides the banner and stores the dismissal time like a manual close.
			case REQUEST_CODE_EVENT:
				hideBanner();
				break;

			}
		}
	}

	/**
	 * 转发消息
	 * 
	 */
	private void forwardMessage(final String[] oppositeIds,
			final List<ChatMessage> selectMessageList) {
		// Sorting and sending run off the UI thread; the list passed in is sorted in place by
		// date, oldest first.
		new Thread("forwardMessage") {
			public void run() {
				// 将选中的消息，按照发送时间，进行排序
				Collections.sort(selectMessageList,
						new Comparator<ChatMessage>() {
							public int compare(ChatMessage lhs,
									ChatMessage rhs) {
								return lhs.date < rhs.date ? -1
										: (lhs.date == rhs.date ? 0 : 1);
							}
						});
				// Each target gets or creates its own thread, and every selected message is sent
				// to it as a new message with the current time; with 2 targets and 3 messages, 6
				// messages are sent.
				int size = selectMessageList.size();

				for (int i = 0; i < oppositeIds.length; i++) {
					String oppositeId = oppositeIds[i];
					long threadId = ThreadDao.getInstance().getOrCreateThread(
							oppositeId);

					for (int j = 0; j < size; j++) {
						ChatMessage srcMessage = selectMessageList.get(j);
						ChatMessage message = new ChatMessage();
						message.body = srcMessage.body;
						message.date = System.currentTimeMillis();
						message.oppositeId = oppositeId;
						message.read = 0;
						message.status = 0;
						message.threadId = threadId;
						message.mimeType = srcMessage.mimeType;
						// The MessageMime object is shared by reference between the source and the
						// forwarded copy.
						message.mime = srcMessage.mime;

						XmppNetwork network = XmppNetwork.getInstance();
						network.sendMessage(message);
					}
				}
			}

		}.start();

		// The success toast appears as soon as the thread starts, before any message is actually
		// sent.
		Toast.makeText(this, R.string.forward_success, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Banner clicks open the event list for this group, which needs multiChatInfo set.
		case R.id.banner:
			Intent intent = new Intent(this, GroupEventListActivity.class);
			intent.putExtra("group_id", multiChatInfo.groupid);
			startActivity(intent);
			break;

		case R.id.banner_delete:
			hideBanner();
			break;

		default:
			// Any other clicked view is treated as a batch-panel button; the selection is copied
			// from the adapter first.
			selectMessageList = new ArrayList<ChatMessage>(
					adapter.getSelectedMessages());
			// With nothing selected, a warning is shown and batch mode stays on.
			if (selectMessageList.size() < 1) {
				Toast.makeText(this, R.string.no_select_warning,
						Toast.LENGTH_SHORT).show();
				return;
			}

			switch (v.getId()) {
			case R.id.forward:
				Intent forward = new Intent(this, ContactSelectActivity.class);
				// One selected message opens the picker in single-choice mode, more than one
				// passes 0.
				if (selectMessageList.size() == 1) {
					forward.putExtra("check_mode", ListView.CHOICE_MODE_SINGLE);
				} else {
					forward.putExtra("check_mode", 0);
				}
				forward.putExtra("multi_contact_selecte", true);
				forward.putExtra("title", getString(R.string.forward));
				startActivityForResult(forward, REQUEST_CODE_MUTLI_FORWARD);
				break;

			case R.id.delete:
				batchDeleteMessage();
				break;
			}

			// Batch mode ends after either forward or delete, so the selection is used only once.
			setBatchOperation(false);
			break;
		}
	}

	/**
	 * 批量删除消息
	 * 
	 */
	private void batchDeleteMessage() {
		// A copy is taken so a later change to selectMessageList cannot change what the background
		// thread deletes.
		final List<ChatMessage> messageList = new ArrayList<ChatMessage>(
				selectMessageList);
		new Thread("batchDeleteMessage") {
			public void run() {
				MessageDao.getInstance().deleteMessage(messageList);
			}
		}.start();
	}

	public void onBackPressed() {
		// Back first leaves batch mode; only a second press closes the screen.
		if (batchOperationPanel.isShown()) {
			setBatchOperation(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected UserType[] getAuthorityType() {
		// Only the USER type may open this screen; otherwise onAuthorityVerifyFailed runs.
		return new UserType[] { UserType.USER };
	}

	@Override
	protected void onAuthorityVerifyFailed(int code) {
		// The current intent, with its conversation extras, is tagged with this class name so the
		// login flow can come back here.
		Intent intent = getIntent();
		intent.putExtra("target_class",
				ChatActivity.class.getName());
		UserManager.getInstance().startLogIn(this);
		finish();
	}

	@Override
	public void onLoginSuccessAction() {
		// Restarts this screen with the same intent after login.
		startActivity(getIntent());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The activity checks every touch before its views get it, so a press on the audio button
		// is caught by position within the input panel.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (inputPanel.isAudioBtnPressed((int) ev.getX(), (int) ev.getY())) {
				// 如果在audio按钮上按下，则开始录音
				audioBtnPressed = true;

				audioRecordContainer.setVisibility(View.VISIBLE);
				audioRecordImage.getDrawable().setLevel(0);
				tipText.setText(R.string.audio_record_tip);

				recordAudio();

				// Consuming the down event keeps the audio button itself from also handling the
				// press.
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (audioBtnPressed) {
				audioRecordContainer.setVisibility(View.INVISIBLE);
				audioBtnPressed = false;

				// Releasing over the button sends the clip; releasing anywhere else discards it.
				if (inputPanel
						.isAudioBtnPressed((int) ev.getX(), (int) ev.getY())) {
					stopRecord();
				} else {
					// 取消录音
					cancelRecord();
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Dragging off the button switches the drawable to level 1 and shows the cancel hint;
			// the else branch also runs when no recording is active, resetting the hint.
			if (audioBtnPressed
					&& !inputPanel.isAudioBtnPressed((int) ev.getX(),
							(int) ev.getY())) {
				audioRecordImage.getDrawable().setLevel(1);
				tipText.setText(R.string.cancel_audio_record_tip);
			} else {
				audioRecordImage.getDrawable().setLevel(0);
				tipText.setText(R.string.audio_record_tip);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Stops the timer and recorder like stopRecord, but always deletes the audio file and sends
	 * nothing.
	 */
	private void cancelRecord() {
		LogUtil.d(TAG, "cancelRecord " + this);

		// Exceptions from stopping are logged only; the finally block still removes the file.
		try {
			if (mCountDownTimer != null) {
				mCountDownTimer.cancel();
				mCountDownTimer = null;
			}

			if (audioRecorder != null) {
				audioRecorder.stop();
				audioRecorder = null;
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			String audioPath = Directories.getAudioPath();
			File audioFile = new File(audioPath);
			if (audioFile.exists()) {
				audioFile.delete();
			}

			if (!isFinishing()) {
				LogUtil.i(TAG, "finish in cancelrecord " + this);
			}
		}
	}

	private void recordAudio() {
		LogUtil.d(TAG, "doRecordAudio " + this);
		// Reset so a clip stopped before the first whole second counts as too short.
		audioDuration = 0;

		try {
			audioRecorder = new AudioRecorder();

			// When the recorder cannot start, the user is told and the partial state is torn down
			// through cancelRecord.
			if (!audioRecorder.start()) {
				Toast.makeText(ChatActivity.this,
						R.string.audio_record_start_error, Toast.LENGTH_SHORT)
						.show();
				cancelRecord();
			} else {// 开始录音
				// Ticks every 200 ms for at most 60,000 ms.
				mCountDownTimer = new CountDownTimer(60000, 200) {

					public void onTick(long millisUntilFinished) {
						// Elapsed whole seconds: with 58,700 ms left, (60000 − 58700) / 1000 = 1.
						audioDuration = (60000 - (int) millisUntilFinished) / 1000;
						// If the recorder was already released elsewhere, the timer stops itself.
						if (audioRecorder == null) {
							cancel();
						}

					}

					// At the 60 s limit the overlay is hidden and the gesture state cleared, so
					// the following ACTION_UP does nothing.
					public void onFinish() {
						audioRecordContainer.setVisibility(View.INVISIBLE);
						audioBtnPressed = false;

						// 设置为60秒，这样才不会导致语音不发送
						audioDuration = 60;
						stopRecord();
					}
				};
				mCountDownTimer.start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops timer and recorder, then in finally decides whether to send; that decision runs even
	 * when stopping threw.
	 */
	private void stopRecord() {

		LogUtil.d(TAG, "stopRecord " + this);
		try {
			if (mCountDownTimer != null) {
				mCountDownTimer.cancel();
				mCountDownTimer = null;
			}

			if (audioRecorder != null) {
				audioRecorder.stop();
				audioRecorder = null;
			}

		} catch (IOException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {

			String audioPath = Directories.getAudioPath();
			File audioFile = new File(audioPath);
			// Under one second (audioDuration 0) the clip is discarded with a toast; otherwise it
			// is sent as mimeType 2 with its whole-second duration.
			if (audioDuration < 1) {
				Toast.makeText(ChatActivity.this, R.string.record_audio_too_short, Toast.LENGTH_SHORT).show();
				if (audioFile.exists()) {
					audioFile.delete();
				}
			}else {
				ChatMessage message = new ChatMessage();
				message.body = inputPanel.getEditText();
				message.date = System.currentTimeMillis();
				message.oppositeId = oppositeUid;
				message.read = 0;
				message.status = 0;
				message.threadId = threadId;
				message.mimeType = 2;
				message.mime = new MessageMime();
				message.mime.localPath = Directories.getAudioPath();
				message.mime.duration = audioDuration;
				
				XmppNetwork network = XmppNetwork.getInstance();
				network.sendMessage(message);
			}
			LogUtil.i(TAG, "finish in stoprecord " + this);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ChatMessage message = adapter.getItem(position);

		// Rows with mimeType 1 open a picture viewer, rows with mimeType 2 play audio; other rows
		// do nothing.
		switch (message.mimeType) {
		case 1:
			// The viewer gets a single entry holding both the remote url and the local path of
			// this image.
			List<PictureViewActivity.PicViewData> datas = new ArrayList<PictureViewActivity.PicViewData>();
			PictureViewActivity.PicViewData data = new PictureViewActivity.PicViewData();
			data.url = message.mime.url;
			data.localPath = message.mime.localPath;
			datas.add(data);

			Intent intent = new Intent(this, PictureViewActivity.class);
			intent.putParcelableArrayListExtra(
					"pic_view_data",
					(ArrayList<PictureViewActivity.PicViewData>) datas);
			startActivity(intent);
			break;

		case 2:
			// A mime status of 1 is changed to 0 and saved before playback starts.
			if (message.mime.status == 1) {
				// 改变消息状态
				message.mime.status = 0;
				MessageDao dao = MessageDao.getInstance();
				dao.updateMime(message.mime);
			}

			// The row's animation drawable is handed to the player so it can animate that row
			// while playing.
			AnimationDrawable animation = adapter.getAudioAnimation(view);
			AudioPlayer.getInstance().startPlayAudioMessage(message, animation);
			break;
		}
	}

	public void onTextBtnClick(View view) {
	}

	/**
	 * Title image button: a group with info opens the details screen matching gtype, and any other
	 * gtype value does nothing.
	 */
	public void onImageBtnClick(View view) {
		if (ChatUtil.isMultiChat(oppositeUid) && multiChatInfo != null) {
			Intent intent = new Intent();
			intent.putExtra("multichat_info", multiChatInfo);
			switch (multiChatInfo.gtype) {
			case 1: // 讨论组
				intent.setClass(this, RoomInfoActivity.class);
				startActivityForResult(intent, REQUEST_CODE_MULTICHAT_INFO);
				break;

			case 2: // 群
				intent.setClass(this, GroupInfoActivity.class);
				startActivityForResult(intent, REQUEST_CODE_MULTICHAT_INFO);
				break;

			case 3: // 团队
				intent.setClass(this, TeamInfoActivity.class);
				startActivityForResult(intent, REQUEST_CODE_MULTICHAT_INFO);
				break;
			}
			
		} else {
			// Single chat opens the partner's profile, falling back to a ContactInfo holding just
			// the id when uncached.
			ContactInfo info = ContactManager.getInstance().getContactInfo(
					oppositeUid);
			if (info == null) {
				info = new ContactInfo();
				info.userid = oppositeUid;
			}

			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("contact_info", info);
			startActivity(intent);
		}
		
	}

	/**
	 * Long-pressing an avatar, hooked up only in group chats, inserts that sender into the input
	 * panel with includeat set.
	 */
	public void onAavatarLongClick(int position) {
		ChatMessage message = adapter.getItem(position);
		this.addContact(message.contactId, true);
	}

	/**
	 * Looks the id up in the contact cache first, using nickname or else alias name, then in group
	 * members; if neither knows it, nothing is added.
	 */
	private void addContact(String contactid, boolean includeat) {
		ContactInfo info = ContactManager.getInstance().getContactInfo(
				contactid);
		if (info != null) {
			if (TextUtils.isEmpty(info.nickname)) {
				inputPanel.addContact(info.aliasname, info.userid,
						includeat);
			} else {
				inputPanel.addContact(info.nickname, info.userid,
						includeat);
			}
		} else {
			MultichatContact contact = MultiChatManager.getInstance()
					.getMultichatContact(contactid);
			if (contact != null) {
				inputPanel
						.addContact(contact.aliasname, contact.userid, includeat);
			}

		}
	}

	/**
	 * Opens the contact picker scoped to this group; the result returns under
	 * REQUEST_CODE_SELECT_CONTACT.
	 */
	public void onSelecteContact() {
		Intent intent = new Intent(this, ContactSelectActivity.class);
		intent.putExtra("title", getString(R.string.select_contact));
		intent.putExtra("multichat_id", oppositeUid);
		startActivityForResult(intent, REQUEST_CODE_SELECT_CONTACT);
	}

	/**
	 * Handles the group event list reply; an empty list or a missing multiChatInfo ends it early.
	 */
	public void onSuccess(int requestCode, Object requestObject,
			Object responseObj) {
		GroupEventListResponse eventResponse = (GroupEventListResponse) responseObj;
		if (eventResponse.rows == null || eventResponse.rows.size() == 0) {
			return;
		}

		if (multiChatInfo == null) {
			return;
		}

		// Only the first event whose userid matches multiChatInfo.userid is checked, and the loop
		// returns after it whether a banner is shown or not.
		for (int i = 0; i < eventResponse.rows.size(); i++) {
			GroupEventListResponse.GroupEvent event = eventResponse.rows.get(i);
			if (event.userid.equals(multiChatInfo.userid)) {
				// 只获取本人发起的通知
				// 判断通知是否已经结束，如果结束，该方法没必要继续执行下去
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date date = new Date();
				String ndate = sdf.format(date);
				// Zero-padded yyyy-MM-dd strings compare in calendar order, so the banner shows
				// only when the event's begin date is after today; an event starting today is
				// skipped.
				if (ndate.compareTo(event.bdate) < 0) {
					// 还没有开始
					showBanner(event);
				}
				return;
			}
		}
	}

	public void onError(int requestCode, Object requestObject,
			DBHttpResponse response) {

	}

	public void onException(int requestCode, Object requestObject,
			int responseCode) {

	}

	/**
	 * 显示群组活动的banner
	 * 
	 */
	private void showBanner(final GroupEventListResponse.GroupEvent event) {
		// A saved value is "eventId timestamp"; the banner stays hidden only if it names this same
		// event and was dismissed within HALF_DAY. Dismissed 5 h ago gives 18,000,000 <
		// 43,200,000, so it is skipped.
		SharedPreferences sp = SharedPreferencesManager.getInstance()
				.getSharedPreferences();
		String key = new StringBuilder(String.valueOf(multiChatInfo.groupid))
				.append(KEY_BANNER_INFO).toString();
		String bannerinfo = sp.getString(key, null);
		if (bannerinfo != null) {
			String[] bannerinfos = bannerinfo.split(" ");
			if (event.geventid.equals(bannerinfos[0])) {
				long time = Long.valueOf(bannerinfos[1]);
				if (System.currentTimeMillis() - time < HALF_DAY) {
					return;
				}
			}

		}

		// The list is anchored below the banner so the banner does not cover the first messages.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatList
				.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, R.id.banner);

		banner.setVisibility(View.VISIBLE);
		// The event is kept in the tag for hideBanner.
		banner.setTag(event);
		banner.setOnClickListener(this);
		ImageView avatarImage = (ImageView) banner.findViewById(R.id.avatar);
		TextView nameText = (TextView) banner.findViewById(R.id.name);
		TextView dateText = (TextView) banner.findViewById(R.id.date);
		TextView quotaText = (TextView) banner.findViewById(R.id.quota);

		TextView detailTv = (TextView) banner.findViewById(R.id.detail);
		ImageView deleteIv = (ImageView) banner
				.findViewById(R.id.banner_delete);
		deleteIv.setVisibility(View.VISIBLE);
		deleteIv.setOnClickListener(this);

		// 设置数据
		if (!TextUtils.isEmpty(event.picaddr)) {
			// 获取头像
			ImageLoader.getInstance().displayImage(
					"http://203.0.113.10/golf/" + event.picaddr, avatarImage);
		} else {
			avatarImage.setImageResource(R.drawable.default_avatar);
		}

		nameText.setText(event.ename);
		dateText.setText(event.bdate + " " + event.btime);

		DragonBallApplication app = DragonBallApplication.getInstance();
		try {
			// Free places are pnum minus anum: pnum "20" and anum "15" give 5. Non-numeric values
			// leave the quota text unchanged.
			int subNum = Integer.valueOf(event.pnum)
					- Integer.valueOf(event.anum);
			quotaText.setText(app.getString(R.string.quota,
					Integer.valueOf(event.pnum), subNum));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		detailTv.setText(event.intro);
	}

	/**
	 * 隐藏banner
	 * 
	 */
	private void hideBanner() {
		// The tag must hold the event set by showBanner; its id is written with the dismissal
		// time.
		GroupEventListResponse.GroupEvent item = (GroupEventListResponse.GroupEvent) banner.getTag();

		banner.setVisibility(View.INVISIBLE);
		((RelativeLayout.LayoutParams) chatList.getLayoutParams()).addRule(
				RelativeLayout.BELOW, R.id.title);
		chatList.invalidateViews();

		// 将失效时间写入配置文件
		SharedPreferences sp = SharedPreferencesManager.getInstance()
				.getSharedPreferences();
		String key = new StringBuilder(String.valueOf(multiChatInfo.groupid))
				.append(KEY_BANNER_INFO).toString();
		String bannerinfo = new StringBuilder(String.valueOf(item.geventid)).append(" ")
				.append(System.currentTimeMillis()).toString();
		// apply writes the preference in the background; showBanner reads it on the next event
		// lookup.
		sp.edit().putString(key, bannerinfo).apply();
	}

	/**
	 * Created with the activity, so it exists before onCreate registers it.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("multichat_changed".equals(action)) {
				// A group change is applied only on group screens and only when the manager still
				// knows the group; the list is then reloaded and the title rebuilt.
				if (multiChatInfo != null) {

					MultiChatInfo temp = MultiChatManager.getInstance()
							.getMultiChatInfo(oppositeUid);
					if (temp != null) {
						multiChatInfo = temp;
						dataloader.onContentChanged();
						title.setTitle(getString(R.string.group_title,
								multiChatInfo.gname, multiChatInfo.gnum));
					}
				}
			} else if ("action_contact_cache_changed".equals(action)) {
				// A contact cache change retitles the screen using nickname or else alias name,
				// and redraws rows so sender details refresh.
				ContactInfo temp = ContactManager.getInstance().getContactInfo(
						oppositeUid);
				if (temp != null) {
					if (TextUtils.isEmpty(temp.nickname)) {
						title.setTitle(temp.aliasname);
					} else {
						title.setTitle(temp.nickname);
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * Wraps a MediaRecorder for one clip: construct, start, then stop once; after stop the
	 * recorder is released and cannot be reused.
	 */
	public static class AudioRecorder {
		private MediaRecorder recorder;

		/**
		 * Static, so it is shared by every AudioRecorder instance; 0 means pause() already stopped
		 * the recorder, -1 otherwise.
		 */
		private static int state = -1;

		public AudioRecorder() {
			recorder = new MediaRecorder();
		}

		/**
		 * MediaRecorder needs source, format, encoder and output file set in this order before
		 * prepare and start; any failure returns false instead of throwing.
		 */
		public boolean start() throws IOException {
			try {
				/* 设置音频来源，一般为麦克风 */
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.setOutputFile(Directories.createAudioPath());
				recorder.prepare();
				recorder.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Stops capture and sets state to 0, so a later stop() only resets and releases.
		 */
		public void pause() {
			recorder.stop();
			state = 0;
		}

		/**
		 * A paused recorder is only reset and released, since stopping it again is not allowed.
		 */
		public void stop() throws Exception {
			if (state == 0) {
				recorder.reset();
				recorder.release();
				state = -1;
				return;
			}

			try {
				// MediaRecorder.stop throws a RuntimeException when no valid data was recorded;
				// the finally block still resets and releases it, and the exception reaches the
				// caller.
				recorder.stop();
			} finally {
				recorder.reset(); // You can reuse the object by going back to
									// setAudioSource() step
				recorder.release(); // Now the object cannot be reused
				state = -1;
			}

		}

	}

}
