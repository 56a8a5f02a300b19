/*
 * Lists the known lock-screen themes as text rows in a scroll view and adds ten more each time the
 * view reports its bottom. Tapping a row either opens the download dialog, when the lock-screen
 * app is missing, or shows a loading dialog, registers a theme-change listener and starts the
 * lock-screen app's service with the chosen theme. When the change is reported, the listener
 * reaches the page through the static instance field: it reloads the list, opens the beauty center
 * and the advertisement, then unregisters and dismisses the dialog.
 */
package com.elbelix.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dotool.flashlockscreen.theme.tfb.R;
import com.ralrotro.beautify.center.activity.BTCAdvertisementDialogActivity;
import com.ralrotro.beautify.center.activity.BTCDialogDownloadActivity;
import com.ralrotro.beautify.center.bean.BTCLocalBean;
import com.ralrotro.beautify.center.manager.lockscreen.BTCThemeHelper;
import com.ralrotro.beautify.center.util.LocaleUtils;
import com.zenvivel.util.PackageUtils;
import com.elbelix.ui.CustomScrollView;
import com.elbelix.ui.LoadingBallAnimation;
import com.elbelix.utils.DownloadManager;
import com.elbelix.utils.ThemeChangeMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of lock-screen themes the app knows; a row applies its theme through the lock-screen
 * app.
 */
