/*
 * Shows a bottom popup that lists apps able to share a file, in a four-column grid. loadItems
 * takes the targets from ShareUtils for the given kind, shows the first seven, keeps the rest in
 * an overflow list and adds a "more" tile if any remain. Tapping that tile appends the overflow
 * and removes the tile. Tapping an app stores its time of use in SettingsStore, calls the
 * ShareUtils share method for the kind and closes the popup. The adapter reads displayList
 * directly, so any change to that list must be followed by a notify call.
 */
package com.dravelor.livestreaming.videoeditor.ui.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.base.AppInfo;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.ShareUtils;

import java.util.ArrayList;

public class ShareDialog2 extends RecPopupDialog {
    /**
     * type picks both the target list and the share call. Any kind other than IMAGE or TEXT is
     * handled as video.
     */
    private final ShareKind type;
    private final String filePath;

    private ArrayList<AppInfo> overflowList;
    private ArrayList<AppInfo> displayList;
    private ShareAdapter adapter;

    public ShareDialog2(@NonNull Context context, ShareKind kind,String filePath) {
        super(context);
        this.type = kind;
        this.filePath = filePath;
        loadItems();
        setWidth(DeviceUtils.getScreenWidth(context));
        windowParams.windowAnimations = R.style.MediaPickerAnimation;
        setPanelView(createContentView(context));
        setTitle(null);
        setCanceledOnTouchOutside(true);
    }

    /**
     * VIDEO has no case of its own and falls to the default branch.
     */
    private ArrayList<AppInfo> getShareList() {
        switch (type) {
            case IMAGE:
                return ShareUtils.getImageShareTargets(mContext);
            case TEXT:
                return ShareUtils.getTextShareTargets(mContext);
            default:
                return ShareUtils.getVideoShareTargets(mContext);
        }

    }

    private View createContentView(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_share_panel, null);
        RecyclerView rvShareList = contentView.findViewById(R.id.rv_fragment_share_edit_list);
        // Four columns fit the seven apps plus the "more" tile in two full rows.
        rvShareList.setLayoutManager(new GridLayoutManager(mContext, 4));
        rvShareList.addItemDecoration(new SpacingDecoration());
        rvShareList.setAdapter(adapter = new ShareAdapter());
        return contentView;
    }

    private void onItemSelected(AppInfo item) {
        // Stores the current time under "last_time_use" for the chosen package before the share is
        // sent.
        SettingsStore.INSTANCE.putLong("last_time_use", item.packageName, System.currentTimeMillis());
        switch (type) {
            case IMAGE:
                ShareUtils.shareImage(mContext, item, filePath);
                break;
            case TEXT:
                ShareUtils.shareText(mContext, item, filePath);
                break;
            default:
                ShareUtils.shareVideo(mContext,item,filePath);
        }
        dismissPopup();
    }

    /**
     * The last entry is the "more" tile, because loadItems adds that tile whenever overflow is
     * non-empty. Clearing overflow afterwards makes any later call do nothing.
     */
    private void restoreOverflow() {
        if (overflowList != null && overflowList.size() > 0) {
            displayList.remove(displayList.size() - 1);
            displayList.addAll(overflowList);
            overflowList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    private void loadItems() {
        overflowList = getShareList();
        displayList = new ArrayList<>();
        // With 10 targets, 7 are shown and 3 overflow, giving 8 tiles with the "more" tile. With 5
        // targets, all 5 are shown and no tile is added.
        int displayCount = overflowList.size() > 7 ? 7 : overflowList.size();
        for (int i = 0; i < displayCount; i++) {
            displayList.add(overflowList.get(i));
        }
        // overflowList is the list returned by ShareUtils and is changed in place. removeAll drops
        // every entry equal to one now shown.
        overflowList.removeAll(displayList);
        if (overflowList.size() > 0) {
            AppInfo moreItem = new AppInfo();
            // selected marks the "more" entry.
            moreItem.selected = true;
            moreItem.title = mContext.getString(R.string.view_more);
            moreItem.icon = mContext.getDrawable(R.drawable.item_arrow);
            displayList.add(moreItem);
        }
    }

    /**
     * Builds the popup and shows it in one call.
     */
    public static void show(@NonNull Context context, ShareKind kind,String filePath) {
        new ShareDialog2(context, kind,filePath).showPopup();
    }

    @Override
    protected void setContentView(View panel) {
        // The panel keeps any layout params it already has; default ones are created only if it
        // has none. It is always pinned to the bottom.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.BOTTOM;
        // Returning true consumes touches on the panel, so they don't reach the views behind it.
        panel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        addView(panel, params);
    }

    public enum ShareKind {VIDEO, IMAGE, TEXT}

    class ShareAdapter extends RecyclerView.Adapter<ShareViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull ShareViewHolder holder, int position) {
            AppInfo info = displayList.get(position);
            // The selected flag doubles as the marker for the "more" tile, which gets its own text
            // colour.
            holder.label.setTextColor(info.selected ? mContext.getResources().getColor(R.color.share_more_text) : mContext.getResources().getColor(R.color.share_item_text));
            holder.label.setText(info.title);
            holder.icon.setImageDrawable(info.icon);
            // A new listener is attached on each bind, capturing the entry at this position. A tap
            // either expands the list or shares to that app.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info.selected) {
                        restoreOverflow();
                    } else {
                        onItemSelected(info);
                    }
                }
            });
        }

        @NonNull
        @Override
        public ShareViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int size) {
            return new ShareViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_share_grid, parent, false));
        }

        @Override
        public int getItemCount() {
            return displayList.size();
        }
    }

    class ShareViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView icon;
        TextView label;

        public ShareViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.ll_item_view_list_share_root);
            icon = view.findViewById(R.id.iv_item_view_list_share_icon);
            label = view.findViewById(R.id.tv_item_view_list_share_label);
        }
    }

    /**
     * Adds padding_default pixels below every grid cell and nothing on the other sides.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {

        public SpacingDecoration() {
        }

        /**
         * This initializer runs before the empty constructor body, reading the dimension once per
         * decoration.
         */
        private int spacing = mContext.getResources().getDimensionPixelSize(R.dimen.padding_default);

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, 0, spacing);
        }
    }
}
