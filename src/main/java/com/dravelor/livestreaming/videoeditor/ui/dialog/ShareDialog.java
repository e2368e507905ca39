/*
 * Shows the result panel for a recorded video: a thumbnail background, up to three share targets
 * plus a cell that opens the full share list, and buttons to play, delete, edit or close. The
 * constructor builds everything through createContentView. That method queries installed apps that
 * accept video, starts the thumbnail load on a background thread and attaches the ad view in
 * portrait. Tapping a target stores its use time and shares the file directly. Deleting goes
 * through FileDeleteDialog and broadcasts the removed path.
 */
package com.dravelor.livestreaming.videoeditor.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.PlayerActivity2;
import com.dravelor.livestreaming.videoeditor.base.AppInfo;
import com.dravelor.livestreaming.videoeditor.ads.AdManager;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.receiver.BroadcastSender;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.ShareUtils;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog extends RecDialog implements View.OnClickListener {

	private FrameLayout adContainer;
	private String filePath;
	private ImageView backgroundImage;
	private View noAppsView;
	private LinearLayout appContainer;
	private Context context;

	public ShareDialog(@NonNull Context context, String filePath) {
		super(context);
		// context and filePath are assigned before createContentView because addAdView reads
		// this.context and the thumbnail task reads filePath.
		this.context = context;
		this.filePath = filePath;
		View contentView = createContentView(context);
		setPanelView(contentView);
		setCanceledOnTouchOutside(true);
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setAnimationStyle(0);
	}

	private View createContentView(Context context) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
		contentView.findViewById(R.id.share_play).setOnClickListener(this);
		contentView.findViewById(R.id.share_close).setOnClickListener(this);
		contentView.findViewById(R.id.share_delete).setOnClickListener(this);
		contentView.findViewById(R.id.share_edit).setOnClickListener(this);
		backgroundImage = contentView.findViewById(R.id.background_image);
		noAppsView = contentView.findViewById(R.id.no_applications);
		appContainer = contentView.findViewById(R.id.application_list);
		adContainer = contentView.findViewById(R.id.ad_container);
		loadBackgroundImage();
		populateAppList(context);
		addAdView();
		return contentView;
	}

	private View createAppItem(Context context, Drawable itemIcon) {
		// Zero width with weight 1 gives each cell an equal share of the row, whatever the cell
		// count; share_app_size sets the height.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, context.getResources().getDimensionPixelOffset(R.dimen.share_app_size));
		layoutParams.weight = 1;
		View v = LayoutInflater.from(context).inflate(R.layout.item_share_app, null);
		ImageView defaultIcon = v.findViewById(R.id.app_icon);
		defaultIcon.setImageDrawable(itemIcon);
		v.setLayoutParams(layoutParams);
		return v;
	}

	private ArrayList<AppInfo> queryShareTargets(Context context) {
		ArrayList<AppInfo> result = new ArrayList<>();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("video/*");
		Context appContext = context.getApplicationContext();
		PackageManager pm = appContext.getPackageManager();
		// With no flags, every matching activity is returned, so an app with several send
		// activities can appear more than once.
		List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);
		ArrayList<AppInfo> orderedStandardItems = new ArrayList<>();
		for (ResolveInfo info : appList) {
			AppInfo appItem = new AppInfo();
			appItem.packageName = info.activityInfo.packageName;
			// activityName holds the activity class name and title holds the name the user sees.
			appItem.activityName = info.activityInfo.name;
			appItem.title = info.loadLabel(pm).toString();
			appItem.icon = info.loadIcon(pm);
			// The last-share timestamp is stored in lastUsedTime, or 0 for an app never shared from
			// here. The same "last_time_use" key is written when an item is clicked.
			appItem.lastUsedTime = SettingsStore.INSTANCE.getLong("last_time_use", appItem.packageName, 0);
			// Sorting priority
			orderedStandardItems.add(appItem);
			// Four fixed package names get priorities 1 to 4, and every other app keeps its
			// default; the order produced by Collections.sort comes from AppInfo's own comparison.
			if (appItem.packageName.equals("com.google.android.youtube")) {
				appItem.priority = 1;
				continue;
			}

			if (appItem.packageName.equals("com.whatsapp")) {
				appItem.priority = 2;
				continue;
			}

			if (appItem.packageName.equals("com.facebook.katana")) {
				appItem.priority = 3;
				continue;
			}

			if (appItem.packageName.equals("com.twitter.android")) {
				appItem.priority = 4;
			}
		}
		// With five matches, the top three go into result, and the other two are reachable only
		// through the more cell.
		Collections.sort(orderedStandardItems);
		if (orderedStandardItems.size() <= 3) {
			return orderedStandardItems;
		} else {
			for (int i = 0; i < 3; i++) {
				result.add(orderedStandardItems.get(i));
			}
		}
		return result;
	}

	private void addAdView() {
		// The ad is attached only when the display is taller than it is wide.
		if (DeviceUtils.getDisplayHeight(context) > DeviceUtils.getDisplayWidth(context)) {
			{
				FrameLayout view = AdManager.getInstance().getAdView();
				if (view != null) {
					// AdManager may hand back a view that is already placed in another container,
					// and a view can have only one parent, so it is detached before being added
					// here.
					if (view.getParent() != null) {
						((ViewGroup) view.getParent()).removeView(view);
					}
					adContainer.addView(view);
				}
			}
		}
	}

	private void populateAppList(Context context) {
		ArrayList<AppInfo> apps = queryShareTargets(context);
		// With no targets, the no-apps view shows and the more cell is not added either, so
		// ShareDialog2 cannot be opened from this panel.
		if (apps.size() > 0) {
			appContainer.removeAllViews();
			for (AppInfo app : apps) {
				View v = createAppItem(context, app.icon);
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Records the share time, which the next query reads back as lastUsedTime.
						SettingsStore.INSTANCE.putLong("last_time_use", app.packageName, System.currentTimeMillis());
						ShareUtils.shareVideo(context, app, filePath);
					}
				});
				appContainer.addView(v);
			}

			// More Apps
			View moreItem = createAppItem(context, context.getDrawable(R.drawable.share_more_icon));
			moreItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ShareDialog2.show(ShareDialog.this.context, ShareDialog2.ShareKind.VIDEO, filePath);
				}
			});
			appContainer.addView(moreItem);

			noAppsView.setVisibility(View.GONE);
		} else {
			noAppsView.setVisibility(View.VISIBLE);
		}
	}

	private void loadBackgroundImage() {
		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				{
					// The thumbnail is decoded off the main thread and applied on it; a null
					// bitmap leaves the background as inflated.
					final Bitmap bitmap = BitmapUtils.getThumbnail(filePath);
					if (bitmap != null) {
						TaskExecutor.getInstance().runOnMainThread(new Runnable() {
							@Override
							public void run() {
								backgroundImage.setImageBitmap(bitmap);
							}
						});
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.share_close:
				dismiss();
				break;
			case R.id.share_delete:
				// The confirmation text is formatted with a count of 1 because exactly one file is
				// offered.
				FileDeleteDialog.showForFile(context, filePath, context.getString(R.string.delete_video_confirmation, 1),
					context.getString(R.string.delete_video_success),
					new FileDeleteDialog.Callback() {
						@Override
						public void onDeleted() {
							{
								// Other components learn that the path is gone before this panel
								// closes; FileDeleteDialog's onConfirm dismisses its own popup.
								BroadcastSender.sendActionWithPath("record.receiver.BROADCAST_REMOVE_RECORDER", filePath);
								ShareDialog.this.dismiss();
							}
						}
					});
				break;
			case R.id.share_play:
				// Play and close dismiss the panel, delete waits for the callback before closing
				// it, and edit leaves it open.
				PlayerActivity2.startPlayer(context, filePath);
				dismiss();
				break;
			case R.id.share_edit:
				// As the player's edit button: video editing is not available yet.
				ToastUtils.showAppToast("In the development progress");
		}
	}
}
