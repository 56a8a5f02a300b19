/*
 * Main theme screen built on ThemeBase: it binds its title and tip views, sends file delete and
 * copy actions, reports a launch, and lays out the preview images once both the theme config and
 * the image container's height are known. Tapping the title icon opens BeautyCenterActivity.
 * Applying sets a listener that opens that screen and an ad dialog once the theme change is seen.
 * Page and session analytics run in onResume and onPause.
 */
package com.elbelix.page;

import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dotool.flashlockscreen.theme.tfb.R;
import com.zenvivel.thread.TaskExecutor;
import com.zenvivel.util.ScreenUtils;
import com.ralrotro.beautify.center.activity.BTCAdvertisementDialogActivity;
import com.elbelix.config.LocaleUtils;
import com.elbelix.stats.ThemeStats;
import com.elbelix.provider.ThemeProvider;
import com.elbelix.utils.ThemeChangeMonitor;
import com.elbelix.utils.ThemeFileHandleService;
import com.elbelix.utils.ThemeUtils;
import com.elbelix.utils.ThemeViewUtils;
import com.umeng.analytics.MobclickAgent;

public class ThemeMain extends ThemeBase implements View.OnClickListener {

    private TextView titleText;
    private ImageButton titleIcon;
    /**
     * Laid-out height of imageContainer, zero until the first layout pass.
     */
    private int listHeight;

    @Override
    protected final void initViews() {
        ThemeFileHandleService.sendDeleteAction();
        ThemeFileHandleService.sendCopyAction();

        // On an unsupported locale the center screen is opened on top, but this screen still
        // finishes its setup.
        if (!LocaleUtils.isSupportedLocale()) {
            startActivity(new Intent(this, BeautyCenterActivity.class));
        }

        titleText = findViewById(R.id.theme_title_text);
        titleIcon = findViewById(R.id.theme_title_icon);
        tipText = findViewById(R.id.theme_tip_tv);
        titleIcon.setOnClickListener(this);

        // One-shot listener: it removes itself, records the measured height and then tries
        // onThemeReady.
        imageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imageContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                listHeight = imageContainer.getHeight();
                onThemeReady();
            }
        });

        // 独立的线程运行统计信息
        TaskExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                ThemeStats.reportLaunch();
            }
        });
        // Id 0 is what ThemeBase sends with each apply, install and download stat from this
        // screen.
        themeId = 0;
    }


    @Override
    protected final void onThemeReady() {
        // Reached both after the background config load and after the first layout; whichever
        // comes second finds both the theme and the height set and does the work.
        if (ThemeUtils.currentTheme == null || listHeight == 0) {
            return;
        }

        setThemeName(titleText);

        ThemeViewUtils.layoutImages(listHeight, ScreenUtils.dpToPx(17), imageContainer);

        refreshState();
    }

    @Override
    public void onClick(View view) {
        // The base class handles the progress area and cancel button first; only the title icon is
        // handled here.
        super.onClick(view);

        if (view.getId() == R.id.theme_title_icon) {
            ThemeStats.reportCenterShow();
            startActivity(new Intent(this, BeautyCenterActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MobclickAgent.onPageStart(getPackageName()); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd(getPackageName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.theme_main_layout;
    }

    @Override
    protected final void applyTheme() {
        // The listener unregisters the monitor on the first change it sees, so the two screens
        // open once per apply.
        ThemeChangeMonitor.setListener(new ThemeChangeMonitor.ThemeChangeListener() {
            @Override
            public void onThemeChanged() {
                ThemeChangeMonitor.unregister();
                startActivity(new Intent(ThemeMain.this, BeautyCenterActivity.class));
                startActivity(new Intent(ThemeMain.this, BTCAdvertisementDialogActivity.class));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the timestamps held statically in ThemeProvider when this screen is destroyed.
        ThemeProvider.startTime = 0;
        ThemeProvider.downloadTime = 0;
    }
}
