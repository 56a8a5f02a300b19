/*
 * Shows the locally stored lock-screen themes in a three-column grid and lets the user apply or
 * delete them. The constructor loads BTCThemeHelper.getThemeData into localBeans and registers a
 * theme-changed receiver on the application context, so the list is filled before any view exists.
 * onCreateView then builds the grid and wires the listeners around that same list. A tap hands the
 * theme to a service in an external lock-screen package, or starts the APK install or download
 * flow when that package is missing. A long press toggles a bottom delete bar whose button removes
 * the selected beans and their matching files, reporting each removal in an update_webview_status
 * broadcast.
 */
package com.ralrotro.beautify.center.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenvivel.prefs.PrefsCache;
import com.zenvivel.theme.ThemeConstants;
import com.zenvivel.theme.ThemeFiles;
import com.zenvivel.util.AppContext;
import com.zenvivel.util.PackageUtils;
import com.zenvivel.util.ScreenUtils;
import com.zenvivel.util.ToastUtils;
import com.ralrotro.beautify.center.BTCApplication;
import com.ralrotro.beautify.center.adapter.LockScreenAdapter;
import com.ralrotro.beautify.center.activity.BTCDialogDownloadActivity;
import com.ralrotro.beautify.center.bean.BTCLocalBean;
import com.ralrotro.beautify.center.util.ResourceHolder;
import com.ralrotro.beautify.center.manager.lockscreen.BTCThemeHelper;
import com.ralrotro.beautify.center.manager.lockscreen.BTCThemeUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 本地锁屏
 */

