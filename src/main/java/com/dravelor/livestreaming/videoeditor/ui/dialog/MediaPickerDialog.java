/*
 * Shows a bottom-sheet grid of apps that can receive a video, an image, a set of images or text,
 * and hands the content to the app the user taps. The constructor builds the item lists once. At
 * most seven targets are shown, followed by a marker cell when more exist, and tapping the marker
 * moves the rest into the grid. AppInfo.selected doubles as the marker flag, so the adapter
 * colours that cell differently and sends its click to expansion instead of sharing. Choosing an
 * app stores its use time, shares, notifies any dismiss listener and closes the dialog.
 */
package com.dravelor.livestreaming.videoeditor.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class MediaPickerDialog extends RecDialog implements DialogInterface.OnDismissListener {

	private ArrayList<AppInfo> visibleItems;
	private ArrayList<AppInfo> hiddenItems;
	private ItemAdapter adapter;
	private final String filePath;
	private final ArrayList<String> filePaths;
	private final SourceType sourceType;
	private DialogInterface.OnDismissListener dismissListener;

	/**
	 * The static helper passes no path list, so it suits the single-path types; MULTIPLE_IMAGE
	 * reads filePaths, which only the public constructor supplies.
	 */
	public static void show(@NonNull Context context, SourceType sourceType, String filePath) {
		new MediaPickerDialog(context, sourceType, filePath, null).show();
	}

	public MediaPickerDialog(@NonNull Context context, SourceType sourceType, String filePath, ArrayList<String> filePaths) {
		super(context);
		this.sourceType = sourceType;
		this.filePath = filePath;
		this.filePaths = filePaths;
		// The lists are filled before the grid and its adapter are created, so visibleItems is
		// non-null whenever the adapter asks for its size.
		initItemLists();
		setWidth(DeviceUtils.getScreenWidth(context));
		setGravity(Gravity.BOTTOM);
		setAnimationStyle(R.style.MediaPickerAnimation);
		View contentView = createContentView(context);
		setPanelView(contentView);
		setDialogTitle(null);
		setCanceledOnTouchOutside(true);
		setOnDismissListener(this);
	}

	private View createContentView(Context context) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_selector, null);
		RecyclerView listView = contentView.findViewById(R.id.item_list);
		listView.setLayoutManager(new GridLayoutManager(mContext, 4));
		listView.addItemDecoration(new SpacingDecoration());
		adapter = new ItemAdapter();
		listView.setAdapter(adapter);
		return contentView;
	}

	private void onItemSelected(AppInfo item) {
		// Save last used application
		SettingsStore.INSTANCE.putLong("last_time_use", item.packageName, System.currentTimeMillis());
		// IMAGE and TEXT pass the single filePath; VIDEO falls to the default branch.
		switch (this.sourceType) {
			case MULTIPLE_IMAGE:
				ShareUtils.shareImages(mContext, item, filePaths);
				break;
			case IMAGE:
				ShareUtils.shareImage(mContext, item, filePath);
				break;
			case TEXT:
				ShareUtils.shareText(mContext, item, filePath);
				break;
			default:
				ShareUtils.shareVideo(mContext, item, filePath);
				break;
		}
		if (dismissListener != null) {
			dismissListener.onDismiss(this);
		}
		dismiss();
	}

	private void showMoreItems() {
		if (hiddenItems != null && hiddenItems.size() > 0) {
			// While hiddenItems is non-empty, the last visible cell is always the marker, so it is
			// removed before the hidden targets are appended. With 10 targets, the grid goes from
			// 7 plus the marker to all 10.
			visibleItems.remove(visibleItems.size() - 1);
			visibleItems.addAll(hiddenItems);
			hiddenItems.clear();
			adapter.notifyDataSetChanged();
		}
	}

	private class ItemViewHolder extends RecyclerView.ViewHolder {
		View container;
		ImageView icon;
		TextView label;

		public ItemViewHolder(View itemView) {
			super(itemView);
			container = itemView.findViewById(R.id.item_container);
			icon = itemView.findViewById(R.id.item_icon);
			label = itemView.findViewById(R.id.app_name);
		}
	}

	class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

		@NonNull
		@Override
		public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return new ItemViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_selector, parent, false));
		}

		@Override
		public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
			final AppInfo item = MediaPickerDialog.this.visibleItems.get(position);
			// The accent colour marks the expansion cell, because the selected flag is set only in
			// initItemLists.
			holder.label.setTextColor(item.selected ?
				MediaPickerDialog.this.mContext.getResources().getColor(R.color.colorAccent) :
				MediaPickerDialog.this.mContext.getResources().getColor(R.color.textColorTitle));
			holder.label.setText(item.title);
			holder.icon.setImageDrawable(item.icon);
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.selected) {
						showMoreItems();
					} else {
						onItemSelected(item);
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return visibleItems.size();
		}
	}

	private class SpacingDecoration extends RecyclerView.ItemDecoration {
		private int spacing;

		public SpacingDecoration() {
			spacing = mContext.getResources().getDimensionPixelSize(R.dimen.padding_default);
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// Only a bottom gap is added under each cell, so rows are spaced apart and columns are
			// not.
			outRect.set(0, 0, 0, spacing);
		}
	}

	private ArrayList<AppInfo> loadItemsForSourceType() {
		switch (sourceType) {
			case MULTIPLE_IMAGE:
			case IMAGE:
				return ShareUtils.getImageShareTargets(mContext);
			case TEXT:
				return ShareUtils.getTextShareTargets(mContext);
			default:
				return ShareUtils.getVideoShareTargets(mContext);
		}
	}

	private void initItemLists() {
		hiddenItems = loadItemsForSourceType();
		visibleItems = new ArrayList<>();
		// Example: 12 targets give 7 visible cells plus the marker (two rows in the four-column
		// grid) and 5 hidden; 5 targets give 5 visible cells and no marker.
		int m = hiddenItems.size() <= 7 ? hiddenItems.size() : 7;
		for (int i = 0; i < m; i++) {
			visibleItems.add(hiddenItems.get(i));
		}
		// Removing the shown items leaves hiddenItems with only the targets past the first seven,
		// and showMoreItems later appends this list.
		hiddenItems.removeAll(visibleItems);
		if (hiddenItems.size() > 0) {
			// The marker has no package name. Its click goes to showMoreItems, so it never reaches
			// onItemSelected.
			AppInfo item = new AppInfo();
			item.selected = true;
			item.title = mContext.getString(R.string.view_more);
			item.icon = mContext.getDrawable(R.drawable.item_arrow);
			visibleItems.add(item);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dismissListener != null) {
			dismissListener.onDismiss(this);
		}
	}

	public enum SourceType {
		VIDEO,
		MULTIPLE_IMAGE,
		IMAGE,
		TEXT
	}
}
