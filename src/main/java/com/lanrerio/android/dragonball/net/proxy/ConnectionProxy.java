/*
 * Static entry points for HTTP calls that check the network, build the request and run the
 * response stream through a ConnectionFilterChain, each filter taking the previous filter's
 * output. Both httpRequest variants and httpGetFile use a DefaultHttpConnection from
 * ConnectionFactory and close it in finally. httpUpdateData opens an HttpURLConnection itself and
 * walks the chain directly. Failures become a ConnectionResponse with a negative code (-7 with no
 * network, -4 for an empty uri in httpRequest, -5 for a null result or an exception) or, in
 * httpGetFile, a false return.
 */
package com.lanrerio.android.dragonball.net.proxy;

import android.text.TextUtils;

import com.lanrerio.android.dragonball.bean.net.IHttpRequest;
import com.lanrerio.android.dragonball.bean.net.MultipartBitmapRequest;
import com.lanrerio.android.dragonball.net.callback.ConnectionResponse;
import com.lanrerio.android.dragonball.net.callback.IProgressCallback;
import com.lanrerio.android.dragonball.net.connection.ConnectionFactory;
import com.lanrerio.android.dragonball.net.connection.DefaultHttpConnection;
import com.lanrerio.android.dragonball.net.filter.ConnectionDownloadFileFilter;
import com.lanrerio.android.dragonball.net.filter.ConnectionFilterChain;
import com.lanrerio.android.dragonball.net.filter.ConnectionStringToBeanFilter;
import com.lanrerio.android.dragonball.net.filter.ConnectionToStringFilter;
import com.lanrerio.android.dragonball.net.filter.ConnectionUnGzipFilter;
import com.lanrerio.android.dragonball.net.filter.IConnectionFilter;
import com.lanrerio.android.dragonball.net.parameter.HttpConnectionParameter;
import com.lanrerio.android.dragonball.utils.LogUtil;
import com.lanrerio.android.dragonball.utils.NetUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;

public class ConnectionProxy {

    private static final String TAG = "ConnectionProxy";

