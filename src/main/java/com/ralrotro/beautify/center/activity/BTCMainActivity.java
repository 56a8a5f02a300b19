/*
 * Runs the main screen: a horizontally scrolling strip of tab titles built from BTCTitleBeanResp
 * beans, followed by a local title, above a content area. That area shows either a shared web-view
 * fragment or a local fragment. initViews must run before initWithAppName, which creates the tab
 * repository, registers the home-key receiver and builds the tabs in the background; loadTitles
 * needs that repository too. Selecting a tab highlights it, scrolls it toward the centre, moves
 * the cursor image under it and loads its URL. Back, share and Home events reach the page through
 * javascript: calls to WebInterface.
 */
package com.ralrotro.beautify.center.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivel.prefs.PrefsCache;
import com.zenvivel.thread.TaskExecutor;
import com.zenvivel.util.ScreenUtils;
import com.ralrotro.beautify.center.R;
import com.ralrotro.beautify.center.adapter.LockScreenAdapter;
import com.ralrotro.beautify.center.adapter.WallPaperAdapter;
import com.ralrotro.beautify.center.bean.BTCTitleBeanResp;
import com.ralrotro.beautify.center.fragment.BTCLocalFragment;
import com.ralrotro.beautify.center.fragment.BTCLocalLockScreenFragment;
import com.ralrotro.beautify.center.fragment.BTCLocalWallPaperFragment;
import com.ralrotro.beautify.center.fragment.BTCWebViewFragment;
import com.ralrotro.beautify.center.manager.BTCJSInterface;
import com.ralrotro.beautify.center.tab.TabRepository;

import java.util.ArrayList;
import java.util.List;

public class BTCMainActivity extends BTCBaseActivity {

    public LinearLayout titleLayout;

    private HorizontalScrollView titleScroll;
    private LinearLayout titleContainer;
    public View secondTitleLayout;
    public ImageView backButton;
    public TextView contentTitle;
    public ImageView shareButton;
    public ImageView toggleImage;

    private TextView localTitle;

    private LinearLayout.LayoutParams cursorParams;
    private ImageView cursorImage;
    /**
     * This is the screen's short side, read in initViews; scrollToTab uses half of it to centre a
     * tab.
     */
    private int screenWidth;
    private int cursorOffset;
    /**
     * This is the width of one cursor step. It is set to tabWidth only on the first build, so
     * later builds keep that first step size.
     */
    private int cursorBaseWidth = 0;
    /**
     * This is a quarter of the screen's short side, so four tabs fill the width; a short side of
     * 1080 gives 270.
     */
    private int tabWidth;
    private boolean firstLayout = true;
    public boolean reloadPending = false;
    /**
     * homeKeyReceiver sets this flag, and onResume clears it after telling the page the user is
     * back.
     */
    public boolean homePressed = false;

    private TabRepository tabRepository;
    private int normalTextSize = 14;
    private int selectedTextSize = 16;
    /**
     * These colours are loaded in initWithAppName, and switchTab depends on them being set first.
     */
    private int normalColor,selectedColor;

    private List<BTCTitleBeanResp> titleBeans = null;
    /**
     * This list holds the tab titles in order. Each title's view id is its index here and in
     * titleBeans, which the tab click listener relies on.
     */
    private ArrayList<TextView> titleViews ;

