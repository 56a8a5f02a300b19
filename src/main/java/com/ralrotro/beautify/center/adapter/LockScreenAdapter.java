/*
 * Shows local lock screen entries in a RecyclerView, each with a localized name, a preview image
 * and a status icon. A long press on any row flips the static editMode. In edit mode, taps on
 * deletable rows toggle their deleteSelected flag. Otherwise, taps choose the selection. Selection
 * lives on the beans as isSelected, while the adapter remembers the last selected row below
 * COMMON_WALLPAPER and the last at or above it, so those rows can be redrawn when the choice
 * moves. The registered listener hears every click and long click before the adapter's own
 * handling.
 */
package com.ralrotro.beautify.center.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotro.beautify.center.bean.BTCLocalBean;
import com.ralrotro.beautify.center.util.ImageLoaderHelper;
import com.ralrotro.beautify.center.util.LocaleUtils;
import com.ralrotro.beautify.center.util.ResourceHolder;
import com.ralrotro.beautify.center.view.BTCLocalLockScreenItem;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

public final class LockScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so every instance of this adapter shares one mode; flipping it does not rebind rows
     * here, so icons show the new mode only once rows are bound again.
     */
    public static boolean editMode = false;
    private ArrayList<BTCLocalBean> items;
    private OnItemClickListener itemClickListener;
    private LayoutInflater inflater;
    /**
     * Both positions are recorded during bind and click so that the previous selection can be
     * redrawn; -1 means no row is known.
     */
    private int selectedPosition = -1;// 选中的ITEM
    private int secondSelectedPosition = -1;// style >= 20 的选中ITEM

    public LockScreenAdapter(Context context, ArrayList<BTCLocalBean> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Swaps the list reference without notifying; rows refresh only when the caller notifies.
     */
    public void setItems(ArrayList<BTCLocalBean> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceHolder.layoutRes.btc_item_local_lockscreen, parent, false);
        return new LockScreenViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The Chinese or English preview name is chosen per bind from the current language.
        final boolean isChinese = LocaleUtils.isChineseLanguage();
        final LockScreenViewHolder viewHolder = (LockScreenViewHolder) holder;
        final BTCLocalBean item = items.get(position);
        final int style = item.style;
        viewHolder.nameView.setText(isChinese ? item.previewNameZH : item.previewNameEN);
        ImageViewAware imageAware = new ImageViewAware(viewHolder.previewImage);
        ImageLoaderHelper.getInstance().displayImage(item.imagePath, imageAware);

        // 设置选中
        if (editMode) {
            // Default theme, default wallpaper, custom wallpaper box and currently selected rows
            // cannot be marked for deletion, so they show no icon unless already flagged; every
            // other row shows the empty delete mark.
            if (style == BTCLocalBean.DEFAULT_THEME || style == BTCLocalBean.DEFAULT_WALLPAPER || item.isSelected || item.deleteSelected || style == BTCLocalBean.CUSTOM_WALLPAPER_BOX) {
                // 选中
                if (item.deleteSelected) {
                    viewHolder.selectedIcon.setImageResource(ResourceHolder.drawableRes.btc_setting_theme_delete_selected);
                } else {
                    viewHolder.selectedIcon.setImageBitmap(null);
                }
            } else {
                // 没选中
                viewHolder.selectedIcon.setImageResource(ResourceHolder.drawableRes.btc_setting_theme_delete_unselected);
            }
        } else {

            // Each bind of a selected row records its position by style group and replays the
            // select animation.
            if (item.isSelected) {
                // 选中
                if (item.style < BTCLocalBean.COMMON_WALLPAPER) {
                    selectedPosition = position;
                } else {
                    secondSelectedPosition = position;
                }
                viewHolder.selectedIcon.setImageResource(ResourceHolder.drawableRes.btc_setting_theme_select);
                animateSelect(viewHolder.selectedIcon);
            } else {
                // 没选中
                viewHolder.selectedIcon.setImageBitmap(null);
            }
        }

        if (itemClickListener != null) {

            // The listeners are rebuilt on each bind and capture this bind's item, style, holder
            // and position; pos from getLayoutPosition only goes to the listener, while the
            // adapter's own logic uses the captured position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = holder.getLayoutPosition();

                    itemClickListener.onItemClick(holder.itemView, pos);


                    if (editMode) {

                        // 排除 style 为 11、21、22 和已选中的
                        if (style == BTCLocalBean.DEFAULT_THEME || style == BTCLocalBean.DEFAULT_WALLPAPER || item.isSelected || style == BTCLocalBean.CUSTOM_WALLPAPER_BOX) {
                            return;
                        }

                        // 反选
                        if (item.deleteSelected) {
                            item.deleteSelected = false;
                            viewHolder.selectedIcon.setImageResource(
                                    ResourceHolder.drawableRes.btc_setting_theme_delete_unselected);
                        } else {
                            item.deleteSelected = true;
                            viewHolder.selectedIcon.setImageResource(
                                    ResourceHolder.drawableRes.btc_setting_theme_delete_selected);
                        }

                    } else {


                        // In normal mode the custom wallpaper box selects nothing; only the
                        // listener reacts to it.
                        if (style == BTCLocalBean.CUSTOM_WALLPAPER_BOX) {
                            return;
                        }
                        // Rows at or above COMMON_WALLPAPER change no selection in this adapter.
                        if (style < BTCLocalBean.COMMON_WALLPAPER) {
                            // style 为 11 时 style 为 21 的项一并选中
                            if (style == BTCLocalBean.DEFAULT_THEME) {

                                // Index of the last default wallpaper row found, which becomes the
                                // new secondSelectedPosition. Example: row 0 is the default theme
                                // tapped, row 1 was selected and row 3 is a default wallpaper; the
                                // loop selects 0 and 3, clears 1 and 2, and the notifies then
                                // redraw 0, 1 and 3, leaving selectedPosition 0 and
                                // secondSelectedPosition 3.
                                int latestSelectedPos = -1;

                                // Marks this item and every style 21 item selected and clears all
                                // others. The icon calls all act on the tapped holder, so the rows
                                // are redrawn through the notifyItemChanged calls.
                                for (int i = 0; i < items.size(); i++) {
                                    if (i == position) {
                                        //当前选中
                                        item.isSelected = true;
                                        viewHolder.selectedIcon.setImageResource(ResourceHolder.drawableRes.btc_setting_theme_select);
                                        animateSelect(viewHolder.selectedIcon);
                                    } else if (items.get(i).style == BTCLocalBean.DEFAULT_WALLPAPER) {
                                        items.get(i).isSelected = true;
                                        viewHolder.selectedIcon.setImageResource(ResourceHolder.drawableRes.btc_setting_theme_select);
                                        animateSelect(viewHolder.selectedIcon);
                                        latestSelectedPos = i;
                                        notifyItemChanged(i);

                                    } else {
                                        // 其他项
                                        viewHolder.selectedIcon.setImageBitmap(null);
                                        items.get(i).isSelected = false;
                                    }
                                }

                                notifyItemChanged(position);

                                if (selectedPosition != -1) {
                                    notifyItemChanged(selectedPosition);
                                }

                                if (secondSelectedPosition != -1) {
                                    notifyItemChanged(secondSelectedPosition);
                                }

                                if (latestSelectedPos != -1) {
                                    notifyItemChanged(latestSelectedPos);
                                    secondSelectedPosition = latestSelectedPos;
                                }
                                selectedPosition = position;

                            } else {
                                // 只选中当前项
                                for (int i = 0; i < items.size(); i++) {
                                    if (i != position) {
                                        viewHolder.selectedIcon.setImageBitmap(null);
                                        if (items.get(i).isSelected) {
                                            notifyItemChanged(i);
                                        }
                                        items.get(i).isSelected = false;
                                    } else {
                                        viewHolder.selectedIcon.setImageResource(
                                                ResourceHolder.drawableRes.btc_setting_theme_select);
                                        animateSelect(viewHolder.selectedIcon);
                                        item.isSelected = true;
                                    }
                                }

                                notifyItemChanged(position);
                                if (selectedPosition != -1) {
                                    notifyItemChanged(selectedPosition);
                                }
                                if (secondSelectedPosition != -1) {
                                    notifyItemChanged(secondSelectedPosition);
                                }
                                // No wallpaper row stays selected after this branch, so the second
                                // position is forgotten.
                                secondSelectedPosition = -1;
                                selectedPosition = position;

                            }
                        }
                    }
                }
            });

            // The listener is told first, while editMode still holds the old value.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getLayoutPosition();
                    itemClickListener.onItemLongClick(holder.itemView, pos);
                    if (editMode) {
                        editMode = false;
                    } else {
                        editMode = true;
                    }
                    // Consumed, so no click follows the long press with the new editMode.
                    return true;
                }
            });
        }

    }

    /**
     * Scales the icon from nothing to full size around its centre over 300 ms with an overshoot;
     * clearing first restarts any animation already running.
     */
    private static void animateSelect(ImageView view) {
        view.clearAnimation();
        Animation animScale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animScale.setDuration(300);
        animScale.setInterpolator(new OvershootInterpolator());
        view.startAnimation(animScale);
    }

    @Override
    public int getItemCount() {
        // items must be non-null, since its size is read directly.
        return items.size();
    }


    public interface OnItemClickListener {
        void onItemClick(View v, int position);

        void onItemLongClick(View v, int position);
    }

    /**
     * Inner class that looks up the name, preview and icon views once per inflated row.
     */
    final class LockScreenViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        BTCLocalLockScreenItem previewImage;
        ImageView selectedIcon;

        public LockScreenViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(ResourceHolder.idRes.tv_preview_name);
            previewImage = itemView.findViewById(ResourceHolder.idRes.iv_preview_image);
            selectedIcon = itemView.findViewById(ResourceHolder.idRes.iv_selected);
        }
    }
}
