/*
 * Broadcast receiver that, for every broadcast it is given, logs the action and checks the active
 * network. It then starts XmppService with "action_create_connection" when a network is connected,
 * and with "action_disconnection" otherwise, so the service hears about each connectivity change
 * it is told of.
 */
package com.lanrerio.android.dragonball.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanrerio.android.dragonball.utils.LogUtil;
import com.lanrerio.android.dragonball.xmpp.XmppService;

/**
 * 此广播主要接受网络连接的状态
 */
public class SystemEventReceiver extends BroadcastReceiver {
    public SystemEventReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.printLogToFile("SystemEventReceiver:" + intent.getAction());
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetwork = connManager.getActiveNetworkInfo();

        // A null NetworkInfo means there is no active network at all, so it takes the same
        // disconnect path as a network that exists but is not connected.
        if (mNetwork != null && mNetwork.isConnected()) {
            Intent xmppIntent = new Intent(context, XmppService.class);
            xmppIntent.setAction("action_create_connection");
            context.startService(xmppIntent);
        } else {
            Intent xmppIntent = new Intent(context, XmppService.class);
            xmppIntent.setAction("action_disconnection");
            context.startService(xmppIntent);
        }

    }
}
