/*
 * Shows each StitchExporter as a thumbnail with a two-slider RangeSeekBar and writes slider moves
 * back into the item's start and end. The item's top and bottom bound the band the sliders may
 * cover, and every slider value is an offset from top. Until a thumbnail has been measured, a
 * posted task records its size, scale and a full-height band into the item, and later binds use
 * those numbers for the thumbnail margins. Slider enabling, divider background and outer margins
 * depend on the row's position and on its own and its predecessor's selection.
 */
package com.dravelor.livestreaming.videoeditor.stitch.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.stitch.model.StitchExporter;
import com.dravelor.livestreaming.videoeditor.ui.stitch.RangeSeekBar;
import com.dravelor.livestreaming.videoeditor.ui.stitch.StitchRecyclerView;

import java.util.ArrayList;

/**
 * 裁剪拼接的视频
 */
public class TrimAdapter extends StitchRecyclerView.Adapter<TrimAdapter.TrimViewHolder> {
    /**
     * 0 doubles as "not yet computed"; once set, it holds RangeSeekBar.dpToPx(2).
     */
    private int cachedMargin; // 缓存边距，只计算一次
    private final ArrayList<StitchExporter> items;

    public TrimAdapter(ArrayList<StitchExporter> items) {
        this.items = items;
    }

    class TrimViewHolder extends StitchRecyclerView.ViewHolder {
        RangeSeekBar seekBar;
        ImageView thumbnail;
        View divider;

        TrimViewHolder(View itemView) {
            super(itemView);
            seekBar = itemView.findViewById(R.id.stitch_trim_seek_bar);
            thumbnail = itemView.findViewById(R.id.stitch_trim_thumbnail);
            divider = itemView.findViewById(R.id.stitch_trim_divider);
        }
    }

