/*
 * Shows local content as two swipeable pages, wallpapers then lock screens, under a radio-button
 * title bar, and keeps the bar and the pager in step. onCreateView runs initView first because
 * initEvent and initData use the views it finds; it then attaches the listeners and builds the
 * page list and its adapter. Checking a button moves the pager to the matching index, and
 * selecting a page checks the matching button.
 */
package com.ralrotro.beautify.center.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralrotro.beautify.center.util.ResourceHolder;

import java.util.ArrayList;

public class BTCLocalFragment extends BTCBaseFragment implements RadioGroup.OnCheckedChangeListener {

    private ViewPager mViewPager;
    private RadioGroup radioGroupTitle;
    private RadioButton radioWallpaper, radioLockscreen, radioWidget;
    /**
     * The adapter reads this list on every call, so its order sets the page order: index 0 is
     * wallpapers and index 1 is lock screens.
     */
    public ArrayList<BTCBaseFragment> fragmentList = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceHolder.layoutRes.btc_fragment_local, container, false);
        initView(view);
        initEvent();
        initData();
        return view;
    }

    private void initData() {
        radioWallpaper.setChecked(true);
        // onCreateView can run again after view recreation, so the list is filled afresh.
        fragmentList.clear();
        fragmentList.add(new BTCLocalWallPaperFragment());
        fragmentList.add(new BTCLocalLockScreenFragment());
        setAdapter();
    }

    private void setAdapter() {
        // The child fragment manager is used because the pages live inside this fragment.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return fragmentList.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }
        });
    }

    private void initEvent() {
        radioGroupTitle.setOnCheckedChangeListener(this);
        addOnPageChangeListener();
    }

    private void initView(View view) {
        mViewPager = view.findViewById(ResourceHolder.idRes.id_local_viewpager);
        radioGroupTitle = view.findViewById(ResourceHolder.idRes.radio_group_title);
        radioWallpaper = view.findViewById(ResourceHolder.idRes.radio_wallpaper);
        radioLockscreen = view.findViewById(ResourceHolder.idRes.radio_lockscreen);
        radioWidget = view.findViewById(ResourceHolder.idRes.radio_widget);
        // The widget button is hidden, which leaves two visible tabs to match the two pages.
        radioWidget.setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the checked id to a page index; for example, radio_lockscreen gives page 1. Any
        // other id leaves the pager where it is.
        if (checkedId == ResourceHolder.idRes.radio_wallpaper) {
            mViewPager.setCurrentItem(0);
        } else if (checkedId == ResourceHolder.idRes.radio_lockscreen) {
            mViewPager.setCurrentItem(1);
        }
    }

    private void addOnPageChangeListener() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Maps the page index back to its button. Checking that button in the RadioGroup
                // fires onCheckedChanged, which asks for the page that is already shown.
                if (position == 0) {
                    radioWallpaper.setChecked(true);
                } else if (position == 1) {
                    radioLockscreen.setChecked(true);
                } else if (position == 2) {
                    radioWidget.setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

}
