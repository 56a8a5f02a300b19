// Stands in for xUtils 2's com.lidroid.xutils.HttpUtils (not served by any registry): starts file
// downloads over HTTP with the given timeout.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

public class HttpUtils {
    private final int mTimeout;

    public HttpUtils(int connTimeout) {
        mTimeout = connTimeout;
    }

    /** autoRename (naming the file after the server's answer) is not done: the file is target. */
    public HttpHandler<File> download(String url, String target, boolean autoResume, boolean autoRename,
            RequestCallBack<File> callback) {
        HttpHandler<File> handler = new HttpHandler<>(url, new File(target), autoResume, mTimeout, callback);
        handler.start();
        return handler;
    }
}
