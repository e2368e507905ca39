/*
 * Binds each StitchExporter to a stitch_item_view row, showing a badge or a check mark and an
 * optional overlay according to the item's selection and showOverlay flag. Row views are looked up
 * once when a holder is created. Each bind registers one click listener on four of those views and
 * forwards every click, with the clicked view and holder, to the single OnItemClickListener.
 */
package com.dravelor.livestreaming.videoeditor.stitch.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.stitch.model.StitchExporter;
import com.dravelor.livestreaming.videoeditor.ui.stitch.StitchRecyclerView;

import java.util.ArrayList;

public class StitchAdapter extends StitchRecyclerView.Adapter<StitchAdapter.ItemViewHolder> {
    /**
     * May be null; clicks are then dropped by the check inside the bound click listener.
     */
    private final OnItemClickListener listener;
    /**
     * The caller's list itself, not a copy, so getItemCount and binds see any changes the caller
     * makes to it.
     */
    private final ArrayList<StitchExporter> items;

    public StitchAdapter(ArrayList<StitchExporter> items, OnItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
        this.items = items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent);  // StitchAdapter::createItemViewHolder 为每个Item创建对应的View,并绑定到ViewHolder
    }

    @Override
    // 给指定位置的Item的View绑定数据,由“onCreateViewHolder”创建的相关的view控件在onBindViewHolder中设置数据。
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItemState(holder, position);
    }

    @Override
    public int getItemCount() {  // 获得待拼接视频集合的数量
        return this.items.size();
    }

    /**
     * 未选中的 Item：显示 badgeView，隐藏 checkedIcon，overlayView 按 showOverlay 显隐；
     * 选中的 Item：隐藏 badgeView，显示 checkedIcon
     */
    private void bindItemState(final ItemViewHolder holder, final int index) {
        // cutStartButton、overlayView、cutEndButton 和 removeButton 共用同一个点击监听，统一回调到 onMiddleItemClick
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StitchAdapter.this.listener != null) {
                    // Passing the clicked view lets the receiver tell which of the four views
                    // fired; the holder identifies the row.
                    StitchAdapter.this.listener.onMiddleItemClick(v, holder);
                }
            }
        };
        holder.cutStartButton.setOnClickListener(clickListener);
        holder.overlayView.setOnClickListener(clickListener);
        holder.cutEndButton.setOnClickListener(clickListener);
        holder.removeButton.setOnClickListener(clickListener);

        StitchExporter item = this.items.get(index);
        if (!item.isSelected()) { // 当前Item项尚未被选中时
            holder.badgeView.setVisibility(View.VISIBLE); // 显示此Item项的左侧角标Badge,隐藏叉勾标记
            holder.checkedIcon.setVisibility(View.INVISIBLE);
            if (!item.showOverlay) {
                holder.overlayView.setVisibility(View.INVISIBLE);
                return;
            }
        } else { // Item项被选中时，隐藏此Item项的角标Badge,只显示中央叉勾标记
            // A selected item returns early and leaves overlayView at whatever visibility this
            // holder had from its previous bind.
            holder.badgeView.setVisibility(View.INVISIBLE);
            holder.checkedIcon.setVisibility(View.VISIBLE);
            return;
        }
        // Reached only for an unselected item whose showOverlay is true.
        holder.overlayView.setVisibility(View.VISIBLE);
    }

    private ItemViewHolder createItemViewHolder(ViewGroup viewGroup) {
        // attachToRoot false keeps the row out of the parent here while still giving it the
        // parent's layout params.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.stitch_item_view, viewGroup, false);
        ItemViewHolder itemViewHolder = new ItemViewHolder(itemView);
        itemViewHolder.badgeView = itemView.findViewById(R.id.stitch_item_badge);
        itemViewHolder.cutStartButton = itemView.findViewById(R.id.cut_start_button);
        itemViewHolder.overlayView = itemView.findViewById(R.id.reset_button);
        itemViewHolder.checkedIcon = itemView.findViewById(R.id.stitch_item_checked);
        itemViewHolder.cutEndButton = itemView.findViewById(R.id.cut_end_button);
        itemViewHolder.removeButton = itemView.findViewById(R.id.cancel_cut_button);
        return itemViewHolder;
    }

    /**
     * 拼接页面的 Item
     */
    public class ItemViewHolder extends StitchRecyclerView.ViewHolder {
        /**
         * These six fields are assigned by createItemViewHolder, not the constructor, and
         * bindItemState uses all of them.
         */
        public View badgeView;
        public View cutEndButton;
        public View checkedIcon;
        public View overlayView;
        public View removeButton;
        public View cutStartButton;

        ItemViewHolder(View view) {
            super(view);
        }
    }
}
