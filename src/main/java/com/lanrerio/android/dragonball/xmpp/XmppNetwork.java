/*
 * Keeps one XMPP session for the app on a dedicated handler thread and turns chat traffic into
 * database rows, notifications and contact updates. Public send calls and the package-level
 * connect, disconnect and check calls only post a what code to that thread. There, handleMessage
 * runs create, disconnectionImpl, the delivery methods or the heartbeat, so the connection is
 * built and used on that thread. Incoming packets arrive on the Smack listener and are posted to
 * the same thread, where handleChatMessage routes them by type to receipt updates, command
 * handling, system-message receivers or message storage. Outgoing text and media go through
 * sendPacket, and their status is written through MessageDao; media is uploaded over HTTP before
 * the XMPP message carries its URL.
 */
package com.lanrerio.android.dragonball.xmpp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.lanrerio.android.dragonball.ActivityManager;
import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.activity.ChatActivity;
import com.lanrerio.android.dragonball.bean.ChatMessage;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MessageMime;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.bean.MultichatContact;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GetProfileRequest;
import com.lanrerio.android.dragonball.bean.net.GroupDetailResponse;
import com.lanrerio.android.dragonball.bean.net.MultichatRequest;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapRequest;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapResponse;
import com.lanrerio.android.dragonball.bean.net.ProfileResponse;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.contact.ContactService;
import com.lanrerio.android.dragonball.database.Contact2Dao;
import com.lanrerio.android.dragonball.database.MessageDao;
import com.lanrerio.android.dragonball.database.MultiChatDao;
import com.lanrerio.android.dragonball.database.ThreadDao;
import com.lanrerio.android.dragonball.msgcenter.ISysMsgReceiver;
import com.lanrerio.android.dragonball.msgcenter.SysMessage;
import com.lanrerio.android.dragonball.msgcenter.SysMessageCommand;
import com.lanrerio.android.dragonball.msgcenter.SysMsgReceiverProvider;
import com.lanrerio.android.dragonball.net.callback.ConnectionResponse;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.ConnectionProxy;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.service.MultiChatManager;
import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.ChatUtil;
import com.lanrerio.android.dragonball.utils.Directories;
import com.lanrerio.android.dragonball.utils.ImageUtil;
import com.lanrerio.android.dragonball.utils.LogUtil;
import com.lanrerio.android.dragonball.utils.NotificationUtil;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/**
 * A single instance owns the handler thread, its handler and the current connection. It is its own
 * Handler.Callback, so every posted what code lands in handleMessage on that thread.
 */
public class XmppNetwork implements Handler.Callback {
    private static final String TAG = XmppNetwork.class.getSimpleName();
    /**
     * What codes posted to threadHandler; handleMessage maps each one to the private method that
     * does the work.
     */
    private static final int MSG_CREATE_CONNECTION = 0;
    private static final int MSG_DISCONNECTION = 1;
    private static final int MSG_SEND_MESSAGE = 2;
    private static final int MSG_RESEND_MESSAGE = 3;
    private static final int MSG_SEND_COMMAND = 4;
    private static final int MSG_CHECK_CONNECTION = 5;

    static {
        // Registers parsers for the two custom packet extensions by element name and namespace, so
        // incoming extensions with these names are parsed into the two extension classes.
        // handleChatMessage relies on this when it casts the n / sd:push:n extension to
        // CommandMessageExtension.
        ProviderManager.addExtensionProvider("n", "sd:push:n", new CommandMessageExtensionProvider());
        ProviderManager.addExtensionProvider("m", "sd:iccs:m", new MediaMessageExtensionProvider());
    }

    /**
     * Static initializers run in text order, so the providers above are registered before this
     * instance is built, and the constructor starts the thread before any caller can post.
     */
    private static final XmppNetwork INSTANCE = new XmppNetwork();
    /**
     * Not final: restartThread swaps both the thread and threadHandler when a post is refused.
     */
    private HandlerThread thread = new HandlerThread("xmpp");
    private Handler threadHandler;
    /**
     * Null until the first create, which sendHeartBeat treats as a reason to connect; create
     * replaces it with a new object on every rebuild.
     */
    private XMPPConnection xmppConnection;

    private XmppNetwork() {
        this.thread.start();
        // The handler is bound to the new thread's looper, so work posted through it runs there
        // rather than on the caller's thread.
        this.threadHandler = new Handler(this.thread.getLooper(), this);
    }

    /**
     * Called when a post returns false, which Handler does when its looper is quitting. quitSafely
     * lets messages already due on the old thread finish, then a fresh thread and handler take
     * over later posts.
     */
    private void restartThread() {
        if (thread != null) {
            thread.quitSafely();
        }
        thread = new HandlerThread("xmpp");
        thread.start();
        threadHandler = new Handler(thread.getLooper(), this);
    }

