/*
 * Downloads an update package over HTTP into a .tmp file beside the target path that
 * AppUpdateCenter supplies. If that file already exists, it asks for the remaining bytes with a
 * Range header, and on success renames the file to the target. downloadApk stores the callback and
 * starts a DownlaodTask, whose doInBackground does the transfer and calls onProgress to redraw one
 * ongoing progress notification through showPrograssNotification. onPostExecute then cancels the
 * notification, finishes or deletes the file and reports a code. The context and callback fields
 * are shared with every task, so a second downloadApk call replaces the callback that earlier
 * tasks report to.
 */
package com.lanrerio.android.dragonball.appupdate.strategy.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.appupdate.bean.AppUpdateInfo;
import com.lanrerio.android.dragonball.appupdate.core.AppUpdateCenter;
import com.lanrerio.android.dragonball.appupdate.core.AppUpdateConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 系统从网络下载更新包的默认实现。<br>
 * 将从指定url下载apk到指定目录。<br>
 * 每次下载过程中，进度条信息都会展现在通知栏的下拉列表中。<br>
 * 下载结束后，通知栏中的通知消息会消失。
 * 
 */
class DefaultDownloadApkStrategy implements IDownloadApkStrategy
{
    /**
     * 通知栏ID，用来标识显示，更新或删除通知栏消息。
     */
    private final static int NOTI_ID_DOWNLOAD_UPDATE_APP = 100000;

    /**
     * Taken from the configuration at construction and used by the inner task for resources,
     * toasts and system services, including on its background thread through onProgress.
     */
    private Context context;
    
    /**
     * 下载完成后回调
     */
    private IDownloadApkCallback downloadApkCallback;

    /**
     * 构造函数
     * 
     * @param config
     */
    public DefaultDownloadApkStrategy(AppUpdateConfiguration config)
    {
        context = config.context;
    }

