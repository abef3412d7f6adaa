/*
 * Fetches app update information on a background task, preferring a fresh server reply and falling
 * back to the last good reply cached in the global SharedPreferences. getUpdateInfo stores the
 * callback and starts GetUpdateInfoTask. Its doInBackground parses the cached JSON first, then,
 * when a network is connected, requests the server with the current version code. It parses the
 * reply through parserResponse and caches the raw string only when parsing gives a non-null
 * result. onPostExecute maps the result to one of three response codes for the callback.
 */
package com.lanrerio.android.dragonball.appupdate.strategy.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.lanrerio.android.dragonball.appupdate.base.BaseTool;
import com.lanrerio.android.dragonball.appupdate.bean.AppUpdateInfo;
import com.lanrerio.android.dragonball.appupdate.core.AppUpdateConfiguration;
import com.lanrerio.android.dragonball.bean.net.GetUpdateInfoRequest;
import com.lanrerio.android.dragonball.bean.net.GetUpdateInfoResponse;
import com.lanrerio.android.dragonball.net.callback.ConnectionResponse;
import com.lanrerio.android.dragonball.net.proxy.ConnectionProxy;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.utils.LogUtil;
import com.lanrerio.android.dragonball.utils.SharedPreferencesManager;
import com.google.gson.Gson;

/**
 * 更新应用时，默认实现的从服务端获取更新信息
 * 
 */
class DefaultGetUpdateInfoStrategy implements IGetUpdateInfoStrategy
{
    /**
     * Holds the raw JSON string of the last server reply that parsed to a non-null result.
     */
    private static final String KEY_PREFERENCE_UPDATE_INFO = "update_info";

    public static final String KEY_LAST_UPDATE_CHECK_TIME = "last_update_check_time";

    private Context context;
    
    /**
     * 获取更新信息的回调
     */
    private IGetUpdateInfoCallback getUpdateInfoCallback;

    /**
     * 构造函数
     * 
     * @param config
     */
    public DefaultGetUpdateInfoStrategy(AppUpdateConfiguration config)
    {
        context = config.context;
    }

    @Override
    public void getUpdateInfo(IGetUpdateInfoCallback getUpdateInfoCallback)
    {
        this.getUpdateInfoCallback = getUpdateInfoCallback;
        getUpdateInfoFromNet();
    }

    /**
     * 发起网络请求，从服务端获取应用更新信息
     */
    private void getUpdateInfoFromNet()
    {
        // From API 11 the thread pool runs this task alongside other AsyncTasks instead of on the
        // default executor.
        if (Build.VERSION.SDK_INT >= 11)
        {
            new GetUpdateInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            new GetUpdateInfoTask().execute();
        }
    }

    /**
     * 解析网络请求返回的Json字符串，分解出更新信息的详细信息，更新到AppUpdateInfo对应的字段上去。
     * 
     * @param jsonString
     *            返回的Json字符串
     * @return 应用更新信息的bean对象
     */
    private AppUpdateInfo parserResponse(String jsonString)
    {
        AppUpdateInfo appUpdateInfo = new AppUpdateInfo();
        // An empty string, as when nothing is cached, skips parsing and returns a new
        // AppUpdateInfo with none of its fields set here, not null.
        if (!TextUtils.isEmpty(jsonString))
        {
            // Unescapes quotes and then backslashes, so a reply delivered as an escaped string
            // like {\"result\":\"S\"} becomes plain JSON.
            String rescevicedMsg = jsonString.replace("\\\"", "\"").replace(
                    "\\\\", "\\");
            // Keeps everything from the first { to the last } inclusive, dropping any text wrapped
            // around the object.
            String jsonStr = rescevicedMsg.substring(
                    rescevicedMsg.indexOf("{"),
                    rescevicedMsg.lastIndexOf("}") + 1);
            LogUtil.d("ConnectionProxy", jsonStr);
            Gson gson = new Gson();
            GetUpdateInfoResponse responseBody = gson.fromJson(jsonStr,
                    GetUpdateInfoResponse.class);
            // Any result other than S yields null, which the task reports as RESPONSE_CODE_ERROR.
            if (!"S".equals(responseBody.result))
            {
                appUpdateInfo = null;
            }
            else
            {
                // Flags arrive as integers, and only 1 counts as true.
                appUpdateInfo.hasUpdate = responseBody.hasUpdate == 1 ? true
                        : false;
                // Without vinfo, the version and app fields stay as AppUpdateInfo created them.
                if (null != responseBody.vinfo)
                {
                    appUpdateInfo.versionInfo.versionCode = responseBody.vinfo.vcode;
                    appUpdateInfo.versionInfo.versionName = responseBody.vinfo.vname;
                    appUpdateInfo.versionInfo.description = responseBody.vinfo.vdesc;
                    appUpdateInfo.versionInfo.isForce = responseBody.vinfo.vforce == 1 ? true
                            : false;
                    appUpdateInfo.appInfo.updateUrl = responseBody.vinfo.vurl;
                    appUpdateInfo.appInfo.md5 = responseBody.vinfo.checksum;
                    appUpdateInfo.appInfo.size = responseBody.vinfo.vsize;
                }
            }
        }
        return appUpdateInfo;
    }
    
