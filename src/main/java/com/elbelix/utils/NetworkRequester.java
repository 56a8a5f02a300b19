package com.elbelix.utils;

import org.apache.http.HttpResponse;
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
					HttpGet getRequest = new HttpGet(url);
					HttpResponse response = httpClient.execute(getRequest);
				    int statusCode = response.getStatusLine().getStatusCode();
				    
				    if (statusCode == 200) { // status OK
				    	String responseStr = StreamUtils.readString(response.getEntity().getContent());
				    	JSONObject obj = new JSONObject(responseStr);
				    	String status = (String) obj.get("status");
				    	String text = (String) obj.get("text");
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
