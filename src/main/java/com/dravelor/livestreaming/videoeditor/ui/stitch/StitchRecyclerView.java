/*
 * Merges two adapters into one RecyclerView adapter. Even positions are trim rows and odd
 * positions are stitch rows, each bound with the item index position / 2, which the holder stores
 * before the sub-adapter binds it. The row count is the sum of both counts. With equal counts, or
 * one more trim than stitch, every row stays within its adapter's range: 3 trim and 2 stitch give
 * 5 rows ending with trim 2. Callers refresh through StitchListAdapter, which converts an item
 * index into its two positions.
 */
package com.dravelor.livestreaming.videoeditor.ui.stitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.stitch.adapter.StitchAdapter;
import com.dravelor.livestreaming.videoeditor.stitch.adapter.TrimAdapter;

/**
 * Vertical list that shows a trim row and a stitch row for each item in turn: trim 0, stitch 0,
 * trim 1, stitch 1, ... Holders report the item index, not the list position. A disabled list
 * takes no touches.
 */
public class StitchRecyclerView extends RecyclerView {
    /**
     * View types, also passed to the sub-adapters' onCreateViewHolder.
     */
    private static final int TYPE_TRIM = 0;
    private static final int TYPE_STITCH = 1;

    public StitchRecyclerView(@NonNull Context context) {
        super(context);
    }

    public StitchRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StitchRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The returned wrapper is how callers notify changes by item index; the inner RecyclerView
     * adapter is what gets installed.
     */
    public StitchListAdapter setListAdapter(TrimAdapter trimAdapter, StitchAdapter stitchAdapter) {
        StitchListAdapter adapter = new StitchListAdapter(trimAdapter, stitchAdapter);
        setLayoutManager(new LinearLayoutManager(getContext()));
        setAdapter(adapter.listAdapter);
        return adapter;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A disabled list returns false at once, so neither the list nor any row sees the touch,
        // scrolling included.
        return isEnabled() && super.dispatchTouchEvent(ev);
    }

    /**
     * The contract both sub-adapters implement; the position they receive is the item index, not
     * the list position.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * -1 until the holder is first bound.
         */
        private int itemIndex = -1;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public int getItemIndex() {
            return itemIndex;
        }
    }

    /**
     * Takes item indexes and refreshes both rows of the item.
     */
    public static class StitchListAdapter {
        private final Adapter<ViewHolder> trimAdapter;
        private final Adapter<ViewHolder> stitchAdapter;
        final RecyclerView.Adapter<ViewHolder> listAdapter = new RecyclerView.Adapter<ViewHolder>() {
            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return (viewType == TYPE_TRIM ? trimAdapter : stitchAdapter).onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                // Set before delegating, so the sub-adapter can read getItemIndex while binding;
                // position 5 gives index 2, a stitch row.
                holder.itemIndex = position / 2;
                (getItemViewType(position) == TYPE_TRIM ? trimAdapter : stitchAdapter).onBindViewHolder(holder, holder.itemIndex);
            }

            @Override
            public int getItemViewType(int position) {
                return position % 2 == 0 ? TYPE_TRIM : TYPE_STITCH;
            }

            @Override
            public int getItemCount() {
                return trimAdapter.getItemCount() + stitchAdapter.getItemCount();
            }
        };

        @SuppressWarnings("unchecked")
        StitchListAdapter(TrimAdapter trimAdapter, StitchAdapter stitchAdapter) {
            // Unchecked cast through a wildcard; the view type routes each holder back to the
            // adapter that created it, so each adapter only binds its own holders.
            this.trimAdapter = (Adapter<ViewHolder>) (Adapter<?>) trimAdapter;
            this.stitchAdapter = (Adapter<ViewHolder>) (Adapter<?>) stitchAdapter;
        }

        public void notifyItemChanged(int itemIndex) {
            // Item 3 covers positions 6 (trim) and 7 (stitch).
            listAdapter.notifyItemRangeChanged(itemIndex * 2, 2);
        }

        public void notifyDataSetChanged() {
            listAdapter.notifyDataSetChanged();
        }
    }
}