    /**
     * 在状态栏通知收的方法。<br>
     * 包括更新通知栏UI，取消之前的通知栏消息。
     * 
     * @param context
     *            上下文
     * @param cancelBeforeShow
     *            是否先取消之前的通知栏消息。
     * @param notiId
     *            通知id
     * @param title
     *            通知标题（未使用）
     * @param message
     *            通知内容，同时作为通知栏标题文字和滚动提示
     * @param iconResId
     *            图标资源id
     * @param progress
     *            进度
     */
    private void showPrograssNotification(Context context,
            boolean cancelBeforeShow, int notiId, String title, String message,
            int iconResId, int progress)
    {
        //通知栏管理器
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        
        // onProgress always passes false, so each update replaces the notification with the same
        // id in place instead of cancelling it first.
        if (cancelBeforeShow)
        {
            notificationManager.cancel(notiId);
        }
        //获取通知栏View
        RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                R.layout.notification_progressbar);
        remoteView.setImageViewResource(R.id.icon, iconResId);
        remoteView.setTextViewText(R.id.title, message);
        remoteView.setTextViewText(R.id.percent, progress + "%");
        // The maximum is fixed at 100, so progress must be a percentage from 0 to 100.
        remoteView.setProgressBar(R.id.progress_bar, 100, progress, false);
        // 未做版本区分，以4.1及以上为标准。
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(iconResId);
        builder.setWhen(0);
        builder.setTicker(message);
        // Ongoing, so the user cannot swipe it away; onPostExecute removes it by id.
        builder.setOngoing(true);
        builder.setContent(remoteView);
        Notification notification = builder.build();
        //在状态栏显示通知
        notificationManager.notify(notiId, notification);
    }

    @Override
    public void downloadApk(AppUpdateInfo updateInfo,
            IDownloadApkCallback downloadApkCallback)
    {
        this.downloadApkCallback = downloadApkCallback;
        // executeOnExecutor exists from API 11; the thread pool lets this download run alongside
        // other AsyncTasks instead of queueing on the default executor.
        if(Build.VERSION.SDK_INT >= 11)
        {
            new DownlaodTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateInfo);
        }
        else
        {
            new DownlaodTask().execute(updateInfo);
        }
    }

    /**
     * 异步进行IO操作的类，进行下载更新包的操作。<br>
     * 内部处理了下载失败，下载完成之后，删除通知栏消息的过程。
     * 
     */
    private class DownlaodTask extends AsyncTask<AppUpdateInfo, Void, Boolean>
    {
        /**
         * Kept so onPostExecute can derive the same target and temporary paths.
         */
        private AppUpdateInfo updateInfo;

        @Override
        protected Boolean doInBackground(AppUpdateInfo... updateInfos)
        {
            updateInfo = updateInfos[0];
            
            // 从AppUpdateCenter获取更新文件的目标存放路径
            File updateFile = AppUpdateCenter.getInstance()
                    .getUpdteApk(updateInfo);
            // For example /x/app.apk becomes /x/app.apk.tmp; the final path receives the file only
            // through the rename in onPostExecute.
            String apkFilePath = updateFile.getAbsolutePath() + ".tmp";
            
            // With no URL there is nothing to fetch, and false sends onPostExecute down its error
            // branch.
            if (TextUtils.isEmpty(updateInfo.appInfo.updateUrl))
            {
                return false;
            }

            HttpClient httpClient = null;
            // 下载更新包
            String apkUrl = "http://203.0.113.1/golf/" + updateInfo.appInfo.updateUrl;
            try
            {
                httpClient = new DefaultHttpClient();
                HttpGet request = new HttpGet(apkUrl);
                InputStream is = null;
                
                // 临时文件已存在则断点续传，否则创建文件夹和文件
                long currentLength = 0;
                long totalLength = 0;
                File apkFile = new File(apkFilePath);
                // An existing .tmp file counts as a partial download: its length becomes the start
                // offset, so 1000 bytes on disk sends bytes=1000-.
                if (apkFile.exists())
                {
                	currentLength = apkFile.length();
                	request.addHeader("Range", "bytes=" + currentLength + "-");
                }
                else
                {
                    // Missing parent directories are created first so createNewFile has somewhere
                    // to put the file.
                    apkFile.getParentFile().mkdirs();
                    apkFile.createNewFile();
                }
                
                HttpResponse httpResponse = httpClient.execute(request);
                int responseCode = httpResponse.getStatusLine().getStatusCode();
                // 200 carries the whole body and 206 a partial one answering the Range header; any
                // other status fails the download.
                if (200 == responseCode || 206 == responseCode)
                {
                    if (200 == responseCode)
                    {
                        // A 200 means the server ignored the Range and sent everything, so
                        // counting restarts at zero and the write below truncates instead of
                        // appending.
                        currentLength = 0;
                    }
                    is = httpResponse.getEntity().getContent();
                    totalLength = currentLength;
                    // The total is the bytes already held plus this body's length; for example
                    // 1000 resumed plus 4000 sent gives 5000.
                    totalLength += httpResponse.getEntity().getContentLength();
                    onProgress(currentLength, totalLength);
                }
                else
                {
                    return false;
                }

                // 将更新文件保存到目标路径
                FileOutputStream os = null;
                try
                {
                    // Append only on 206, so the resumed bytes follow the ones already on disk.
                    os = new FileOutputStream(apkFile, 206 == responseCode);
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = is.read(buf)) != -1)
                    {
                        os.write(buf, 0, len);
                        currentLength += len;
                        // Progress is pushed after every read, which is at most 4096 bytes each.
                        onProgress(currentLength, totalLength);
                    }
                }
                catch (Exception e)
                {
                    // On this path the .tmp file stays on disk, so its length becomes the resume
                    // offset on the next attempt.
                    e.printStackTrace();
                    return false;
                }
                finally
                {
                    if (os != null)
                    {
                        os.close();
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            finally
            {
                if (httpClient != null)
                {
                    // Runs on every exit from the try block, including the non-2xx return, and
                    // releases the client's connections.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // 下载结束，取消通知栏消息。
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelled on both outcomes, which removes the ongoing progress notification.
            notificationManager.cancel(NOTI_ID_DOWNLOAD_UPDATE_APP);

            // 从AppUpdateCenter获取更新文件的目标存放路径
            File updateFile = AppUpdateCenter.getInstance()
                    .getUpdteApk(updateInfo);
            // The same derivation as in doInBackground; both must match for the rename to find the
            // downloaded file.
            String apkFilePath = updateFile.getAbsolutePath() + ".tmp";

            String appName = context.getString(R.string.app_name);
            
            if (result)
            {
                File apkFile = new File(apkFilePath);
                // The completed .tmp file is moved onto the final path before the callback is told
                // of success.
                apkFile.renameTo(updateFile);
                downloadApkCallback.onDownloadApkFinish(RESPONSE_CODE_SUCCESS);
            }
            else
            {
                // 下载失败，删除已经下载的。
                updateFile.delete();
                
                Toast.makeText(
                        context,
                        context.getString(R.string.download_app_error) + "\""
                                + appName + "\"", Toast.LENGTH_SHORT).show();
                // This class reports failures only as RESPONSE_CODE_ERROR and never sends
                // RESPONSE_CODE_EXCEPTION.
                downloadApkCallback.onDownloadApkFinish(RESPONSE_CODE_ERROR);
            }
        }

        public void onProgress(long progress, long total)
        {
            // Integer percent computed in long: 2500 of 5000 bytes gives 250000 / 5000 = 50.
            // Multiplying before dividing keeps the precision.
            int percent = (int) (progress * 100 / total);

            String appName = context.getString(R.string.app_name);
            String message = context
                    .getString(R.string.update_download_statusbar_message)
                    + appName;
            String title = appName;
            
            // Passing false updates the shared notification in place.
            showPrograssNotification(context, false, NOTI_ID_DOWNLOAD_UPDATE_APP,
                    title, message, R.drawable.ic_launcher, percent);
        }
    }
}