    public static XmppNetwork getInstance() {
        return INSTANCE;
    }

    /**
     * Builds a new connection only when there is none, or the current one is not both connected
     * and authenticated, so repeated calls on a live session do nothing.
     */
    private void create() {
        LogUtil.printLogToFile("create xmppConnection: null[" + (xmppConnection == null) + "]");
        if (xmppConnection != null) {
            LogUtil.printLogToFile("create xmppConnection: connected[" + xmppConnection.isConnected() + "]");
        }
        if ((xmppConnection == null) || (!xmppConnection.isConnected()) || (!xmppConnection.isAuthenticated())) {
            // Host and port come from the xmpp.host and xmpp.port system properties when set,
            // otherwise the fixed host and port 5222; the security mode is then set to disabled
            // for this connection.
            ConnectionConfiguration connConfig = new ConnectionConfiguration(System.getProperty("xmpp.host", "203.0.113.1"), Integer.getInteger("xmpp.port", 5222), "203.0.113.1");
            connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            xmppConnection = new XMPPTCPConnection(connConfig);
            // A null filter lets every packet reach MessageListener; auto receipts make Smack
            // answer incoming receipt requests on its own.
            xmppConnection.addPacketListener(new MessageListener(), null);
            DeliveryReceiptManager.getInstanceFor(xmppConnection).enableAutoReceipts();
            try {
                // Connect, then log in with the stored user id and password. A failure in either
                // step is logged and ends in disconnectionImpl, which only acts if the socket did
                // open.
                xmppConnection.connect();
                String userId = UserManager.getInstance().getUserId();
                String passWord = UserManager.getInstance().getPassword();
                xmppConnection.login(userId, passWord);
            } catch (SmackException e) {
                LogUtil.printLogToFile("create exception:" + e.getMessage());
                e.printStackTrace();
                this.disconnectionImpl();
            } catch (IOException e) {
                LogUtil.printLogToFile("create exception:" + e.getMessage());
                e.printStackTrace();
                this.disconnectionImpl();
            } catch (XMPPException e) {
                LogUtil.printLogToFile("create exception:" + e.getMessage());
                e.printStackTrace();
                this.disconnectionImpl();
            } catch (Exception e) {
                LogUtil.printLogToFile("create exception:" + e.getMessage());
                e.printStackTrace();
                this.disconnectionImpl();
            }
            // Scheduled whether or not login succeeded; startHeartBeat cancels any earlier alarm
            // first, so repeated connects leave one alarm.
            this.startHeartBeat();
        }
    }