    /**
     * Http请求，响应String
     */
    public static ConnectionResponse httpRequest(final int requestCode,
                                                 final Object arg, final String uri, final IHttpRequest request) {
        ConnectionResponse ret = null;
        // Checked before a connection is opened, so this early return has nothing to close.
        if (!NetUtil.isNetworkAvailable()) {
            // 无网络
            return new ConnectionResponse(requestCode, arg, -7, null);
        }

        LogUtil.d(TAG, "url:" + uri);

        DefaultHttpConnection connection = ConnectionFactory
                .openDefaultHttpConnection();
        try {
            HttpConnectionParameter parameter = connection
                    .getParameter();

            // Checked inside try, after the connection is opened, so the finally block still
            // closes it on this return.
            if (TextUtils.isEmpty(uri)) {
                return new ConnectionResponse(requestCode, arg,
                        -4, null);
            }

            parameter.uri = uri;
            String dataStr = request.getHttpContent();
            // TextUtils.isEmpty is true for null as well, so a null or empty body selects GET;
            // anything else is POSTed as UTF-8 bytes.
            if (TextUtils.isEmpty(dataStr)) {
                parameter.method = "get";
            } else {
                parameter.method = "post";
                parameter.setData(dataStr.getBytes("utf-8"), false);
            }

            HashMap<String, String> httpHeader = new HashMap<String, String>();
            httpHeader.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            // A new map replaces whatever header map the parameter already held.
            parameter.headParameter = httpHeader;

            ConnectionFilterChain connectionFilterChain = new ConnectionFilterChain();
            // Only a text filter is chained, so no bean conversion follows, unlike the adapter
            // variant below.
            connectionFilterChain.addFilter(new ConnectionToStringFilter(
                    "utf-8", 0));

            ret = connection.connect(requestCode, arg, parameter,
                    connectionFilterChain, null);
            // A null from connect is reported with -5, the same code as an exception.
            if (ret == null) {
                ret = new ConnectionResponse(requestCode, arg,
                        -5, null);
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            ret = new ConnectionResponse(requestCode, arg,
                    -5, null);
            return ret;
        } finally {
            // Runs after every return inside try, including the empty-uri one.
            connection.close();
        }
    }

    /**
     * 请求Json，返回对象
     */
    public static ConnectionResponse httpRequest(final int requestCode,
                                                 final Object arg, final String uri, final AbsConnectionAdapter adapter, boolean isGzipStream) {
        ConnectionResponse ret = null;
        if (!NetUtil.isNetworkAvailable()) {
            // 无网络
            return new ConnectionResponse(requestCode, arg, -7, null);
        }

        LogUtil.d(TAG, "url:" + uri);

        DefaultHttpConnection connection = ConnectionFactory
                .openDefaultHttpConnection();
        try {
            HttpConnectionParameter parameter = connection
                    .getParameter();

            if (TextUtils.isEmpty(uri)) {
                return new ConnectionResponse(requestCode, arg,
                        -4, null);
            }

            parameter.uri = uri;
            // The adapter supplies the body; an adapter built without a bean returns null here,
            // giving a GET.
            String dataStr = adapter.beanToString();
            if (TextUtils.isEmpty(dataStr)) {
                parameter.method = "get";
            } else {
                parameter.method = "post";
                parameter.setData(dataStr.getBytes("utf-8"), false);
            }
            HashMap<String, String> httpHeader = new HashMap<String, String>();
            httpHeader.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

            parameter.headParameter = httpHeader;

            ConnectionFilterChain connectionFilterChain = new ConnectionFilterChain();
            // Order matters: decompression must come before the text filter, and the bean filter
            // goes last because it works on that text.
            if (isGzipStream) {
                connectionFilterChain.addFilter(new ConnectionUnGzipFilter());
            }
            connectionFilterChain.addFilter(new ConnectionToStringFilter(
                    "utf-8", 0));
            connectionFilterChain.addFilter(new ConnectionStringToBeanFilter(adapter));

            ret = connection.connect(requestCode, arg, parameter,
                    connectionFilterChain, null);
            if (ret == null) {
                ret = new ConnectionResponse(requestCode, arg,
                        -5, null);
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            ret = new ConnectionResponse(requestCode, arg,
                    -5, null);
            return ret;
        } finally {
            connection.close();
        }
    }

    /**
     * 上传multipart数据，返回Json解析的对象
     */
    public static <T> ConnectionResponse httpUpdateData(final int requestCode,
                                                        final Object arg, final String uri, MultipartBitmapRequest request, Class<T> valueType) {
        ConnectionResponse ret = null;
        // Unlike httpRequest, an empty uri returns -7 here, not -4.
        if (!NetUtil.isNetworkAvailable() || TextUtils.isEmpty(uri)) {
            // 无网络或地址为空
            return new ConnectionResponse(requestCode, arg, -7, null);
        }
        int responseCode = -1;
        // Built without a request object; it is only used to parse the reply into valueType.
        JsonConnectionAdapter<T> adapter = new JsonConnectionAdapter<T>(null, valueType);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(uri);
            // A JVM-wide system property, so it also affects HttpURLConnections opened elsewhere
            // in the process.
            System.setProperty("http.keepAlive", "false");

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(HttpMethod.POST.name());
            // Milliseconds: 60 s to connect and 20 s for each read.
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(20000);

            // setFollowRedirects is static and applies to every HttpURLConnection, not only conn.
            HttpURLConnection.setFollowRedirects(true);
            // The boundary in this header must match the one the request writes between parts, or
            // the server can't split the body.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + request.getBoundaryStr());
            request.writeMutilpartData(conn.getOutputStream());

            ConnectionFilterChain connectionFilterChain = new ConnectionFilterChain();
            connectionFilterChain.addFilter(new ConnectionToStringFilter(
                    "utf-8", 0));
            connectionFilterChain.addFilter(new ConnectionStringToBeanFilter(adapter));

            // Blocks until the server has answered the upload written above.
            responseCode = conn.getResponseCode();

            Object recevicedObject = null;

            // Only a 200 or 206 has its body read; any other status is returned with its code and
            // a null object.
            if (200 == responseCode || 206 == responseCode) {
                InputStream ins = conn.getInputStream();
                recevicedObject = ins;

                if (connectionFilterChain != null) {
                    try {
                        connectionFilterChain.init();
                        while (connectionFilterChain.hasNext()) {
                            IConnectionFilter connectionFilter = connectionFilterChain
                                    .next();
                            // The session is passed as null because there is no HttpSession here,
                            // so filters that check for HttpSession skip that logic.
                            recevicedObject = connectionFilter.doFilter(
                                    requestCode, arg, null, recevicedObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A filter failure keeps the real status code with a null object, whereas
                        // an exception in the outer try reports -5.
                        recevicedObject = null;
                    }
                }
            }

            ret = new ConnectionResponse(requestCode, arg, responseCode,
                    recevicedObject);
        } catch (Exception e) {
            e.printStackTrace();
            ret = new ConnectionResponse(requestCode, arg, -5, null);
            return ret;
        } finally {
            if (conn != null) {
                // conn is still null only if building the URL or opening the connection failed.
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * 请求文件流，响应File
     */
    public static boolean httpGetFile(String url, String path,
                                      IProgressCallback listener, boolean isResume) {
        // Returns false without any request when url or path is empty.
        boolean ret = false;
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(path)) {
            DefaultHttpConnection httpRequest = ConnectionFactory
                    .openDefaultHttpConnection();
            try {
                HttpConnectionParameter parameter = httpRequest.getParameter();
                // Runs before uri and Range are set, so the defaults can't overwrite them.
                parameter.setDefaultValue();

                parameter.uri = url;
                File fileout = new File(path);
                if (isResume && fileout.exists()) {
                    // 断点续传
                    long length = fileout.length();
                    // The file size becomes the start offset: 1000 bytes on disk sends Range:
                    // bytes=1000-, and a server that honours it replies 206 with the rest.
                    parameter.headParameter.put("Range", "bytes=" + length + "-");
                } else {
                    // 创建一个新文件
                    File parentDir = fileout.getParentFile();
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    // createNewFile leaves an existing file as it is; the filter's non-append
                    // stream truncates it later.
                    fileout.createNewFile();
                }
                ConnectionFilterChain connectionFilterChain = new ConnectionFilterChain();
                connectionFilterChain
                        .addFilter(new ConnectionDownloadFileFilter(path, listener, isResume));
                // The path serves as the arg passed to each filter and to the progress callback,
                // with request code 0.
                ConnectionResponse response = httpRequest.connect(0, path,
                        parameter, connectionFilterChain, null);
                if (response != null) {
                    int statusCode = response.getResponseCode();
                    // Success needs both a 200 or 206 status and a File as the received object;
                    // the filter returns null when writing fails, which leaves ret false.
                    if (200 == statusCode || 206 == statusCode) {
                        Object obj = response.getRecevicedObject();
                        if (obj instanceof File) {
                            ret = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closed on every path, including when connect throws.
                httpRequest.close();
            }
        }
        return ret;
    }
}
