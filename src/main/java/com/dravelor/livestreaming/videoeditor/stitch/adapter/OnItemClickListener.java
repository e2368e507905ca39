package com.dravelor.livestreaming.videoeditor.stitch.adapter;

import android.view.View;

/**
 * 拼接页面的 Item 的触摸事件
 */
public interface OnItemClickListener {
    // 点击 Item 条目中间区域的操作
    void onMiddleItemClick(View view, StitchAdapter.ItemViewHolder itemViewHolder);
}