    /**
     * Closes the connection only if it reports connected. The heartbeat alarm is cancelled only
     * after disconnect returns, so a NotConnectedException leaves the alarm in place.
     */
    private void disconnectionImpl() {
        LogUtil.printLogToFile("disconnection xmppConnection: null[" + (xmppConnection == null) + "]");
        if (xmppConnection != null) {
            LogUtil.printLogToFile("disconnection xmppConnection: connected[" + xmppConnection.isConnected() + "]");
        }
        if ((xmppConnection != null) && (xmppConnection.isConnected())) {
            try {
                xmppConnection.disconnect();
                this.cancelHeartBeat();
            } catch (SmackException.NotConnectedException e) {
                LogUtil.printLogToFile("disconnection exception:" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on each check-connection request. With no connection it connects. Otherwise a failed
     * ping forces a full disconnect and reconnect. A NotConnectedException goes straight to
     * create, which rebuilds unless the connection reports connected and authenticated.
     */
    private void sendHeartBeat() {
        if (xmppConnection == null) {
            this.create();
        } else {
            try {
                boolean ret = PingManager.getInstanceFor(xmppConnection).pingMyServer();

                LogUtil.i(TAG, "sendHeartBeat:" + ret);
                LogUtil.printLogToFile("sendHeartBeat:[" + ret + "]");
                if (!ret) {
                    // disconnect then reconnect
                    this.disconnectionImpl();
                    this.create();
                }
            } catch (SmackException.NotConnectedException e) {
                LogUtil.printLogToFile("sendHeartBeat exception:" + e.getMessage());
                e.printStackTrace();
                this.create();
            }
        }
    }

    private void startHeartBeat() {
        this.cancelHeartBeat();
        Context context = DragonBallApplication.getInstance();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, XmppService.class);
        intent.setAction("action_check_connection");
        // The component, action, request code and flag match cancelHeartBeat's, so both build an
        // equal PendingIntent and cancel removes this alarm.
        PendingIntent pendIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int interval = 2 * 60 * 1000;
        // A trigger time of 0 is already past, so the first alarm fires at once and then repeats
        // every 2 × 60 × 1000 = 120000 ms; RTC_WAKEUP wakes the device for it.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, 0, interval, pendIntent);
        LogUtil.printLogToFile("startHeartBeat");
    }

    /**
     * Cancelling an alarm that was never set does nothing, so startHeartBeat can call this every
     * time.
     */
    private void cancelHeartBeat() {
        Context context = DragonBallApplication.getInstance();
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, XmppService.class);
        intent.setAction("action_check_connection");
        PendingIntent pendIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(pendIntent);
        LogUtil.printLogToFile("cancelHeartBeat");
    }

    /**
     * Runs on the xmpp thread for every incoming Message and routes it by type; groupchat and any
     * other unlisted type fall to default and are dropped here.
     */
    private void handleChatMessage(Message msg) {
        switch (msg.getType()) {
            // The error's packet id is used to find the stored message, which is set to status -1.
            case error:
                MessageDao dao = MessageDao.getInstance();
                dao.updateMessageStatus(msg.getPacketID(), -1);
                break;
            case normal:
                MessageDao messageDao = MessageDao.getInstance();
                // Only normal messages that carry a delivery receipt are handled. The receipt id
                // is the packet id that the delivery methods stored with the outgoing row.
                DeliveryReceipt query = (DeliveryReceipt) msg.getExtension("received", DeliveryReceipt.NAMESPACE);
                if (query == null) {
                    break;
                }
                LogUtil.d(TAG, "query:" + query.getId());
                // Status 2 is written for an empty body, for a receipt from a multi-chat address,
                // or for body "1"; any other body on a one-to-one receipt writes 1. Example: a
                // one-to-one receipt with body "0" sets status 1.
                if (TextUtils.isEmpty(msg.getBody())) {
                    messageDao.updateMessageStatus(query.getId(), 2);
                } else {
                    if (ChatUtil.isMultiChat(msg.getFrom())) {
                        messageDao.updateMessageStatus(query.getId(), 2);
                    } else {
                        String body = msg.getBody();
                        if ("1".equals(body)) {
                            messageDao.updateMessageStatus(query.getId(), 2);
                        } else {
                            messageDao.updateMessageStatus(query.getId(), 1);
                        }
                    }
                }
                break;
            case headline:
                CommandMessageExtension extension = (CommandMessageExtension) msg.getExtension("n", "sd:push:n");
                if (extension != null) {
                    // Keeps only the part before "@", uppercased: "abc@host/res" becomes "ABC". An
                    // address without "@" is used whole.
                    extension.from = msg.getFrom().split("@")[0].toUpperCase();
                    extension.to = msg.getTo().split("@")[0].toUpperCase();
                    this.handleCommand(extension);
                    // acknowledge the command with a delivery receipt
                    Message message = new Message(msg.getFrom(), Message.Type.normal);
                    DeliveryReceipt receiptMsg = new DeliveryReceipt(msg.getPacketID());
                    message.setFrom(xmppConnection.getUser());
                    message.addExtension(receiptMsg);
                    Log.d(TAG, message.toXML().toString());
                    // Sent through sendPacket, so a closed connection gets one reconnect attempt
                    // before the reply is lost.
                    this.sendPacket(message);
                } else {
                    // A headline without the command extension is treated as a system message: its
                    // body is parsed and handed to the receiver registered for its btype.
                    SysMessage sysMessage = SysMessage.fromBody(msg.getBody());
                    ISysMsgReceiver receiver = SysMsgReceiverProvider.getReceiver(sysMessage.btype);
                    receiver.onReceived(sysMessage);
                }
                break;
            case chat:
                ChatMessage chatMessage = ChatMessage.fromMessage(msg);
                // Multi-chat is decided from the parsed message's opposite id; other senders go
                // through the contact checks below.
                if (ChatUtil.isMultiChat(chatMessage.oppositeId)) {
                    this.receivedMultichat(chatMessage);
                } else {
                    ContactInfo info = ContactManager.getInstance().getContactInfo(chatMessage.oppositeId);
                    // Messages from a contact whose extrelation is "1" are dropped without
                    // storing.
                    if ((info != null) && ("1".equals(info.extrelation))) {
                        break;
                    }
                    // An unknown sender starts a background contact fetch, but the message is
                    // still stored below without waiting for that fetch.
                    if (info == null) {
                        // 如果联系人为空
                        Context context = DragonBallApplication.getInstance();
                        Intent intent = new Intent(context, ContactService.class);
                        intent.setAction("action_get_contact_info");
                        intent.putExtra("uid", chatMessage.oppositeId);
                        context.startService(intent);
                    }

                    this.receivedMessage(chatMessage);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores an incoming message. It rewrites mentions to display names, files the message under
     * its thread, notifies when needed, then downloads any media. It also runs on the getMultichat
     * and getContact threads, not only on the xmpp thread.
     */
    private void receivedMessage(ChatMessage chat) {
        // if at me
        String[] contactids = ChatUtil.findAtContent(chat.body);
        String body = chat.body;
        boolean sbatme = false;
        for (int i = 0; i < contactids.length; i++) {
            String userid = contactids[i];
            if (UserManager.getInstance().getUserId().equals(userid)) {
                sbatme = true;
            } else {
                ContactInfo info = ContactManager.getInstance().getContactInfo(userid);
                String name = null;
                // Name lookup order: the contact's nickname, then the contact's aliasname, then
                // the multi-chat member's aliasname.
                if (info != null) {
                    name = info.nickname;
                    if (name == null) {
                        name = info.aliasname;
                    }
                }
                if (name == null) {
                    MultichatContact contact = MultiChatManager.getInstance().getMultichatContact(userid);
                    if (contact != null) {
                        name = contact.aliasname;
                    }
                }

                if (name != null) {
                    body = body.replace("@[" + userid + "]", "@[" + name + "]");
                }
            }
        }
        chat.body = body;
        MessageDao messageDao = MessageDao.getInstance();
        ThreadDao threadDao = ThreadDao.getInstance();
        long threadId = threadDao.getOrCreateThread(chat.oppositeId);
        chat.threadId = threadId;
        chat.type = 0;
        Activity activity = ActivityManager.getInstance().getTopActivity();
        boolean isCurrentChat = false;
        // The message counts as the open chat only when the UI is shown and the top activity is a
        // ChatActivity on this thread id.
        if (ActivityManager.getInstance().isUIShown() && (activity instanceof ChatActivity)) {
            ChatActivity chatActivity = (ChatActivity) activity;
            if (chatActivity.isCurrentChat(threadId)) {
                isCurrentChat = true;
            }
        }
        SharedPreferences sp = SharedPreferencesManager.getInstance().getSharedPreferences();
        // A per-conversation silence flag is read from shared preferences under the opposite id. A
        // notification is posted unless the chat is open, and a mention of the user overrides
        // silence. The message's read field is set to 1 only in that case.
        boolean silence = sp.getBoolean(chat.oppositeId, false);
        if ((!isCurrentChat) && ((!silence) || sbatme)) {
            chat.read = 1;
            NotificationUtil.notifyIncomingMsg(chat);
        }
        // The row is written before any download, so the message is stored even when the media
        // fetch is slow or fails. The download result then only changes its status and mime.
        messageDao.insertMessage(chat);
        // Media with no local file is fetched now; a failure writes status -3, and a success
        // stores the path and writes status 2.
        if ((chat.mimeType != 0) && (TextUtils.isEmpty(chat.mime.localPath))) {
            String localPath = this.downloadMedia(chat);
            if (localPath == null) {
                chat.status = -3;
                MessageDao.getInstance().updateMessageStatus(chat.id, chat.packetId, chat.status);
            } else {
                chat.mime.localPath = localPath;
                MessageDao.getInstance().updateMime(chat.mime);
                chat.status = 2;
                MessageDao.getInstance().updateMessageStatus(chat.id, chat.packetId, chat.status);
            }
        }
    }

    /**
     * Makes sure both the group and the sender exist locally before a multi-chat message is
     * stored. Missing data is fetched on a new thread, and the message is stored from that thread
     * only when the request returns HTTP 200 with result "S". Any other outcome leaves the message
     * unstored.
     */
    private void receivedMultichat(final ChatMessage chat) {
        MultiChatInfo multichat = MultiChatManager.getInstance().getMultiChatInfo(chat.oppositeId);
        if (multichat == null) {
            new Thread("getMultichat") {
                @Override
                public void run() {
                    AbsConnectionAdapter<GroupDetailResponse> adapter = new JsonConnectionAdapter<>(new MultichatRequest(chat.oppositeId),
                            GroupDetailResponse.class);
                    ConnectionResponse response = ConnectionProxy.httpRequest(0, null,
                            "http://203.0.113.1/golf/interface/groupdetailInterface", adapter, false);
                    if ((response.getResponseCode() == 200) && (response.getRecevicedObject() instanceof DBHttpResponse)) {
                        DBHttpResponse httpResponse = (DBHttpResponse) response.getRecevicedObject();
                        if ("S".equals(httpResponse.result)) {
                            GroupDetailResponse rsp = (GroupDetailResponse) httpResponse;
                            // The group row, its members and the in-memory group data are updated
                            // and listeners notified before receivedMessage runs.
                            MultiChatDao.getInstance().insertMultiChat(rsp.getMultiChatInfo());
                            Contact2Dao.getInstance().updateOrInsertContact(rsp.getMultichatContacts(), chat.oppositeId);
                            MultiChatManager.getInstance().loadMultiChat();
                            MultiChatManager.getInstance().loadMultichatContact(rsp.getMultiChatInfo().groupid);
                            MultiChatManager.getInstance().notifyDataChanged();
                            receivedMessage(chat);
                        }
                    }
                }
            }.start();
        } else {
            Cursor cursor = null;
            boolean handled = false;
            try {
                // A query error is treated like an unknown sender and also leads to the profile
                // fetch below.
                cursor = Contact2Dao.getInstance().queryContact(chat.contactId);
                if (cursor.getCount() > 0) {
                    receivedMessage(chat);
                    handled = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (handled) {
                return;
            }
            // sender unknown locally (or lookup failed): fetch the profile first
            new Thread("getContact") {
                @Override
                public void run() {
                    AbsConnectionAdapter<ProfileResponse> adapter = new JsonConnectionAdapter<>(new GetProfileRequest(chat.contactId),
                            ProfileResponse.class);
                    ConnectionResponse response = ConnectionProxy.httpRequest(0, null,
                            "http://203.0.113.1/golf/interface/getPersonalProfile", adapter, false);
                    if ((response.getResponseCode() == 200) && (response.getRecevicedObject() instanceof DBHttpResponse)) {
                        DBHttpResponse httpResponse = (DBHttpResponse) response.getRecevicedObject();
                        if ("S".equals(httpResponse.result)) {
                            ProfileResponse rsp = (ProfileResponse) httpResponse;
                            // The sender is saved as a member of this group with the fetched alias
                            // and photo before the message is stored.
                            MultichatContact contact = new MultichatContact();
                            contact.aliasname = rsp.aliasname;
                            contact.photo = rsp.photo;
                            contact.userid = chat.contactId;
                            Contact2Dao.getInstance().insertContact(contact, chat.oppositeId);
                            receivedMessage(chat);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Applies a relation push from extension.from. For "A", relation "2" becomes "1", "1" stays,
     * and any other value becomes "3"; an unknown sender is fetched instead. For "B" on a known
     * contact, "1" becomes "2" and "3" becomes empty; other values are saved unchanged.
     */
    private void handleCommand(CommandMessageExtension extension) {
        String oppositeId = extension.from;
        ContactInfo info = ContactManager.getInstance().getContactInfo(oppositeId);
        String oppoeration = extension.getValue("operation");// 对端操作,A为关注对方B为取消关注对方
        if ("A".equals(oppoeration)) {
            if (info == null) {
                // 如果联系人为空
                Context context = DragonBallApplication.getInstance();
                Intent intent = new Intent(context, ContactService.class);
                intent.setAction("action_get_contact_info");
                intent.putExtra("uid", oppositeId);
                context.startService(intent);
            } else {
                if ("2".equals(info.relation)) {
                    info.relation = "1";
                } else if (!"1".equals(info.relation)) {
                    info.relation = "3";
                }
                Context context = DragonBallApplication.getInstance();
                Intent intent = new Intent(context, ContactService.class);
                intent.setAction("action_update_or_insert_contact");
                intent.putExtra("contact_info", info);
                context.startService(intent);
            }
            // An "A" command also stores a fixed greeting as an incoming message in the sender's
            // thread, unless the sender's extrelation is "1".
            MessageDao messageDao = MessageDao.getInstance();
            ThreadDao threadDao = ThreadDao.getInstance();
            ChatMessage chat = new ChatMessage();
            chat.oppositeId = oppositeId;
            chat.contactId = oppositeId;
            chat.body = "你好，我关注了你哟";
            chat.date = System.currentTimeMillis();
            chat.read = 0;
            chat.status = 2;
            ContactInfo contact = ContactManager.getInstance().getContactInfo(chat.oppositeId);
            if ((contact != null) && ("1".equals(contact.extrelation))) {
                return;
            }
            long threadId = threadDao.getOrCreateThread(chat.oppositeId);
            chat.threadId = threadId;
            chat.type = 0;
            Activity activity = ActivityManager.getInstance().getTopActivity();
            // If the top activity is the chat on this thread, the greeting is stored with read 0
            // and no notification; unlike receivedMessage, this check does not look at isUIShown.
            if (activity instanceof ChatActivity) {
                ChatActivity chatActivity = (ChatActivity) activity;
                if (chatActivity.isCurrentChat(threadId)) {
                    messageDao.insertMessage(chat);
                    return;
                }
            }
            // read is set to 1 together with the notification, as receivedMessage does.
            chat.read = 1;
            NotificationUtil.notifyIncomingMsg(chat);
            messageDao.insertMessage(chat);
        } else if ("B".equals(oppoeration) && info != null) {
            if ("1".equals(info.relation)) {
                info.relation = "2";
            } else if ("3".equals(info.relation)) {
                info.relation = "";
            }
            Context context = DragonBallApplication.getInstance();
            Intent intent = new Intent(context, ContactService.class);
            intent.setAction("action_update_or_insert_contact");
            intent.putExtra("contact_info", info);
            context.startService(intent);
        }
    }

    /**
     * Each public send posts to the xmpp thread and returns at once. If the post is refused, the
     * thread is restarted and the same message is posted once more.
     */
    public void sendCommand(CommandMessageExtension extension) {
        android.os.Message msg = this.threadHandler.obtainMessage(MSG_SEND_COMMAND, extension);
        if (!this.threadHandler.sendMessage(msg)) {
            this.restartThread();
            this.threadHandler.sendMessage(msg);
        }
    }

    /**
     * Same post-and-retry path; handleMessage sends this command as a headline whose body is the
     * command's toString.
     */
    public void sendCommand(SysMessageCommand command) {
        android.os.Message msg = this.threadHandler.obtainMessage(MSG_SEND_COMMAND, command);
        if (!this.threadHandler.sendMessage(msg)) {
            this.restartThread();
            this.threadHandler.sendMessage(msg);
        }
    }

    /**
     * First send of a new outgoing message; the database insert happens later on the xmpp thread
     * in deliveryMessage.
     */
    public void sendMessage(ChatMessage message) {
        android.os.Message msg = this.threadHandler.obtainMessage(MSG_SEND_MESSAGE, message);
        if (!this.threadHandler.sendMessage(msg)) {
            this.restartThread();
            this.threadHandler.sendMessage(msg);
        }
    }

    /**
     * Retry of an already stored message, handled by reDeliveryMessage on the xmpp thread.
     */
    public void resendMessage(ChatMessage message) {
        android.os.Message msg = this.threadHandler.obtainMessage(MSG_RESEND_MESSAGE, message);
        if (!this.threadHandler.sendMessage(msg)) {
            this.restartThread();
            this.threadHandler.sendMessage(msg);
        }
    }

    /**
     * The package-level controls post an empty what code, with the same single retry after
     * restartThread.
     */
    void createConnection() {
        if (!this.threadHandler.sendEmptyMessage(MSG_CREATE_CONNECTION)) {
            this.restartThread();
            this.threadHandler.sendEmptyMessage(MSG_CREATE_CONNECTION);
        }
    }

    void disconnection() {
        if (!this.threadHandler.sendEmptyMessage(MSG_DISCONNECTION)) {
            this.restartThread();
            this.threadHandler.sendEmptyMessage(MSG_DISCONNECTION);
        }
    }

    void checkConnection() {
        if (!this.threadHandler.sendEmptyMessage(MSG_CHECK_CONNECTION)) {
            this.restartThread();
            this.threadHandler.sendEmptyMessage(MSG_CHECK_CONNECTION);
        }
    }

    private String sendTextMessage(String msg, String msgto) {
        String threadID = UUID.randomUUID().toString();
        Message message;
        if (ChatUtil.isMultiChat(msgto)) {
            message = new Message(msgto + "@" + "203.0.113.1", Message.Type.groupchat);
        } else {
            message = new Message(msgto + "@" + "203.0.113.1", Message.Type.chat);
        }
        message.setThread(threadID);
        // Mention names are turned back into user ids before sending. "@[Tom]" becomes "@[U1]"
        // when a contact or multi-chat member named Tom has id U1; unknown names are sent as
        // typed.
        String[] nameList = ChatUtil.findAtContent(msg);
        String body = msg;
        for (int i = 0; i < nameList.length; i++) {
            String name = nameList[i];
            String userid = ContactManager.getInstance().getUserid(name);
            if (userid == null) {
                userid = MultiChatManager.getInstance().getUserid(name);
            }
            if (userid != null) {
                body = body.replace("@[" + name + "]", "@[" + userid + "]");
            }
        }
        message.setBody(body);
        message.setFrom(xmppConnection.getUser());
        // Adds a receipt request, so the peer's receipt later carries this packet id back to
        // handleChatMessage.
        DeliveryReceiptManager.addDeliveryReceiptRequest(message);
        Log.d(TAG, message.toXML().toString());
        return this.sendPacket(message) ? message.getPacketID() : null;
    }

    /**
     * Builds the media message like a text one, with the body unchanged and a media extension
     * carrying the type and the uploaded URL; only mimeType 2 adds a play duration.
     */
    private String sendMediaMessage(ChatMessage chat) {
        String threadID = UUID.randomUUID().toString();
        Message message;
        if (ChatUtil.isMultiChat(chat.oppositeId)) {
            message = new Message(chat.oppositeId + "@" + "203.0.113.1", Message.Type.groupchat);
        } else {
            message = new Message(chat.oppositeId + "@" + "203.0.113.1", Message.Type.chat);
        }
        message.setBody(chat.body);
        message.setThread(threadID);
        message.setFrom(xmppConnection.getUser());
        DeliveryReceiptManager.addDeliveryReceiptRequest(message);
        MediaMessageExtension extension = new MediaMessageExtension();
        extension.type = chat.mimeType;
        extension.setValue("mme-shorturl", chat.mime.url);
        switch (chat.mimeType) {
            case 2:
                extension.setValue("mme-playduration", "" + chat.mime.duration);
                break;
            default:
                break;
        }
        message.addExtension(extension);
        Log.d(TAG, message.toXML().toString());
        return this.sendPacket(message) ? message.getPacketID() : null;
    }

    /**
     * Uploads the local file and returns the server path, or null when there is no local path or
     * the response is not HTTP 200 with result "S". mimeType 1 sends a bitmap from
     * loadBitmapWithSizeLimitation as type "M", mimeType 2 sends the file itself as type "A", and
     * other types post without a file.
     */
    private String uploadMedia(ChatMessage chat) {
        String uploadedPath = null;
        if (chat.mime.localPath != null) {
            MultipartBitmapRequest request = new MultipartBitmapRequest();
            request.setData("userid", UserManager.getInstance().getUserId());
            request.setData("params", "");
            switch (chat.mimeType) {
                case 1:
                    Bitmap bitmap = ImageUtil.loadBitmapWithSizeLimitation(1000000, chat.mime.localPath);
                    request.setData("type", "M");
                    request.setData("uploadFile", bitmap);
                    break;
                case 2:
                    request.setData("type", "A");
                    request.setData("uploadFile", new File(chat.mime.localPath));
                    break;
                default:
                    break;
            }
            ConnectionResponse response = ConnectionProxy.httpUpdateData(0, null, "http://203.0.113.1/golf/interface/uploadOneFileInterface", request, MultipartBitmapResponse.class);
            if ((response.getResponseCode() == 200) && (response.getRecevicedObject() instanceof DBHttpResponse) && ("S".equals(((DBHttpResponse) response.getRecevicedObject()).result))) uploadedPath = ((MultipartBitmapResponse) response.getRecevicedObject()).path;
        }
        return uploadedPath;
    }

    /**
     * Returns the local file for the media URL and downloads it only when that file is missing, so
     * a repeat call reuses the earlier file. The download goes to a ".tmp" sibling and is renamed
     * into place only on success, so a partial download stays under the .tmp name. An empty URL or
     * a failed download returns null.
     */
    private String downloadMedia(ChatMessage message) {
        MessageMime mime = message.mime;
        String filePath;
        if (TextUtils.isEmpty(mime.url)) {
            filePath = null;
        } else {
            filePath = Directories.getMediaPath(mime.url, message.mimeType);
            File file = new File(filePath);
            if (!file.exists()) {
                boolean success = ConnectionProxy.httpGetFile(mime.url, filePath + ".tmp", null, true);
                if (success) {
                    File temp = new File(filePath + ".tmp");
                    temp.renameTo(file);
                } else {
                    filePath = null;
                }
            }
        }
        return filePath;
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case MSG_CREATE_CONNECTION:
                this.create();
                break;
            case MSG_DISCONNECTION:
                this.disconnectionImpl();
                break;
            case MSG_SEND_MESSAGE:
                ChatMessage message = (ChatMessage) msg.obj;
                this.deliveryMessage(message);
                break;
            case MSG_RESEND_MESSAGE:
                ChatMessage resendChat = (ChatMessage) msg.obj;
                this.reDeliveryMessage(resendChat);
                break;
            case MSG_SEND_COMMAND:
                // A command object becomes a headline to "<to>@host": a CommandMessageExtension is
                // attached as an extension, and a SysMessageCommand is sent as its toString body.
                if (msg.obj instanceof CommandMessageExtension) {
                    CommandMessageExtension extension = (CommandMessageExtension) msg.obj;
                    String threadID = UUID.randomUUID().toString();
                    Message command = new Message(extension.to + "@" + "203.0.113.1", Message.Type.headline);
                    command.setThread(threadID);
                    command.setFrom(xmppConnection.getUser());
                    command.addExtension(extension);
                    Log.d(TAG, command.toXML().toString());
                    this.sendPacket(command);
                }
                if (msg.obj instanceof SysMessageCommand) {
                    SysMessageCommand sysmsg = (SysMessageCommand) msg.obj;
                    String threadID = UUID.randomUUID().toString();
                    Message command = new Message(sysmsg.to + "@" + "203.0.113.1", Message.Type.headline);
                    command.setThread(threadID);
                    command.setFrom(xmppConnection.getUser());
                    command.setBody(sysmsg.toString());
                    Log.d(TAG, command.toXML().toString());
                    this.sendPacket(command);
                }
                break;
            case MSG_CHECK_CONNECTION:
                this.sendHeartBeat();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sends one packet. On NotConnectedException it calls create and tries exactly once more, then
     * returns whether either attempt went out without an exception.
     */
    private boolean sendPacket(Packet p) {
        boolean success = false;
        try {
            xmppConnection.sendPacket(p);
            success = true;
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            this.create();
            try {
                xmppConnection.sendPacket(p);
                success = true;
            } catch (SmackException.NotConnectedException e1) {
                e1.printStackTrace();
            }
        }
        return success;
    }

    /**
     * First send of a new message. Text is sent before its single insert, so the stored row
     * already has its packet id, or status -1 if the send failed. Media is inserted first with
     * status 0, then uploaded: an upload failure writes -2. Otherwise the server path is prefixed
     * with the media base URL and saved in the mime, and the message is sent, writing -1 on
     * failure or the packet id with status 0.
     */
    private void deliveryMessage(ChatMessage chat) {
        MessageDao messageDao = MessageDao.getInstance();
        switch (chat.mimeType) {
            case 0:
                chat.status = 0;
                chat.packetId = sendTextMessage(chat.body, chat.oppositeId);
                LogUtil.d(TAG, "insert:" + chat.packetId);
                if (chat.packetId == null) {
                    chat.status = -1;
                }
                // Outgoing rows get type 1 here, while receivedMessage and handleCommand store
                // type 0.
                chat.type = 1;
                messageDao.insertMessage(chat);
                break;
            case 1:
            case 2:
                chat.status = 0;
                chat.type = 1;
                messageDao.insertMessage(chat);
                String url = uploadMedia(chat);
                if (TextUtils.isEmpty(url)) {
                    chat.status = -2;
                    messageDao.updateMessageStatus(chat.id, chat.status);
                } else {
                    chat.mime.url = "http://203.0.113.1/golf/" + url;
                    messageDao.updateMime(chat.mime);
                    chat.packetId = sendMediaMessage(chat);
                    LogUtil.d(TAG, "insert:" + chat.packetId);
                    if (chat.packetId == null) {
                        chat.status = -1;
                        messageDao.updateMessageStatus(chat.id, chat.status);
                    } else {
                        messageDao.updateMessageStatus(chat.id, chat.packetId, chat.status);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Retries a stored message. A failed text resend leaves the row as it was, and a success
     * stores the new packet id with status 0. Media with status -1 skips the upload. Any other
     * status re-uploads first, then ends in the same -2 or -1 outcomes as deliveryMessage, with
     * status staying 0 after a successful send.
     */
    private void reDeliveryMessage(ChatMessage chat) {
        MessageDao messageDao = MessageDao.getInstance();
        switch (chat.mimeType) {
            case 0:
                chat.packetId = sendTextMessage(chat.body, chat.oppositeId);

                if (chat.packetId != null) {
                    chat.status = 0;
                    messageDao.updateMessageStatus(chat.id, chat.packetId, chat.status);
                }
                break;
            case 1:
            case 2:
                if (chat.status == -1) {
                    // media already uploaded, only the message has to be sent again
                    chat.packetId = sendMediaMessage(chat);
                    LogUtil.d(TAG, "insert:" + chat.packetId);
                    if (chat.packetId != null) {
                        chat.status = 0;
                        MessageDao.getInstance().updateMessageStatus(chat.id, chat.packetId, chat.status);
                    }
                } else {
                    chat.status = 0;
                    messageDao.updateMessageStatus(chat.id, chat.packetId, chat.status);
                    String url = uploadMedia(chat);
                    if (TextUtils.isEmpty(url)) {
                        chat.status = -2;
                        MessageDao.getInstance().updateMessageStatus(chat.id, chat.packetId, chat.status);
                    } else {
                        chat.mime.url = "http://203.0.113.1/golf/" + url;
                        MessageDao.getInstance().updateMime(chat.mime);
                        chat.packetId = sendMediaMessage(chat);
                        LogUtil.d(TAG, "insert:" + chat.packetId);
                        if (chat.packetId == null) {
                            chat.status = -1;
                            MessageDao.getInstance().updateMessageStatus(chat.id, chat.packetId, chat.status);
                        } else {
                            MessageDao.getInstance().updateMessageStatus(chat.id, chat.packetId, chat.status);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on Smack's own thread. It only forwards Message packets to threadHandler and ignores
     * other packet kinds.
     */
    private class MessageListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {
            LogUtil.d(TAG, "processPacket: got packet " + packet.toString());
            if (packet instanceof Message) {
                final Message msg = (Message) packet;
                Log.d(TAG, msg.toXML().toString());
                // on the xmpp thread: a receipt or error is applied after the send it answers stored its row
                threadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleChatMessage(msg);
                    }
                });
            }
        }
    }
}