    /**
     * 检查是否网络可用
     * 
     * @return {@code true}: 网络可用
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // Requires an active network that is actually connected.
            if (ni != null && ni.isConnected())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 异步获取应用更新信息，并将获取到的信息缓存到本地。
     * 
     */
    private class GetUpdateInfoTask extends AsyncTask<Void, Void, AppUpdateInfo>
    {
        @Override
        protected AppUpdateInfo doInBackground(Void... arg0)
        {
            SharedPreferences sharedPreferences = SharedPreferencesManager
                    .getInstance().getGlobalSharedPreference();
            String localUpdateJsonStr = sharedPreferences.getString(
                    KEY_PREFERENCE_UPDATE_INFO, "");
            // Parsed up front so it is ready as the fallback for no network, a reply that is not a
            // 200 String, or an exception.
            AppUpdateInfo localAppUpdateInfo = parserResponse(localUpdateJsonStr);
            if(isNetworkAvailable()){
            	try
                {
            		//服务器连接类
                    JsonConnectionAdapter<GetUpdateInfoResponse> adapter = new JsonConnectionAdapter<GetUpdateInfoResponse>(
                            new GetUpdateInfoRequest(BaseTool
                                    .getCurrentVersionCode()),
                            GetUpdateInfoResponse.class);
                    ConnectionResponse cr = ConnectionProxy.httpRequest(
                            0, null,
                            "http://203.0.113.1/golf/interface/getUpdateInfo",
                            new GetUpdateInfoRequest(BaseTool
                                    .getCurrentVersionCode()));
                    // Only a 200 with a String body is parsed; any other reply falls through to
                    // the cached result.
                    if (cr.getResponseCode() == 200
                            && cr.getRecevicedObject() instanceof String)
                    {
                        String getUpdateInfoJsonStr = (String) cr
                                .getRecevicedObject();
                        AppUpdateInfo appUpdateInfo = parserResponse(getUpdateInfoJsonStr);
                        if (null != appUpdateInfo)
                        {
                            // The raw reply is cached rather than the parsed object, so later runs
                            // re-parse it through parserResponse. commit writes synchronously,
                            // which happens here on the background thread.
                            sharedPreferences.edit().putString(
                                    KEY_PREFERENCE_UPDATE_INFO,
                                    getUpdateInfoJsonStr).commit();
                        }
                        // A reply that parses to null is returned as null, so the callback gets
                        // RESPONSE_CODE_ERROR even when a cached copy exists.
                        return appUpdateInfo;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return localAppUpdateInfo;
                }
            }
            return localAppUpdateInfo;
        }

        @Override
        protected void onPostExecute(AppUpdateInfo appUpdateInfo)
        {
            // A null result means the server or cache reported a non-S result, and no info object
            // is passed.
            if (appUpdateInfo == null)
            {
                getUpdateInfoCallback.onGetUpdateInfoFinish(
                        RESPONSE_CODE_ERROR, null);
            }
            else if (appUpdateInfo.hasUpdate)
            {
                // hasUpdate chooses between the two success codes, and both pass the parsed info.
                getUpdateInfoCallback.onGetUpdateInfoFinish(
                        RESPONSE_CODE_HAS_UPDATE, appUpdateInfo);
            }
            else
            {
                getUpdateInfoCallback.onGetUpdateInfoFinish(
                        RESPONSE_CODE_NO_UPDATE, appUpdateInfo);
            }
        }
    }
}
