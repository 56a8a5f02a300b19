package com.lanvenor.analyticsone;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets a web page call window.AnalyticsOne.capture(eventId[, propertiesJson]) and showToast(text).
 */
public final class JavascriptBridge {

    /**
     * Set by register. The bridge methods need it set before the page calls them.
     */
    private AnalyticsOne analyticsOne;

    void register(AnalyticsOne analyticsOne, WebView webView, WebChromeClient webChromeClient) {
        this.analyticsOne = analyticsOne;
        webView.getSettings().setJavaScriptEnabled(true);
        // The page sees this object as window.AnalyticsOne. Only the @JavascriptInterface methods
        // are reachable from script.
        webView.addJavascriptInterface(this, "AnalyticsOne");
        // A null client leaves the WebView's current chrome client in place.
        if (webChromeClient != null) {
            webView.setWebChromeClient(webChromeClient);
        }
    }

    @JavascriptInterface
    public void capture(String eventId) {
        analyticsOne.capture(eventId);
    }

    /**
     * Properties that are not a JSON object are logged and the event is captured without them.
     */
    @JavascriptInterface
    public void capture(String eventId, String properties) {
        JSONObject json = null;
        try {
            // Null properties skip parsing, and the event is captured without them.
            json = properties == null ? null : new JSONObject(properties);
        } catch (JSONException e) {
            Utils.logError(e, "Bad properties from the page for %s.", eventId);
        }
        analyticsOne.capture(eventId, json);
    }

    /**
     * The page calls from a background thread; the toast is shown on the main thread.
     */
    @JavascriptInterface
    public void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                analyticsOne.showToast(message);
            }
        });
    }
}
