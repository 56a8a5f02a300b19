/*
 * Shows local wallpapers in a two-column grid, sets a tapped one as the device wallpaper, and
 * deletes selected ones from an edit mode opened by long press. The constructor fills localBeans
 * from BTCThemeHelper.getWallpaperData and registers a receiver that reloads the list on the
 * theme-changed action. onCreateView runs initView, then initData (which creates the adapter over
 * localBeans), then initEvent, which needs both the views and the adapter. Image loading is paused
 * while the grid settles after a fling. Setting or deleting a file whose name contains
 * "ralrotro_wallpaper" sends the id parsed from that name in an update_webview_status broadcast.
 */
package com.ralrotro.beautify.center.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenvivel.prefs.PrefsCache;
import com.zenvivel.util.AppContext;
import com.zenvivel.util.ScreenUtils;
import com.ralrotro.beautify.center.adapter.WallPaperAdapter;
import com.ralrotro.beautify.center.activity.BTCAdvertisementDialogActivity;
import com.ralrotro.beautify.center.bean.BTCLocalBean;
import com.ralrotro.beautify.center.util.ImageLoaderHelper;
import com.ralrotro.beautify.center.util.ResourceHolder;
import com.ralrotro.beautify.center.manager.lockscreen.BTCThemeHelper;
import com.ralrotro.beautify.center.manager.wallpaper.BTCRalrotroWallpaperManager;

import java.io.File;
import java.util.ArrayList;

/**
 * 设置 中的 本地壁纸
 */

public class BTCLocalWallPaperFragment extends BTCBaseFragment implements View.OnClickListener {
    private GridLayoutManager mGridLayoutManager;
    private RecyclerView mRecyclerView;
    private WallPaperAdapter mLocalAdapter;

