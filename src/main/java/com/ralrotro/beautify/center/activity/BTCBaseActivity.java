package com.ralrotro.beautify.center.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Base of the beauty center's activities; subclasses handle their clicks in onClick.
 */
public class BTCBaseActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Does nothing here. A subclass overrides it to react to the views it listens to.
     */
    @Override
    public void onClick(View v) {
    }
}
