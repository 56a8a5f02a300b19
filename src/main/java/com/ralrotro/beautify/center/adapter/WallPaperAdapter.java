/*
 * Shows local wallpaper entries in a RecyclerView, with a preview image and a status icon for
 * each. A long press flips the static editMode. In edit mode, taps toggle the delete mark on
 * deletable rows. In normal mode, a tap picks one selected row among those whose style is at least
 * COMMON_WALLPAPER. Rows of lower style are listed but neither load a preview nor take a
 * selection, and their isSelected flags are left as they are. The adapter remembers one
 * selectedPosition so the previous wallpaper row can be redrawn, and the listener hears every
 * click and long click first.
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

import com.ralrotro.beautify.center.bean.BTCLocalBean;
import com.ralrotro.beautify.center.util.ImageLoaderHelper;
import com.ralrotro.beautify.center.util.ResourceHolder;
import com.ralrotro.beautify.center.view.BTCLocalWallPaperItem;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

public final class WallPaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static and separate from LockScreenAdapter's flag; shared by every instance of this adapter,
     * and flipping it rebinds no rows by itself.
     */
    public static boolean editMode = false;
    private ArrayList<BTCLocalBean> items;
    private OnItemClickListener itemClickListener;
    private LayoutInflater inflater;
    /**
     * Last wallpaper row seen selected, kept current by bind and click; -1 means none.
     */
    private int selectedPosition = -1;// 选中的ITEM

    public WallPaperAdapter(Context context, ArrayList<BTCLocalBean> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItems(ArrayList<BTCLocalBean> items) {
        // Replaces the list without notifying; the caller must trigger the refresh.
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(ResourceHolder.layoutRes.btc_item_local_wallpaper, parent, false);
        return new WallPaperViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final WallPaperViewHolder viewHolder = (WallPaperViewHolder) holder;
        final BTCLocalBean item = items.get(position);
        final int style = item.style;
        // Previews load only for style 20 and above; a recycled holder used for a lower style
        // drops the image it showed before.
        if (style >= BTCLocalBean.COMMON_WALLPAPER) {
            ImageViewAware imageAware = new ImageViewAware(viewHolder.previewImage);
            ImageLoaderHelper.getInstance().displayImage(item.imagePath, imageAware);
        } else {
            // Cancelling first stops an earlier pending load from filling the cleared view after
            // it is recycled.
            ImageLoaderHelper.getInstance().imageLoader.cancelDisplayTask(viewHolder.previewImage);
            viewHolder.previewImage.setImageDrawable(null);
        }
        // 设置选中
        if (editMode) {
            // Default theme, default wallpaper, custom wallpaper box and selected rows cannot be
            // marked for deletion, so they show no icon unless already flagged; the rest show the
            // empty delete mark.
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

            // Only wallpaper rows update selectedPosition, but a selected lower-style row still
            // shows the select icon and animates on each bind.
            if (item.isSelected) {
                // 选中
                if (item.style >= BTCLocalBean.COMMON_WALLPAPER) {
                    selectedPosition = position;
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
            // and position; the adapter's logic uses that captured position, not pos.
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


                        if (style == BTCLocalBean.CUSTOM_WALLPAPER_BOX) {
                            return;
                        }
                        // Lower-style rows fall through, so a tap on them in normal mode changes
                        // nothing beyond the listener call.
                        if (style >= BTCLocalBean.COMMON_WALLPAPER) {

                            // 只在 style >= 20 的项中选中当前项
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).style >= BTCLocalBean.COMMON_WALLPAPER) {
                                    if (i != position) {
                                        items.get(i).isSelected = false;
                                        viewHolder.selectedIcon.setImageBitmap(null);
                                    } else {
                                        viewHolder.selectedIcon.setImageResource(
                                                ResourceHolder.drawableRes.btc_setting_theme_select);
                                        animateSelect(viewHolder.selectedIcon);
                                        item.isSelected = true;
                                    }
                                }
                            }


                            // The loop changes flags without notifying, so the old row is redrawn
                            // only through selectedPosition.
                            notifyItemChanged(position);
                            if (selectedPosition != -1) {
                                notifyItemChanged(selectedPosition);
                            }
                            selectedPosition = position;

                        }
                    }
                }
            });

            // The listener is called first, while editMode still has its old value.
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
                    // Consumed, so no click follows the long press with the toggled editMode.
                    return true;
                }
            });
        }

    }

    /**
     * Scales the icon from zero to full size about its centre over 300 ms with an overshoot;
     * clearAnimation restarts any animation in progress.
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
     * Inner class holding the preview and icon views, looked up once per inflated row.
     */
    final class WallPaperViewHolder extends RecyclerView.ViewHolder {

        BTCLocalWallPaperItem previewImage;
        ImageView selectedIcon;

        public WallPaperViewHolder(View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(ResourceHolder.idRes.iv_preview_image);
            selectedIcon = itemView.findViewById(ResourceHolder.idRes.iv_selected);
        }
    }
}