    @Override
    @NonNull
    public TrimViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TrimViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.stitch_item_trim, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TrimViewHolder holder, int position) {
        bindTrimItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    private void bindTrimItem(@NonNull TrimViewHolder holder, int position) {
        StitchExporter item = this.items.get(position);
        // A new listener on each bind captures the item now at this position, so a recycled holder
        // writes into its current item.
        holder.seekBar.setOnSeekBarChangeListener(new RangeSeekBar.OnRangeChangeListener() {
            @Override
            public void onStartChanged(RangeSeekBar seekBar, int progress) {
                // Progress is relative to top: with top 40, moving the top slider to 100 sets
                // editTop and start to 140.
                item.editTop = item.start = item.top + progress; // 滑块改变时更新 start
            }

            @Override
            public void onEndChanged(RangeSeekBar seekBar, int progress) {
                item.editBottom = item.end = item.top + progress; // 滑块改变时更新 end
            }

            @Override
            public void onSliderStateChanged(boolean isLeftSlider, boolean isSliding) {
            }
        });
        // Example: top 40, bottom 400, start 140 and end 300 give a scope of 360 and sliders at
        // 100 and 260.
        holder.seekBar.setScopeHeight(item.bottom - item.top); // 滑块可挪动的高度范围
        holder.seekBar.setRange(item.start - item.top, item.end - item.top); // 设置滑块的起止位置
        updateSliderEnabled(holder.seekBar, position);
        setItemBackground(holder.divider, position);
        applyItemMargins(holder.seekBar, position);
        holder.thumbnail.setAdjustViewBounds(true);
        holder.thumbnail.setImageBitmap(item.bitmap);
        if (item.viewWidth > 0 && item.viewHeight > 0) { // 缩略图尺寸已测量过
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) holder.thumbnail.getLayoutParams();
            // The margins are minus the heights above and below the band: viewHeight 500, top 40
            // and bottom 400 give -40 and -100.
            marginLayoutParams.topMargin = -item.top;
            marginLayoutParams.bottomMargin = -(item.viewHeight - item.bottom);
            holder.thumbnail.setLayoutParams(marginLayoutParams);
        } else {
            // The size is 0 until layout, so it is read in a posted task. That task sets the size,
            // scale, height and bands but not the margins, which are applied only on a later bind.
            holder.thumbnail.post(new Runnable() {
                @Override
                public void run() {
                    item.viewWidth = holder.thumbnail.getWidth();
                    item.viewHeight = holder.thumbnail.getHeight();
                    // Needs item.bitmap to be set. For example, a 1080-pixel-wide view over a
                    // 540-pixel-wide bitmap gives a scale of 2.0.
                    item.scale = ((float) item.viewWidth) / ((float) item.bitmap.getWidth());  // 缩略图显示宽度与位图宽度之比
                    // Only the band's lower edge moves to the full height; top and start keep
                    // their values.
                    item.bottom = item.end = item.editBottom = item.height = item.viewHeight;
                }
            });
        }
    }

    /**
     * The top slider follows the previous item's selection and the bottom slider follows this
     * item's, with two overrides. A selected first item enables both, and the last item takes both
     * from the previous item. With selections [true, false, true], item 0 has both on, item 1 has
     * top on and bottom off, and item 2 has both off.
     */
    private void updateSliderEnabled(RangeSeekBar rangeSeekBar, int index) {
        StitchExporter item = this.items.get(index);
        int previousIndex = index - 1;
        StitchExporter previousItem = null;
        if (previousIndex >= 0) {
            previousItem = this.items.get(previousIndex);
        }
        // A one-item list takes this branch, since index 0 is tested before the last index. An
        // unselected first item falls through with no predecessor, so both sliders end up off.
        if (index == 0) {
            if (item.isSelected()) {
                rangeSeekBar.setTopSliderEnable(true);
                rangeSeekBar.setBottomSliderEnable(true);
                return;
            }
        } else if (index == this.items.size() - 1) {
            if (previousItem == null || !previousItem.isSelected()) {
                rangeSeekBar.setTopSliderEnable(false);
                rangeSeekBar.setBottomSliderEnable(false);
                return;
            } else {
                rangeSeekBar.setTopSliderEnable(true);
                rangeSeekBar.setBottomSliderEnable(true);
                return;
            }
        }
        if (item.isSelected()) {
            rangeSeekBar.setBottomSliderEnable(true);
        } else {
            rangeSeekBar.setBottomSliderEnable(false);
        }
        if (previousItem == null || !previousItem.isSelected()) {
            rangeSeekBar.setTopSliderEnable(false);
        } else {
            rangeSeekBar.setTopSliderEnable(true);
        }

    }

    private void setItemBackground(View view, int index) {
        // The first row, even in a one-item list, gets the top background; the last row gets the
        // bottom one and every other row the middle one.
        int backgroundId = R.drawable.stitch_trim_bg_top;
        if (index != 0) {
            backgroundId = index == this.items.size() - 1 ? R.drawable.stitch_trim_bg_bottom : R.drawable.stitch_trim_bg_middle;
        }
        view.setBackgroundResource(backgroundId);
    }

    private void applyItemMargins(View view, int index) {
        ViewGroup.MarginLayoutParams marginLayoutParams;
        if (cachedMargin == 0) {
            cachedMargin = RangeSeekBar.dpToPx(2);
        }
        // Only the list's outer edges get the 2 dp margin: the top of the first row and the bottom
        // of the last. Every other margin is set to 0 so a recycled view drops any earlier value.
        int bottomMargin = 0;
        if (index == 0) {
            marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.bottomMargin = 0;
            marginLayoutParams.topMargin = cachedMargin;
        } else {
            if (index == this.items.size() - 1) {
                marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                marginLayoutParams.topMargin = 0;
                bottomMargin = cachedMargin;
            } else {
                marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                marginLayoutParams.topMargin = 0;
            }
            marginLayoutParams.bottomMargin = bottomMargin;
        }
        view.setLayoutParams(marginLayoutParams);
    }
}