public class BTCLocalLockScreenFragment extends BTCBaseFragment {
    private GridLayoutManager mGridLayoutManager;
    private RecyclerView mRecyclerView;
    private LockScreenAdapter mLocalAdapter;
    /**
     * Backing list for the adapter. getInitData refills this object in place, while deleteSelected
     * replaces it with a new list, so every replacement must be followed by setItems.
     */
    private ArrayList<BTCLocalBean> localBeans = new ArrayList<>();
    /**
     * Captured once in initData. Its bottomMargin switches between 0 and 60dp so the grid ends
     * above the delete bar while the bar is shown.
     */
    private RelativeLayout.LayoutParams mLayoutParams;
    private ImageView mDeleteTheme;
    private LinearLayout mDeleteLayout;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only this action, but the check still guards against any other
            // intent.
            if ("com.zenvivel.theme.changed".equals(intent.getAction())) {
                getInitData();
                if (mLocalAdapter != null) {
                    mLocalAdapter.notifyDataSetChanged();
                }
                // The used theme is reported with dots turned into underscores, e.g. "a.b.c"
                // becomes "a_b_c". An empty id sends nothing.
                String themeId = BTCThemeUtils.getUsedTheme();
                if (!TextUtils.isEmpty(themeId)) {
                    themeId = themeId.contains(".") ? themeId.replace(".", "_") : themeId;
                    sendWebViewUpdateStatusBroadcast("ralrotro_lockscreenTheme", themeId);
                }
            }
        }
    };
    private Context mContext;

    public BTCLocalLockScreenFragment() {
        // This runs when the fragment object is created, before onCreate. mLocalAdapter is still
        // null then, so getInitData only fills the list. The receiver is registered on the
        // application context and is released only in onDestroy.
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
        // initData must follow initView because it reads mRecyclerView's layout params and sets
        // the listener on mDeleteTheme.
        initData();
        // The adapter is given the same list object, so later changes to localBeans show up after
        // notifyDataSetChanged. This holds only until deleteSelected swaps in a new list and
        // setItems is called again.
        mLocalAdapter = new LockScreenAdapter(getActivity(), localBeans);
        // initEvent registers on mLocalAdapter, so it has to come after the adapter is created
        // above.
        initEvent();
        //设置 layoutManager
        mRecyclerView.setAdapter(mLocalAdapter);
        mGridLayoutManager = new GridLayoutManager(mContext, 3);
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        return view;
    }

    private void initData() {
        mLayoutParams = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mDeleteTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //删除本地主题 删除后 还应该将 recycleview 回复原样
                LockScreenAdapter.editMode = false;
                deleteSelected();
                // deleteSelected replaces localBeans with a new list, so the adapter has to be
                // handed the new reference.
                mLocalAdapter.setItems(localBeans);
                mLocalAdapter.notifyDataSetChanged();
//                        数据重新更新
                mLayoutParams.bottomMargin = 0;
                mRecyclerView.setLayoutParams(mLayoutParams);
                mDeleteLayout.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Selected beans are dropped from the list. For a COMMON_THEME bean, the first file in
     * THEME_ZIP_PATH whose name ThemeFiles maps to the bean's package is deleted and broadcast,
     * and the scan stops there. Selected beans of other styles, or with no matching file, leave
     * the disk untouched. Beans that are not selected are copied to a new list in their original
     * order.
     */
    public void deleteSelected() {
        ArrayList<String> deletedThemeIds = new ArrayList<>();
        ArrayList<BTCLocalBean> newLocalBeans = new ArrayList<>();
        for (BTCLocalBean bean : localBeans) {
            if (bean.deleteSelected) {
                // This is written for each selected bean, even when no file is found or deleted.
                PrefsCache.putBoolean("theme_local_changed", true);
                if (bean.style == BTCLocalBean.COMMON_THEME) {
                    File downloadedFile = new File(ThemeConstants.THEME_ZIP_PATH);
                    if (downloadedFile.exists() && downloadedFile.isDirectory()) {
                        //根据包名找到删除的文件
                        for (File file : downloadedFile.listFiles()) {
                            if (bean.themePackageName.equals(ThemeFiles.getThemePkgName(file.getName()))) {
                                // This is the file name up to its last dot, e.g. "x.y.zip" gives
                                // "x.y".
                                String themeId = file.getName().substring(0, file.getName().lastIndexOf("."));
                                deletedThemeIds.add(themeId);
                                BTCThemeHelper.deleteFile(file);
                                //删除文件
                                //刷新themelist
                                String themePackageName = bean.themePackageName;
                                // A package name with no dot is sent as the raw name, as the
                                // theme-changed receiver does.
                                if (themePackageName.contains(".")) {
                                    themePackageName = themePackageName.replace(".", "_");
                                }
                                sendWebViewUpdateStatusBroadcast("ralrotro_lockscreenTheme", themePackageName);
                                break;
                            }
                        }
                    }
                }
            } else {
                newLocalBeans.add(bean);
            }
        }
        // Clearing also empties the old list object the adapter still holds, until the caller
        // passes the new list through setItems.
        localBeans.clear();
        localBeans = newLocalBeans;

    }

    /**
     * This sends through the application instance, so it does not depend on the fragment being
     * attached. A failure is printed rather than thrown, so the delete loop keeps going.
     */
    private void sendWebViewUpdateStatusBroadcast(String type, String elementId) {
        try {
            Intent intent = new Intent();
            intent.setAction("update_webview_status");
            intent.putExtra("type", type);
            intent.putExtra("elementId", elementId);
            BTCApplication.getInstance().sendBroadcast(intent);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void initEvent() {
        mLocalAdapter.setItemClickListener(new LockScreenAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                try {
                    // Taps while edit mode is on are not handled here.
                    if (!LockScreenAdapter.editMode) {
                        if (localBeans.get(position).style == BTCLocalBean.DEFAULT_THEME) {
                            // default 锁屏没有primePackage 为 null
                            if (PackageUtils.isPackageInstalled(mContext, "com.zenvivel.flashlockscreen")) {
                                Intent intent = new Intent();
                                intent.setClassName("com.zenvivel.flashlockscreen",
                                        "com.zenvivel.fls.BootInvoker");
                                intent.putExtra("invoke_type", "theme");
                                intent.putExtra("theme_default", true);
                                // The service is addressed by explicit package and class name.
                                // Here it is told to apply the default theme, with no package
                                // extra.
                                mContext.startService(intent);
                            } else {
                                downloadLockScreenApk();
                            }
                        } else if (localBeans.get(position).style == BTCLocalBean.COMMON_THEME) {
                            if (PackageUtils.isPackageInstalled(mContext, "com.zenvivel.flashlockscreen")) {
                                String primePackage = localBeans.get(position).themePackageName;
                                Intent intent = new Intent();
                                intent.setClassName("com.zenvivel.flashlockscreen",
                                        "com.zenvivel.fls.BootInvoker");
                                intent.putExtra("invoke_type", "theme");
                                // The bean's package name tells the service which installed theme
                                // to apply.
                                intent.putExtra("theme_pkg", primePackage);
                                mContext.startService(intent);
                                //即将被启用的主题

                                String themeId;
                                if (primePackage.contains("ralrotro_lockscreenTheme")) {
                                    themeId = primePackage.replace("ralrotro_lockscreenTheme_", "");
                                } else {
                                    themeId = primePackage.replace(".", "_");
                                }

                            } else {
                                downloadLockScreenApk();
                            }

                        }
                        // This is set after any tap outside edit mode, including when only the
                        // install or download path ran.
                        PrefsCache.putBoolean("theme_local_changed", true);
                    }

                } catch (Exception e) {
                    // A failure such as a position outside localBeans is printed instead of
                    // crashing the tap.
                    e.printStackTrace();
                }

            }

            @Override
            public void onItemLongClick(View itemView, int position) {

                // The edit-mode flag is read after this refresh. When it is false, the 60dp margin
                // and the white delete bar are shown; otherwise both are reset.
                mLocalAdapter.notifyDataSetChanged();
                if (!LockScreenAdapter.editMode) {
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

    private void initView(View view) {
        mRecyclerView = view.findViewById(ResourceHolder.idRes.id_recyclerview);
        mDeleteLayout = view.findViewById(ResourceHolder.idRes.setting_theme_local_delete_layout);
        mDeleteTheme = view.findViewById(ResourceHolder.idRes.setting_theme_local_delete_theme);
    }

    public void getInitData() {
        // The list is refilled in place so the reference the adapter holds stays valid. Empty
        // helper data leaves an empty grid.
        if (!localBeans.isEmpty()) {
            localBeans.clear();
        }
        localBeans.addAll(BTCThemeHelper.getThemeData());
        if (mLocalAdapter != null) {
            mLocalAdapter.setItems(localBeans);
            mLocalAdapter.notifyDataSetChanged();
        }
    }

    /**
     * There are three cases. With no download running (downloadId == -1) and the APK already in
     * the public Downloads folder, the APK is installed and an analytics event is captured. With a
     * download running, only a toast is shown. Otherwise the download dialog activity is opened.
     */
    protected void downloadLockScreenApk() {
        try {
            File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "iDoLockscreen" + File.separator + "flashlockscreen.apk");
            if (BTCDialogDownloadActivity.downloadId == -1 && apkFile != null && apkFile.exists()) {
                PackageUtils.installApk(mContext, apkFile.getAbsolutePath());
                BTCApplication.getInstance().getAnalytics().capture("theme_lockscreen_install");
            } else if (BTCDialogDownloadActivity.downloadId != -1) {
                ToastUtils.showToast(getResources().getString(ResourceHolder.stringRes.btc_string_downloading));
            } else {
                Intent intent = new Intent(mContext, BTCDialogDownloadActivity.class);
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doBack() {
        // This leaves edit mode and restores the layout the same way the delete button does, but
        // removes nothing.
        LockScreenAdapter.editMode = false;
        mLocalAdapter.notifyDataSetChanged();
        mLayoutParams.bottomMargin = 0;
        mRecyclerView.setLayoutParams(mLayoutParams);
        mDeleteLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered, and that exception is
        // ignored here.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();

    }
}
