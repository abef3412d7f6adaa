/*
 * Posts status-bar notifications for system messages and incoming chat messages, then alerts the
 * user with vibration and a rate-limited sound. Both notify methods build a Notification.Builder,
 * attach a PendingIntent that opens the matching activity, post the notification and then call
 * notifyUser. System messages share one fixed id, so a new one replaces the old one. Chat messages
 * use the thread id plus ID_MSG_PRE, giving one notification per thread, and cancelNotification
 * removes it with the same formula. last_notify_user_time is static state shared by all calls.
 */
package com.lanrerio.android.dragonball.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.text.TextUtils;

import com.lanrerio.android.dragonball.DragonBallApplication;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.ChatActivity;
import com.lanrerio.android.dragonball.activity.SystemMessageCenterActivity;
import com.lanrerio.android.dragonball.bean.ChatMessage;
import com.lanrerio.android.dragonball.bean.ContactInfo;
import com.lanrerio.android.dragonball.bean.MultiChatInfo;
import com.lanrerio.android.dragonball.contact.ContactManager;
import com.lanrerio.android.dragonball.msgcenter.SysMessage;
import com.lanrerio.android.dragonball.service.MultiChatManager;

public class NotificationUtil {

    /**
     * Minimum gap, in milliseconds, between two notification sounds.
     */
    private static final long INTERVAL = 5000;

    private static final int ID_SYS_MSG = 11;

    /**
     * Offset added to a thread id to form its chat notification id, so thread 5 gets 1005.
     */
    private static final int ID_MSG_PRE = 1000;

    /**
     * Time of the last sound in epoch milliseconds. Starting at 0 lets the first alert play the
     * sound.
     */
    private static long last_notify_user_time = 0;

    public static void notifySystemMsg(SysMessage sysMessage) {

        NotificationManager nm =
                (NotificationManager) DragonBallApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(DragonBallApplication.getInstance());

        builder.setSmallIcon(R.drawable.ic_launcher);

        builder.setTicker(sysMessage.content);
        builder.setContentTitle(sysMessage.title);
        builder.setContentText(sysMessage.content);

        builder.setAutoCancel(true);

        //Create the intent that'll fire when the user taps the notification//

        Intent intent = new Intent(DragonBallApplication.getInstance(), SystemMessageCenterActivity.class);
        // NEW_TASK is needed because the activity is launched from a PendingIntent, outside any
        // existing activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every system
        // message and updates its intent in place.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(DragonBallApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        nm.notify(ID_SYS_MSG, notification);

        notifyUser();
    }

    public static void notifyIncomingMsg(ChatMessage msg) {

        // The body is rewritten for display. A second rewrite using the sender's contactId is
        // applied only when ChatUtil.checkAtMe accepts the raw body.
        String msgStr = ChatUtil.replaceAtMeStr(msg.body);

        if (ChatUtil.checkAtMe(msg.body)) {
            msgStr = ChatUtil.replaceSbAtMeStr(msg.contactId, msgStr);
        }

        NotificationManager nm =
                (NotificationManager) DragonBallApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(DragonBallApplication.getInstance());

        builder.setSmallIcon(R.drawable.ic_launcher);
        // 0: text, 1: image, 2: audio, others: other media
        switch (msg.mimeType) {
            // Only text messages show the rewritten body. Every other type shows a fixed string
            // resource as both ticker and content.
            case 0:
                builder.setTicker(msgStr);
                builder.setContentText(msgStr);
                break;
            case 1:
                builder.setTicker(DragonBallApplication.getInstance().getString(R.string.receive_image));
                builder.setContentText(DragonBallApplication.getInstance().getString(R.string.receive_image));
                break;
            case 2:
                builder.setTicker(DragonBallApplication.getInstance().getString(R.string.receive_audio));
                builder.setContentText(DragonBallApplication.getInstance().getString(R.string.receive_audio));
                break;
            default:
                builder.setTicker(DragonBallApplication.getInstance().getString(R.string.receive_media));
                builder.setContentText(DragonBallApplication.getInstance().getString(R.string.receive_media));
        }

        builder.setAutoCancel(true);

        //Create the intent that'll fire when the user taps the notification//

        Intent intent = new Intent(DragonBallApplication.getInstance(), ChatActivity.class);

        // The title and extras depend on what is known about the other party. A known group gets
        // its gname and the MultiChatInfo. A known contact gets its nickname, or else its
        // aliasname, plus the ContactInfo. An unknown id gets only a "uid" extra and no title.
        if (ChatUtil.isMultiChat(msg.oppositeId)) {

            MultiChatInfo info = MultiChatManager.getInstance().getMultiChatInfo(msg.oppositeId);
            if (info == null) {
                intent.putExtra("uid", msg.oppositeId);
            } else {
                builder.setContentTitle(info.gname);
                intent.putExtra("multichat_info", info);
            }

        } else {

            ContactInfo info = ContactManager.getInstance().getContactInfo(msg.oppositeId);
            if (info == null) {
                intent.putExtra("uid", msg.oppositeId);
            } else {
                if (TextUtils.isEmpty(info.nickname)) {
                    builder.setContentTitle(info.aliasname);
                } else {
                    builder.setContentTitle(info.nickname);
                }
                intent.putExtra("contact_info", info);
            }
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Using the thread id as request code keeps one distinct PendingIntent per thread, and
        // FLAG_UPDATE_CURRENT refreshes its extras for each new message in that thread.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(DragonBallApplication.getInstance(),
                        (int) msg.threadId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();

        // The int cast keeps the low 32 bits of the thread id. cancelNotification must use the
        // same expression to reach this notification.
        nm.notify((int) msg.threadId + ID_MSG_PRE, notification);

        notifyUser();
    }

    private static void notifyUser() {

        SharedPreferences sp = SharedPreferencesManager.getInstance().getSharedPreferences();
        // Silence mode is read from the current user's preferences when logged in, or from the
        // global file otherwise. It suppresses both vibration and sound.
        boolean isSilence = sp.getBoolean(SharedPreferencesManager.KEY_SILENCE_MODE, false);

        if (!isSilence) {
            Vibrator mVibrator = (Vibrator) DragonBallApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
            // Cancelling first stops any vibration still running from an earlier alert.
            mVibrator.cancel();

            int vibrateTime = 2;
            int vibrateDuration = 200;

            // The pattern {200, 200} means wait 200 ms, then vibrate 200 ms. Repeat index -1 plays
            // it once.
            long pattern[] = new long[vibrateTime];

            for (int i = 0; i < vibrateTime; i++) {
                pattern[i] = vibrateDuration;
            }

            mVibrator.vibrate(pattern, -1);

            long current = System.currentTimeMillis();

            // play the sound at most once per INTERVAL
            if (current - last_notify_user_time > INTERVAL){
                // Messages at 0 s and 3 s both vibrate, but only the first plays the sound. A
                // message at 6 s plays it again, because the timestamp only moves when the sound
                // plays.
                AudioPlayer.getInstance().playAudio(R.raw.notify_sound);
                last_notify_user_time = current;
            }
        }
    }

    public static void cancelNotification(long threadId) {
        NotificationManager nm =
                (NotificationManager) DragonBallApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel((int) threadId + ID_MSG_PRE);
    }

}
