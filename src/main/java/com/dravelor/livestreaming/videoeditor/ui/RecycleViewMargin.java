/*
 * Spaces RecyclerView items evenly for grid, staggered-grid and linear layout managers.
 * getItemOffsets finds the item's adapter position, its span index, the orientation and the
 * reverse flag from whichever manager is attached. calculateMargin turns these into offsets.
 * Cross-axis space is split so that every gap between spans adds up to spacing. Along the scroll
 * axis, each item outside the first spanCount positions gets spacing before it. setPadding is a
 * separate helper that pads the RecyclerView itself.
 */
package com.dravelor.livestreaming.videoeditor.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.Px;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Item Decorations can affect both measurement and drawing of individual item View.<br/>
 * Like the margin for item.
 */
public class RecycleViewMargin extends RecyclerView.ItemDecoration {
    private final int spacing;
    /**
     * Must be positive because it is used as a divisor in calculateMargin. For linear layouts it
     * also decides how many leading items get no leading gap.
     */
    private final int spanCount;

    /**
     * Creates a margin for every {@link RecyclerView.ViewHolder} item<br>
     *
     * @param spanCount 一行或者一列的item数目
     * @param spacing   表示每个item之间的间距
     */
    public RecycleViewMargin(int spanCount, @Px int spacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View v, RecyclerView parent, RecyclerView.State state) {
        // The base ItemDecoration clears outRect, so only the sides set in calculateMargin end up
        // non-zero.
        super.getItemOffsets(outRect, v, parent, state);
        int itemPosition = parent.getChildAdapterPosition(v);
        // Fallback for unknown layout managers. Grid managers replace it with the real span index
        // from the item's layout params, and a linear manager sets it to 0.
        int spanPosition = itemPosition % getSpanCount();// the span index within the row or column
        final int orientation;
        final int itemCount = state.getItemCount();
        boolean reverseLayout = false;
        if (parent.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            orientation = ((StaggeredGridLayoutManager) parent.getLayoutManager()).getOrientation();
            reverseLayout = ((StaggeredGridLayoutManager) parent.getLayoutManager()).getReverseLayout();
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) v.getLayoutParams();
            spanPosition = lp.getSpanIndex();
        } else if (parent.getLayoutManager() instanceof GridLayoutManager) {
            orientation = ((GridLayoutManager) parent.getLayoutManager()).getOrientation();
            reverseLayout = ((GridLayoutManager) parent.getLayoutManager()).getReverseLayout();
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) v.getLayoutParams();
            spanPosition = lp.getSpanIndex();
        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            orientation = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
            reverseLayout = ((LinearLayoutManager) parent.getLayoutManager()).getReverseLayout();
            itemPosition = parent.getChildAdapterPosition(v);
            spanPosition = 0;
        } else {
            // Unknown managers are treated as vertical and not reversed.
            orientation = OrientationHelper.VERTICAL;
        }
        calculateMargin(outRect, itemPosition, spanPosition, itemCount, orientation, reverseLayout);
    }

    private void calculateMargin(Rect outRect, int position, int spanPosition, int itemCount, int orientation, boolean reverseLayout) {
        if (orientation == OrientationHelper.VERTICAL) {
            // Example with spacing 30 and spanCount 3: spans 0, 1 and 2 get left/right of 0/20,
            // 10/10 and 20/0. Each inner gap is 20+10 or 10+20 = 30, and the outer edges stay at
            // 0.
            outRect.left = spacing * spanPosition / spanCount;
            outRect.right = spacing - (spanPosition + 1) * spacing / spanCount;
            if (reverseLayout) {
                // position is the adapter position, so the first spanCount items, which form the
                // first row of a simple grid, get no gap. With reverse layout the gap moves to the
                // bottom because rows stack upward.
                if (position >= spanCount)
                    outRect.bottom = spacing;
            } else {
                if (position >= spanCount)
                    outRect.top = spacing;
            }
        } else if (orientation == OrientationHelper.HORIZONTAL) {
            // Horizontal layouts use the same split on top and bottom, and put the scroll-axis gap
            // on the left, or on the right when reversed.
            outRect.top = spacing * spanPosition / spanCount;
            outRect.bottom = spacing - (spanPosition + 1) * spacing / spanCount;
            if (reverseLayout) {
                if (position >= spanCount)
                    outRect.right = spacing;
            } else {
                if (position >= spanCount)
                    outRect.left = spacing;
            }
        }
    }

    /**
     * Pads all four sides equally. This is separate from the item offsets, which leave the outer
     * edges unpadded.
     */
    public void setPadding(RecyclerView recyclerView, @Px int padding) {
        setPadding(recyclerView, padding, padding, padding, padding);
    }

    private void setPadding(RecyclerView recyclerView, @Px int top, @Px int bottom, @Px int left, @Px int right) {
        // Turning off clip-to-padding lets items scroll through the padded area. The
        // outside-overlay scrollbar style draws the scrollbar in the padding rather than over the
        // items.
        recyclerView.setClipToPadding(false);
        recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The arguments arrive as top, bottom, left, right and are reordered here into View's
        // left, top, right, bottom order.
        recyclerView.setPadding(left, top, right, bottom);
    }


    public int getSpacing() {
        return spacing;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
