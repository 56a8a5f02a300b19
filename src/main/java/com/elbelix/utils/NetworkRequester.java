/*
 * Asks the theme server, on a background task, whether to redirect the user, and opens the
 * returned address through ThemeUtils.openInStore when told to. A single HttpClient is created on
 * first use and shared by later requests.
 */
package com.elbelix.utils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import com.zenvivel.thread.TaskExecutor;

public final class NetworkRequester {

	private static HttpClient httpClient;

	/**
	 * 异步请求主题地址，返回状态为ok时用返回的地址打开应用市场。
	 */
	public static void requestThemeAsync(final String url) {
		
		if (httpClient == null) {
			httpClient = new DefaultHttpClient();
		}

		TaskExecutor.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// Only a 200 response is read; its body must be JSON with string fields status
					// and text, and text is opened only when status is "ok". Any exception, such
					// as a missing field or a non-string value, is printed and the request is
					// dropped.
					HttpGet getRequest = new HttpGet(url);
					HttpResponse response = httpClient.execute(getRequest);
				    int statusCode = response.getStatusLine().getStatusCode();
				    
				    if (statusCode == HttpStatus.SC_OK) {
				    	String responseStr = StreamUtils.readString(response.getEntity().getContent());
				    	JSONObject json = new JSONObject(responseStr);
				    	String status = (String) json.get("status");
				    	String text = (String) json.get("text");
				    	// 返回状态ok，说明需要跳转
				    	if ("ok".equals(status)) {
				    		ThemeUtils.openInStore(text);
				    	}
	                }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
}