    private FragmentManager fragmentManager;
    public String shareText,appName;
    public BTCWebViewFragment webFragment;
    private BTCLocalFragment localFragment;
    /**
     * This is the index of the selected web tab, taken from the clicked view's id; it is reset to
     * 0 after each build.
     */
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.btc_activity_main);
        fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragments itself. Looking them up by
        // the tags used in switchTab lets switchTab reuse them instead of adding a second copy.
        if(savedInstanceState != null){
            webFragment = (BTCWebViewFragment) fragmentManager.findFragmentByTag("WebViewTab");
            localFragment = (BTCLocalFragment) fragmentManager.findFragmentByTag("LocalTab");
        }
    }

    /**
     * Must run after initViews, because the UI-thread step uses titleContainer, localTitle and
     * cursorImage. loadTabs runs off the main thread and its result is handed to the UI thread.
     * There, one TextView per bean is inserted at indexes 0 to n-1, ahead of any existing
     * children. Nothing is built when the list is null or empty.
     */
    public final void initWithAppName(String appName){
        this.appName = appName;
        registerReceiver(homeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        normalColor = getResources().getColor(R.color.btc_color_main_title_default_tv_color);
        selectedColor = getResources().getColor(R.color.btc_color_white);
        tabRepository = new TabRepository(getApplicationContext());
        TaskExecutor.runInBackground(new Runnable(){
            @Override
            public void run() {
                titleBeans = tabRepository.loadTabs();
                TaskExecutor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (titleBeans != null && !titleBeans.isEmpty()) {
                                tabWidth = ScreenUtils.getShortSide() / 4;
                                if (titleViews == null) {
                                    titleViews = new ArrayList<>();
                                } else {
                                    titleViews.clear();
                                }

                                for (int i = 0; i < titleBeans.size(); i++) {
                                    TextView tabTitle = new TextView(BTCMainActivity.this);
                                    // The loop counter doubles as the view id, which the tab click
                                    // listener reads back as selectedIndex.
                                    tabTitle.setId(i);
                                    tabTitle.setText(titleBeans.get(i).titleKey);
                                    tabTitle.setTextSize(16);
                                    tabTitle.setTextColor(normalColor);
                                    tabTitle.setGravity(Gravity.CENTER);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                                    titleContainer.addView(tabTitle, i, params);
                                    titleViews.add(tabTitle);
                                }
                                // The local title gets the same width as a tab, so the cursor
                                // arithmetic treats it as one more tab.
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) localTitle.getLayoutParams();
                                layoutParams.width = tabWidth;
                                layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                                localTitle.setLayoutParams(layoutParams);
                                cursorParams = (LinearLayout.LayoutParams) cursorImage.getLayoutParams();
                                if (firstLayout) {
                                    firstLayout = false;
                                    cursorBaseWidth = tabWidth;
                                    // The cursor is half a tab wide; a 270-pixel tab gives a
                                    // 135-pixel cursor.
                                    cursorParams.width = tabWidth / 2;
                                    cursorImage.setLayoutParams(cursorParams);
                                }
                                // Binding selects the first tab, and that selection also creates
                                // the web fragment when none exists yet.
                                bindListeners();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * The JSON is stored under the repository's cache key before parsing, so it is saved even when
     * parsing yields no tabs. tabRepository must already exist, which requires initWithAppName to
     * have run. Parsing runs on the caller's thread; only the view work is posted to the UI
     * thread.
     */
    public final void loadTitles(final String titleJson){
        PrefsCache.putString(tabRepository.cacheKey, titleJson);
        final List<BTCTitleBeanResp> tabs = tabRepository.parseTabJson(titleJson);
        if(tabs != null && !tabs.isEmpty()){
            TaskExecutor.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(titleContainer != null && titleContainer.getChildCount() > 1){
                        // Removes every child but the last, dropping the earlier tabs. The
                        // surviving child is what the code treats as the local title, at index
                        // titleBeans.size().
                        titleContainer.removeViews(0, titleContainer.getChildCount()-1);
                    }
                    titleBeans = tabs;
                    try {
                        if (titleBeans != null && !titleBeans.isEmpty()) {
                            tabWidth = ScreenUtils.getShortSide() / 4;
                            if (titleViews == null) {
                                titleViews = new ArrayList<>();
                            } else {
                                titleViews.clear();
                            }

                            for (int i = 0; i < titleBeans.size(); i++) {
                                TextView tabTitle = new TextView(BTCMainActivity.this);
                                tabTitle.setId(i);
                                tabTitle.setText(titleBeans.get(i).titleKey);
                                tabTitle.setTextSize(16);
                                tabTitle.setTextColor(normalColor);
                                tabTitle.setGravity(Gravity.CENTER);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                                titleContainer.addView(tabTitle, i, params);
                                titleViews.add(tabTitle);
                            }
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) localTitle.getLayoutParams();
                            layoutParams.width = tabWidth;
                            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                            localTitle.setLayoutParams(layoutParams);
                            cursorParams = (LinearLayout.LayoutParams) cursorImage.getLayoutParams();
                            if (firstLayout) {
                                firstLayout = false;
                                cursorBaseWidth = tabWidth;
                                cursorParams.width = tabWidth / 2;
                                cursorImage.setLayoutParams(cursorParams);
                            }
                            bindListeners();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * The tab container gets at least the screen's short side as its width.
     */
    public final void initViews() {
        titleLayout = findViewById(R.id.ll_home_title);
        titleScroll = findViewById(R.id.id_horizon_scroll_title);
        titleContainer = findViewById(R.id.id_ll_title);
        secondTitleLayout = findViewById(R.id.rl_second_title_layout);
        backButton = findViewById(R.id.iv_back);
        contentTitle = findViewById(R.id.tv_content_title);
        shareButton = findViewById(R.id.iv_share);
        localTitle = findViewById(R.id.tv_title_local);
        cursorImage = findViewById(R.id.iv_cursor);
        toggleImage = findViewById(R.id.iv_toogle);
        screenWidth = ScreenUtils.getShortSide();
        titleContainer.setMinimumWidth(screenWidth);
    }


    /**
     * Runs after each build. It re-attaches the fixed buttons' listeners, gives each tab its own
     * listener and selects tab 0.
     */
    private void bindListeners() {
        try {
            localTitle.setOnClickListener(this);
            backButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
            if(titleViews != null && !titleViews.isEmpty()) {
                for (int i = 0; i < titleViews.size(); i++) {
                    titleViews.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The id equals the tab index because the ids were set from the loop
                            // counter.
                            selectedIndex = view.getId();
                            scrollToTab(selectedIndex);
                            switchTab(titleViews.get(selectedIndex), 0);
                            try {
                                if (webFragment != null && webFragment.getWebView() != null)
                                    webFragment.getWebView().loadUrl(titleBeans.get(selectedIndex).loadUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                try {
                    selectedIndex = 0;
                    switchTab(titleViews.get(selectedIndex), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // Only the back, share and local-title ids are handled here; any other id does nothing
        // after the base class call.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.iv_back) {
            // Asks the page to go back by running WebInterface.back() in the web view; nothing
            // happens before the web fragment exists.
            if (webFragment != null && webFragment.getWebView() != null)
                webFragment.getWebView().loadUrl("javascript:WebInterface.back()");

        } else if (id == R.id.iv_share) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // shareText is a public field filled from outside and may still be null here.
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");
            startActivity(intent);
            if (webFragment != null && webFragment.getWebView() != null)
                webFragment.getWebView().loadUrl("javascript:WebInterface.statShareButtonClick()");
        }else if(id == R.id.tv_title_local){
            switchTab(localTitle, 1);
            // The local title sits after the tabs, so its child index equals titleBeans.size().
            scrollToTab(titleBeans.size());

        }
    }

    /**
     * 移动游标
     */
    private void moveCursor(int index) {
        // The cursor's left margin is index steps, plus half of any width the tabs leave unused,
        // plus a quarter tab to centre the half-tab cursor. Take a short side of 1080, a 270 tab
        // and three children (two tabs plus local): 810 < 1080 adds 135. Index 1 then gives 270 +
        // 135 + 67 = 472, so the cursor spans 472 to 607, around 540.
        cursorOffset = cursorBaseWidth * index;
        if(ScreenUtils.getShortSide() > tabWidth * titleContainer.getChildCount())
            cursorOffset = cursorOffset + (ScreenUtils.getShortSide() - tabWidth * titleContainer.getChildCount()) / 2;
        cursorOffset = cursorOffset + tabWidth / 4;
        cursorParams.leftMargin = cursorOffset;
        cursorImage.setLayoutParams(cursorParams);
    }

    /**
     * 根据选中的position 滚动HORISVIEW
     */
    protected final void scrollToTab(int position) {
        // Scrolls so the tab's centre meets the screen's centre. A 270-wide tab at left 810 on a
        // 1080 screen gives 810 + 135 - 540 = 405.
        TextView newTitle = (TextView) titleContainer.getChildAt(position);
        final int newScrollX = newTitle.getLeft() + newTitle.getMeasuredWidth()
                / 2 - screenWidth / 2;
        titleScroll.smoothScrollTo(newScrollX, 0);
    }

    /**
     * Type 0 shows the web fragment and puts the cursor at the tab's id. Any other type shows the
     * local fragment with the cursor after the last tab. Every title is first reset to the normal
     * colour and size, then the chosen one gets the selected colour and size.
     */
    private void switchTab(TextView tab, int type) {
        if (tab != null) {
            for (TextView title : titleViews) {
                title.setTextColor(normalColor);
                title.setTextSize(normalTextSize);
            }
            if (localTitle != null) {
                localTitle.setTextColor(normalColor);
                localTitle.setTextSize(normalTextSize);
            }
            tab.setTextColor(selectedColor);
            tab.setTextSize(selectedTextSize);
            if(fragmentManager == null){
                fragmentManager = getSupportFragmentManager();
            }
            // Both fragments are hidden first, so only the one shown below stays visible.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (webFragment != null && !webFragment.isHidden())
                ft.hide(webFragment);
            if (localFragment != null && !localFragment.isHidden())
                ft.hide(localFragment);
            if (type == 0) {
                if (webFragment != null) {
                    ft.show(webFragment);
                } else {
                    // The web fragment is created lazily on the first web-tab selection, using the
                    // repository's timestamp and the app name. Its tag matches the lookup in
                    // onCreate.
                    webFragment = new BTCWebViewFragment(tabRepository.getTimestamp(),appName);
                    ft.add(R.id.id_fl_content, webFragment,"WebViewTab");
                    webFragment.setOnWebviewPageFinishedListener(new BTCWebViewFragment.OnWebviewPageFinishedListener() {
                        @Override
                        public void onWebviewPageFinishedListener() {
                            // Whenever a page finishes while a tab other than the first is
                            // selected, that tab's URL is loaded into the web view.
                            if(selectedIndex != 0) {
                                try {
                                    if (webFragment != null && webFragment.getWebView() != null)
                                        webFragment.getWebView().loadUrl(titleBeans.get(selectedIndex).loadUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                moveCursor(tab.getId());
            } else {
                if (localFragment != null) {
                    ft.show(localFragment);
                } else {
                    localFragment = new BTCLocalFragment();
                    ft.add(R.id.id_fl_content, localFragment,"LocalTab");
                }
                moveCursor(titleViews.size());
            }
            // Allowing state loss lets a switch commit even after the activity's state has been
            // saved, where a plain commit would throw.
            ft.commitAllowingStateLoss();
        }
    }


    /**
     * Registered in initWithAppName. A close-system-dialogs broadcast whose "reason" extra equals
     * "homekey" marks a Home press for onResume.
     */
    BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {

        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                    homePressed =true;
                }
            }
        }
    };

    @Override
    protected void onResume() {
        // The page is told once per Home press, by running WebInterface.iAmBack(), before the flag
        // resets.
        if(homePressed) {
            if (webFragment != null && webFragment.getWebView() != null)
                webFragment.getWebView().loadUrl("javascript:WebInterface.iAmBack()");
            homePressed = false;
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
            // the receiver may not have been registered
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the web fragment visible, Back runs WebInterface.back() and clears the theme root's
        // background. The key is consumed only when BTCJSInterface.isSecondView is true; otherwise
        // default handling follows. Without a visible web fragment, an active wallpaper or
        // lockscreen edit mode gets doBack on the local fragment's first or second child instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webFragment != null && webFragment.getWebView() != null && !webFragment.isHidden()) {
                webFragment.getWebView().loadUrl("javascript:WebInterface.back()");
                webFragment.themeRoot.setBackgroundColor(Color.TRANSPARENT);
                if(BTCJSInterface.isSecondView)
                        return true;
            } else {
                if (WallPaperAdapter.editMode) {
                    ((BTCLocalWallPaperFragment)localFragment.fragmentList.get(0)).doBack();
                    return true;
                }
                if (LockScreenAdapter.editMode) {
                    ((BTCLocalLockScreenFragment)localFragment.fragmentList.get(1)).doBack();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
