/*
 * Subclass of the beauty center main screen that turns the toggle image into a back arrow that
 * closes the activity, and paints both title bars with this app's theme_top_title_bg color.
 */
package com.elbelix.page;

import android.os.Bundle;
import android.view.View;

import com.ralrotro.beautify.center.R;
import com.ralrotro.beautify.center.activity.BTCMainActivity;
import com.elbelix.config.ResourceIds;

public class BeautyCenterActivity extends BTCMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initWithAppName("lockscreenTheme");
        toggleImage.setImageResource(R.drawable.btc_selector_left_title_back);
        toggleImage.setVisibility(View.VISIBLE);
        toggleImage.setOnClickListener(this);
        int color = getResources().getColor(ResourceIds.colors.theme_top_title_bg);
        titleLayout.setBackgroundColor(color);
        secondTitleLayout.setBackgroundColor(color);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        // The id comes from this app's R class; super.onClick has already run for the same click
        // before finish is called.
        case com.dotool.flashlockscreen.theme.tfb.R.id.iv_toogle:
            finish();
            break;
        default:
            break;
        }
    }
}
