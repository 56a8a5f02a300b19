package com.ralrotro.beautify.center.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrotro.beautify.center.activity.BTCMainActivity;
import com.ralrotro.beautify.center.manager.BTCJSInterface;
import com.ralrotro.beautify.center.util.AppConfig;
import com.ralrotro.beautify.center.util.LocaleUtils;
import com.ralrotro.beautify.center.util.ResourceHolder;

/**
 * The web tab: a WebView that loads the home page for the device's language and hands the page a
 * BTCJSInterface. The tab JSON timestamp goes with the URL, so the page can tell whether the app's
 * tabs are current.
 */
public class BTCWebViewFragment extends BTCBaseFragment {

    /**
     * Parent of the WebView. destroyWebView removes the view from it.
     */
    public View themeRoot;
    private WebView mWebView;
    private String mTimestamp;
    private String mAppName;
    private boolean mFirstPageFinished = false;
    private OnWebviewPageFinishedListener mPageFinishedListener;
    /**
     * The local tab's "update_webview_status" (a wallpaper or lock-screen theme set or deleted)
     * reloads the page, which then asks the bridge again.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The view is null once destroyWebView or onDestroy has run, and the receiver may
            // still fire after that.
            if (mWebView != null) {
                mWebView.reload();
            }
        }
    };

    /**
     * @param timestamp timestamp of the tab JSON in use
     * @param appName   the center's name, handed to the page through getAppName
     */
    public BTCWebViewFragment(String timestamp, String appName) {
        mTimestamp = timestamp;
        mAppName = appName;
    }

    public interface OnWebviewPageFinishedListener {
        void onWebviewPageFinishedListener();
    }

    public void setOnWebviewPageFinishedListener(OnWebviewPageFinishedListener listener) {
        mPageFinishedListener = listener;
    }

    public WebView getWebView() {
        return mWebView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceHolder.layoutRes.btc_fragment_webview, container, false);
        themeRoot = view.findViewById(ResourceHolder.idRes.theme_root);
        mWebView = view.findViewById(ResourceHolder.idRes.id_webview);
        // The BTCJSInterface bridge added below needs script enabled.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The host activity must be a BTCMainActivity, or this cast throws.
        mWebView.addJavascriptInterface(new BTCJSInterface((BTCMainActivity) getActivity(), mWebView, mAppName),
                "BTCJSInterface");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only the first page counts: the listener may load another URL itself.
                if (!mFirstPageFinished) {
                    mFirstPageFinished = true;
                    if (mPageFinishedListener != null) {
                        mPageFinishedListener.onWebviewPageFinishedListener();
                    }
                }
            }
        });
        // The "&" assumes homeUrl and the locale tag already start the query string, so the
        // timestamp is appended as one more parameter.
        mWebView.loadUrl(AppConfig.homeUrl + LocaleUtils.getLocaleTag() + "&timestamp=" + mTimestamp);
        // Registered each time the view is made. onDestroyView unregisters it, so the two calls
        // stay paired.
        getActivity().registerReceiver(mUpdateReceiver, new IntentFilter("update_webview_status"));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Must match the registration in onCreateView. Unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(mUpdateReceiver);
        super.onDestroyView();
    }

    /**
     * Tears the page down and leaves the beauty center.
     */
    public void destroyWebView() {
        if (mWebView != null) {
            ((ViewGroup) themeRoot).removeView(mWebView);
            mWebView.destroy();
            // Null lets onDestroy and the receiver skip the destroyed view.
            mWebView = null;
        }
        // A detached fragment has no activity to finish.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        // Already null when destroyWebView has run.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
