/*
 * Android service that drives XmppNetwork through intent actions. onStartCommand maps each action
 * to creating, dropping or checking the connection, or to stopping the service. onDestroy starts
 * the service again with a create-connection intent unless the stop action set the stop flag or no
 * user is logged in. That flag is the only state, and it is shared between these two methods.
 */
package com.lanrerio.android.dragonball.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanrerio.android.dragonball.user.UserManager;
import com.lanrerio.android.dragonball.utils.LogUtil;

public class XmppService extends Service {

    public static final String ACTION_CREATE_CONNECTION = "action_create_connection";

    public static final String ACTION_STOP_SERVICE = "action_stop_service";

    public static final String ACTION_DISCONNECTION = "action_disconnection";

    public static final String ACTION_CHECK_CONNECTION = "action_check_connection";

    private static final String TAG = XmppService.class.getSimpleName();

    private boolean stop;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY restarts can deliver a null intent, in which case no action runs and
        // START_STICKY is returned again.
        if (intent != null) {
            String action = intent.getAction();
            LogUtil.d(TAG, "action:" + action);
            LogUtil.printLogToFile("action:" + action);
            if (ACTION_CREATE_CONNECTION.equals(action)) {
                XmppNetwork.getInstance().createConnection();
            } else if (ACTION_DISCONNECTION.equals(action)) {
                XmppNetwork.getInstance().disconnection();
            } else if (ACTION_CHECK_CONNECTION.equals(action)) {
                XmppNetwork.getInstance().checkConnection();
            } else if (ACTION_STOP_SERVICE.equals(action)) {
                // Set before stopSelf so that onDestroy sees it and skips the automatic restart.
                stop = true;
                stopSelf();
            } else {
                // A missing or unknown action is treated like ACTION_CREATE_CONNECTION.
                XmppNetwork.getInstance().createConnection();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.printLogToFile("service destroy:[" + stop + "]");
        if (!stop && UserManager.getInstance().isLogIn()) {
            Intent intent = new Intent(this, XmppService.class);
            intent.setAction(XmppService.ACTION_CREATE_CONNECTION);
            startService(intent);
        }
        stop = false;
    }
}
