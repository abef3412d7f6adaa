/*
 * Caches the current province id and name in a single lazily created instance. getLocation sends a
 * coordinate lookup to GET_LOCATION_URL only while no province id is held, and onSuccess fills the
 * cache from the reply. setProvince fills the cache directly, and initLocation empties it so the
 * next getLocation fetches again. onError and onException leave the cache untouched, so a failed
 * lookup is retried on the next getLocation call.
 */
package com.lanrerio.android.dragonball.constant;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.bean.ParameterTranslate;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.GetLocationRequest;
import com.lanrerio.android.dragonball.bean.net.GetLocationResponse;
import com.lanrerio.android.dragonball.net.proxy.AbsConnectionAdapter;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;

/**
 * 位置信息
 * 
 */
public class LocationConstant implements ConnectionListener {
    private static LocationConstant instance = null;
    private String provinceid;
    private String provincename;

    /**
     * The instance is created on the first call and reused afterwards. Province data set through
     * it is seen by every caller of getInstance.
     */
    public static LocationConstant getInstance() {
        if (instance == null) {
            instance = new LocationConstant();
        }
        return instance;
    }

    private LocationConstant() {

    }

    public void initLocation() {
        provinceid = null;
        provincename = null;
    }

    /**
     * GetLocationRequest receives longitude first and latitude second, the reverse of this
     * method's order. Calls made before the first reply arrives each start a request, since the id
     * is still empty.
     */
    public void getLocation(double latitude, double longtitude) {
        if (TextUtils.isEmpty(provinceid)) {
            AbsConnectionAdapter<GetLocationResponse> adapter;
            adapter = new JsonConnectionAdapter<GetLocationResponse>(
                    new GetLocationRequest(longtitude, latitude),
                    GetLocationResponse.class);
            NetAsyncTask task = new NetAsyncTask(NetConstant.GET_LOCATION_URL,
                    adapter, this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onSuccess(int requestCode, Object requestObject,
            Object responseObj) {
        // A reply overwrites whatever setProvince stored in the meantime.
        GetLocationResponse response = (GetLocationResponse) responseObj;
        provinceid = response.provinceid;
        provincename = response.provincename;
    }

    @Override
    public void onError(int requestCode, Object requestObject,
            DBHttpResponse response) {

    }

    @Override
    public void onException(int requestCode, Object requestObject,
            int responseCode) {

    }

    private ParameterTranslate provinceTrans = new ParameterTranslate(
            R.array.province_code, " ");

    public String getProvinceid() {
        return this.provinceid;
    }

    public void setProvince(String provinceid, String provincename) {
        this.provinceid = provinceid;
        this.provincename = provincename;
    }

    public String getProvincename() {
        return this.provincename;
    }
}