    /**
     * This is shared with the adapter. getInitData refills it in place, while deleteSelected swaps
     * in a new list that must then be passed to setItems.
     */
    private ArrayList<BTCLocalBean> localBeans = new ArrayList<>();
    private RelativeLayout.LayoutParams mLayoutParams;
    private ImageView mDeleteTheme;
    private LinearLayout mDeleteLayout;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // No action check is made here, so any intent matching the registered filter triggers
            // a reload.
            getInitData();
            if (mLocalAdapter != null) {
                mLocalAdapter.notifyDataSetChanged();
            }

        }
    };
    private Context mContext;

    public BTCLocalWallPaperFragment() {
        // This runs before any view exists, while mLocalAdapter is null, so getInitData only fills
        // the list. The receiver stays registered on the application context until onDestroy.
        mContext = AppContext.getContext();
        //首先获取本化预装的数据
        getInitData();
        final IntentFilter themeFilter = new IntentFilter();
        themeFilter.addAction("com.zenvivel.theme.changed");
        mContext.registerReceiver(mReceiver, themeFilter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceHolder.layoutRes.btc_fragment_recycle, container, false);
        initView(view);
        initData();
        // initEvent attaches listeners to mLocalAdapter, which is created in initData, so this
        // order is required.
        initEvent();

        return view;
    }


    private void initEvent() {
        mDeleteTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the static flag first means the refresh redraws the items outside edit
                // mode.
                WallPaperAdapter.editMode = false;
                // The list reference is replaced inside deleteSelected, so setItems has to
                // follow it.
                deleteSelected();
                mLocalAdapter.setItems(localBeans);
                mLocalAdapter.notifyDataSetChanged();
                // This removes the 60dp room that was reserved for the delete bar.
                mLayoutParams.bottomMargin = 0;
                mRecyclerView.setLayoutParams(mLayoutParams);
                mDeleteLayout.setVisibility(View.GONE);
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Loading is paused only in SETTLING, after a fling. It resumes once the list is
                // idle or being dragged.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        ImageLoaderHelper.getInstance().imageLoader.resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        ImageLoaderHelper.getInstance().imageLoader.resume();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        //界面快速滑动
                        ImageLoaderHelper.getInstance().imageLoader.pause();
                        break;

                }
            }
        });
        mLocalAdapter.setItemClickListener(new WallPaperAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                try {
                    // Taps in edit mode, or on the wallpaper already marked selected, do nothing.
                    if (!WallPaperAdapter.editMode && !localBeans.get(position).isSelected) {
                        boolean wallpaperSet = false;
                        // Only styles at or above COMMON_WALLPAPER are applied. Lower styles just
                        // set the changed flag below.
                        if (localBeans.get(position).style >= BTCLocalBean.COMMON_WALLPAPER) {
                            String wallpaperPath = localBeans.get(position).imagePath;
                            wallpaperSet = BTCRalrotroWallpaperManager.getInstance().setWallpaperAsPath(
                                    getActivity(), wallpaperPath);
                            // Only the file name is checked, not the folders in the path.
                            if (new File(localBeans.get(position).imagePath).getName().contains("ralrotro_wallpaper")) {
                                // Web-listed wallpapers carry their id between the last "_" and
                                // the extension. For example, ".../ralrotro_wallpaper_42.jpg"
                                // gives the id "42".
                                wallpaperPath = wallpaperPath.substring(wallpaperPath.lastIndexOf("_") + 1,
                                        wallpaperPath.lastIndexOf("."));
                                //点击 的是有web 页面请求的 wallpaper
                                sendWebViewUpdateStatusBroadcast("ralrotro_wallpaper", wallpaperPath);
                            }

                        }
                        // This is written even when setting the wallpaper failed.
                        PrefsCache.putBoolean("theme_local_changed", true);

                        /**
                         * 设置了就要显示一个 dialog
                         */
                        if (wallpaperSet) {
                            Intent intent = new Intent(getActivity(), BTCAdvertisementDialogActivity.class);
                            getActivity().startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemLongClick(View itemView, int position) {
                // The static edit-mode flag is read after this refresh. When it is false, the grid
                // is lifted by 60dp and the white delete bar is shown; otherwise both are reset.
                mLocalAdapter.notifyDataSetChanged();
                if (!WallPaperAdapter.editMode) {
                    int dp60 = ScreenUtils.dpToPx(60);
                    mLayoutParams.bottomMargin = dp60;
                    mRecyclerView.setLayoutParams(mLayoutParams);
                    mDeleteLayout.setBackgroundColor(Color.WHITE);
                    mDeleteLayout.setVisibility(View.VISIBLE);
                } else {
                    mLayoutParams.bottomMargin = 0;
                    mRecyclerView.setLayoutParams(mLayoutParams);
                    mDeleteLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 发送 web 页面刷新的广播
     */
    private void sendWebViewUpdateStatusBroadcast(String type, String elementId) {
        // This sends through the hosting activity, so it must be called while the fragment is
        // attached. Unlike the lock-screen version, exceptions here propagate to the caller.
        Intent intent = new Intent();
        intent.setAction("update_webview_status");
        intent.putExtra("type", type);
        intent.putExtra("elementId", elementId);
        getActivity().sendBroadcast(intent);

    }

    private void initData() {
        mLayoutParams = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The grid's own size does not depend on its items, so item updates do not need a new
        // layout of the RecyclerView.
        mRecyclerView.setHasFixedSize(true);
        mGridLayoutManager = new GridLayoutManager(mContext, 2);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives the same list object, so in-place refills show after
        // notifyDataSetChanged.
        mLocalAdapter = new WallPaperAdapter(getActivity(), localBeans);
        mRecyclerView.setAdapter(mLocalAdapter);
    }


    private void initView(View view) {
        mRecyclerView = view.findViewById(ResourceHolder.idRes.id_recyclerview);
        mDeleteLayout = view.findViewById(ResourceHolder.idRes.setting_theme_local_delete_layout);
        mDeleteTheme = view.findViewById(ResourceHolder.idRes.setting_theme_local_delete_theme);
    }

    /**
     * Selected beans are dropped from the list. Only COMMON_WALLPAPER files are deleted from disk,
     * while other selected styles are just removed from the list. Beans that are not selected go
     * to a new list in their original order.
     */
    public void deleteSelected() {
        ArrayList<BTCLocalBean> newLocalBeans = new ArrayList<>();

        for (BTCLocalBean bean : localBeans) {
            if (bean.deleteSelected) {
                // This is written once per selected bean, whatever its style.
                PrefsCache.putBoolean("theme_local_changed", true);
                if (bean.style == BTCLocalBean.COMMON_WALLPAPER) {
                    String currentWallpaperPath = bean.imagePath;

                    // This is the text between the last "/" and the last ".", e.g.
                    // "/d/ralrotro_wallpaper_42.jpg" gives "ralrotro_wallpaper_42".
                    String wallpaperName = currentWallpaperPath.substring(currentWallpaperPath.lastIndexOf("/") + 1,
                            currentWallpaperPath.lastIndexOf("."));
                    File deleteFile = new File(currentWallpaperPath);

                    if (wallpaperName.contains("ralrotro_wallpaper")) {

                        // This is the text between the last "_" and the extension, so the same
                        // path gives "42". The broadcast goes out before the file is deleted.
                        String imageId = currentWallpaperPath.substring(currentWallpaperPath.lastIndexOf("_") + 1,
                                currentWallpaperPath.lastIndexOf("."));
                        sendWebViewUpdateStatusBroadcast("ralrotro_wallpaper", imageId);
                    }

                    BTCThemeHelper.deleteFile(deleteFile);
                }
            } else {
                newLocalBeans.add(bean);
            }
        }

        // This also empties the object the adapter still holds, until the caller passes the new
        // list through setItems.
        localBeans.clear();
        localBeans = newLocalBeans;

    }


    /**
     * 初始化 数据
     */

    public void getInitData() {
        // The list is refilled in place so the adapter's reference stays valid. The adapter is
        // only refreshed once it exists.
        if (!localBeans.isEmpty()) {
            localBeans.clear();
        }

        localBeans.addAll(BTCThemeHelper.getWallpaperData());
        if (mLocalAdapter != null) {
            mLocalAdapter.setItems(localBeans);
            mLocalAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onClick(View v) {
    }

    public void doBack() {
        // This leaves edit mode and restores the layout like the delete button, but removes
        // nothing.
        WallPaperAdapter.editMode = false;
        mLocalAdapter.notifyDataSetChanged();
        mLayoutParams.bottomMargin = 0;
        mRecyclerView.setLayoutParams(mLayoutParams);
        mDeleteLayout.setVisibility(View.GONE);


    }

    @Override
    public void onDestroy() {
        if (mReceiver != null) {
            // This releases the registration made in the constructor.
            mContext.unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }
}