public class ThemeCenter extends Activity implements View.OnClickListener,
        DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

    /** Rows added each time the list is scrolled to its bottom. */
    private static final int PAGE_SIZE = 10;

    /**
     * Set in onCreate and cleared in onDestroy; a theme change reported while it is null is
     * dropped.
     */
    static ThemeCenter instance;
    CustomScrollView scrollView;
    Dialog loadingDialog;
    WebView webView;

    private LinearLayout listLayout;
    private FrameLayout loadingContent;
    private LoadingBallAnimation loadingAnimation;
    /**
     * The page's own copy of the helper's data, taken in refreshList; rows index into it by
     * position.
     */
    private List<BTCLocalBean> themes = new ArrayList<BTCLocalBean>();
    /**
     * Rows already added, which is also the index of the next theme to show; it stays between 0
     * and themes.size().
     */
    private int shownCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.theme_center_layout);
        findViewById(R.id.theme_center_close).setOnClickListener(new CloseListener(this));
        scrollView = findViewById(R.id.theme_center_scroll);
        // The scroll view also reports its bottom after a layout in which the content is shorter
        // than the view, so pages keep being added until the list overflows the screen or runs
        // out.
        scrollView.setScrollListener(new BottomListener(this));
        listLayout = findViewById(R.id.theme_center_list);
        webView = findViewById(R.id.theme_center_web);
        // The holder is not kept in a field; the close listener it registers holds it.
        new WebViewHolder(this, findViewById(R.id.theme_center_web_layout));

        loadingContent = new FrameLayout(this);
        loadingAnimation = new LoadingBallAnimation(loadingContent, this);
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(loadingContent);
        // The dialog's show and dismiss start and stop the loading animation through this
        // activity's listeners.
        loadingDialog.setOnShowListener(this);
        loadingDialog.setOnDismissListener(this);

        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only cleared while it still points here, so a newer page created before this one's
        // onDestroy keeps its reference.
        if (instance == this) {
            instance = null;
        }
    }

    /** Reloads the themes and shows the first page of them. */
    void refreshList() {
        themes = new ArrayList<BTCLocalBean>(BTCThemeHelper.getThemeData());
        listLayout.removeAllViews();
        // Reset before showNextPage, which starts at shownCount; otherwise the reloaded list would
        // resume at the old offset.
        shownCount = 0;
        showNextPage();
    }

    private void showNextPage() {
        // Example: with 23 themes, calls add rows 0–9, 10–19, then 20–22; later calls add nothing
        // because end equals shownCount.
        int end = Math.min(themes.size(), shownCount + PAGE_SIZE);
        for (; shownCount < end; shownCount++) {
            BTCLocalBean bean = themes.get(shownCount);
            TextView row = new TextView(this);
            row.setText(LocaleUtils.isChineseLanguage() ? bean.previewNameZH : bean.previewNameEN);
            row.setTextColor(getResources().getColorStateList(R.color.theme_center_row_text));
            // The selected state picks the row's colour from the theme_center_row_text state list.
            row.setSelected(bean.isSelected);
            // onClick reads the theme back from this tag.
            row.setTag(bean);
            row.setOnClickListener(this);
            listLayout.addView(row);
        }
    }

    /** A tapped row asks the lock-screen app to use its theme, as the local lock-screen page does. */
    @Override
    public void onClick(View view) {
        BTCLocalBean bean = (BTCLocalBean) view.getTag();
        // Without the lock-screen app, only the download dialog activity opens.
        if (!PackageUtils.isPackageInstalled(this, "com.zenvivel.flashlockscreen")) {
            startActivity(new Intent(this, BTCDialogDownloadActivity.class));
            return;
        }
        // The dialog and the listener are set before the service starts, so the change report
        // finds both; false makes the listener open the beauty center instead of finishing the
        // page.
        loadingDialog.show();
        ThemeChangeMonitor.setListener(new ThemeAppliedListener(false));
        ThemeChangeMonitor.register();
        Intent intent = new Intent();
        intent.setClassName("com.zenvivel.flashlockscreen", "com.zenvivel.fls.BootInvoker");
        intent.putExtra("invoke_type", "theme");
        // The default theme is sent as a flag; any other theme by its package name.
        if (bean.style == BTCLocalBean.DEFAULT_THEME) {
            intent.putExtra("theme_default", true);
        } else {
            intent.putExtra("theme_pkg", bean.themePackageName);
        }
        startService(intent);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        loadingAnimation.start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        loadingAnimation.interrupted = true;
        loadingAnimation.stop();
    }

    /** Applied from the list: the beauty center opens, as after an apply on the theme page. */
    private void openBeautyCenter() {
        startActivity(new Intent(this, BeautyCenterActivity.class));
    }

    private void showAdvertisement() {
        startActivity(new Intent(this, BTCAdvertisementDialogActivity.class));
    }

    static final class CloseListener implements View.OnClickListener {
        final ThemeCenter center;

        CloseListener(ThemeCenter themecenter) {
            center = themecenter;
        }

        @Override
        public final void onClick(View view) {
            // Closing the page cancels DownloadManager's downloads before finishing.
            DownloadManager.cancelAll();
            center.finish();
        }
    }

    /** Scrolled to the bottom: the next part of the list. */
    static final class BottomListener implements CustomScrollView.ScrollListener {
        final ThemeCenter center;

        BottomListener(ThemeCenter themecenter) {
            center = themecenter;
        }

        @Override
        public final void onScrollBottom() {
            center.showNextPage();
        }
    }

    /** The lock-screen app changed the theme: applied directly, the list has nothing more to show. */
    static final class ThemeAppliedListener implements ThemeChangeMonitor.ThemeChangeListener {
        /**
         * True finishes the page after a change; false opens the beauty center, scrolls to the top
         * and opens the advertisement.
         */
        final boolean direct;

        ThemeAppliedListener(boolean flag) {
            direct = flag;
        }

        @Override
        public final void onThemeChanged() {
            if (ThemeCenter.instance != null) {
                // Reloaded first, so the rows' selected state follows the helper's current data.
                ThemeCenter.instance.refreshList();
                if (direct) {
                    ThemeCenter.instance.finish();
                } else {
                    ThemeCenter.instance.openBeautyCenter();
                    ThemeCenter.instance.scrollView.scrollTo(0, 0);
                    ThemeCenter.instance.showAdvertisement();
                }
                // Unregistered after the first report, so each tap handles one change; the dialog
                // is dismissed only while it is still showing.
                ThemeChangeMonitor.unregister();
                if (ThemeCenter.instance.loadingDialog.isShowing()) {
                    ThemeCenter.instance.loadingDialog.dismiss();
                }
            }
        }
    }

    /** The web page's bar, whose close button closes the page in webView. */
    static final class WebViewHolder {
        final ThemeCenter center;

        WebViewHolder(ThemeCenter center, View layout) {
            this.center = center;
            layout.findViewById(R.id.theme_center_web_close).setOnClickListener(new WebCloseListener(this));
        }

        static final class WebCloseListener implements View.OnClickListener {
            final ThemeCenter.WebViewHolder holder;

            WebCloseListener(ThemeCenter.WebViewHolder webviewholder) {
                holder = webviewholder;
            }

            @Override
            public final void onClick(View view) {
                // The close button runs window.close() inside the loaded page through a
                // javascript: URL.
                holder.center.webView.loadUrl("javascript:window.close()");
            }
        }
    }
}
