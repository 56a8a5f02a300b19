package com.ralrotro.beautify.center.fragment;

import android.support.v4.app.Fragment;

/**
 * Base of the beauty center's fragments.
 */
public class BTCBaseFragment extends Fragment {
}
