package com.lanrerio.android.dragonball.net.proxy;

import com.lanrerio.android.dragonball.bean.net.IHttpRequest;
import com.lanrerio.android.dragonball.utils.LogUtil;
import com.google.gson.Gson;

/**
 * Uses Gson to read responses; the bean must be an IHttpRequest.
 */
public class JsonConnectionAdapter<T> extends AbsConnectionAdapter{

	private Gson gson = new Gson();
	private static final String TAG = JsonConnectionAdapter.class.getSimpleName();
	
	public JsonConnectionAdapter(IHttpRequest request,Class<T> type) {
		super(request, type);
	}

	@Override
	protected String beanToString(Object request) {
		String httpContent = ((IHttpRequest) request).getHttpContent();
		LogUtil.d(TAG,httpContent);
		return httpContent;
	}
	@SuppressWarnings({ "unchecked"})
	@Override
	protected T stringToBean(String content,Class type) {
		LogUtil.d(TAG,content);
		// The string is cleaned first; the unchecked cast relies on type matching T.
		T  result = (T) gson.fromJson(formatJsonStr(content),type);
		return result;
	}

	/**
	 * 修复json错误
	 */

	private String formatJsonStr(String json){
		// Only a reply sent as an escaped JSON string such as "{\"a\":1}" is unescaped, \" first and
		// then \\, into {"a":1} (swapping the order changes the result); a plain object keeps the
		// escapes inside its values.
		String revJson = json.trim().startsWith("{") ? json
				: json.replace("\\\"","\"").replace("\\\\","\\");
		// Keeps only the span from the first '{' to the last '}'; if either brace is missing,
		// substring throws.
		return revJson.substring(revJson.indexOf("{"), revJson.lastIndexOf("}")+1);
	}

}
