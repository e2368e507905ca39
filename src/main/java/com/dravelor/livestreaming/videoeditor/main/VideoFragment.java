/*
 * Shows the app's recorded videos in a list, with a storage readout and a multi-select mode for
 * deleting files. Videos are loaded and sorted on a TaskExecutor background thread, then handed
 * back to the main thread, where the adapter is created. Until then mAdapter is null and the
 * loading view is shown. The adapter reports selection changes through the VideoSelectionListener
 * callbacks, which swap the storage line for the selection count and action buttons. A broadcast
 * receiver, registered from onAttach until onDetach, adds or removes single rows when recordings
 * appear or disappear.
 */
package com.dravelor.livestreaming.videoeditor.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.MainActivity;
import com.dravelor.livestreaming.videoeditor.list.listener.VideoSelectionListener;
import com.dravelor.livestreaming.videoeditor.list.loader.VideoLoader;
import com.dravelor.livestreaming.videoeditor.list.model.VideoItem;
import com.dravelor.livestreaming.videoeditor.list.model.VideoItemComparators;
import com.dravelor.livestreaming.videoeditor.fragment.video.adapter.VideoAdapter;
import com.dravelor.livestreaming.videoeditor.ui.RecEmptyView;
import com.dravelor.livestreaming.videoeditor.ui.dialog.FileDeleteDialog;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class VideoFragment extends Fragment implements VideoSelectionListener {
    @BindView(R.id.video_loading_view) View mLoadingView;
    @BindView(R.id.video_recycler_view) RecyclerView mListView;
    @BindView(R.id.video_empty_view) RecEmptyView mEmptyView;
    @BindView(R.id.video_storage_info) TextView mStorageInfoView;
    @BindView(R.id.video_select_count) TextView mSelectCountView;
    @BindView(R.id.video_action_layout) View mActionBtnLayout;
    @BindView(R.id.video_btn_select_all) ImageView mSelectAllBtn;

    private MainActivity mMainActivity;
    private VideoAdapter mAdapter;

    /**
     * Keeps the list in step with recordings added or removed while the fragment is attached.
     * Broadcasts that arrive before loading has finished are dropped, because mAdapter is still
     * null then.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || mAdapter == null) {
                return;
            }
            // Each action carries the file path in the "path" extra; any other action is ignored.
            if ("record.receiver.BROADCAST_ADD_RECORDER".equals(intent.getAction())) {
                mAdapter.addVideoItem(intent.getStringExtra("path"));
            } else if ("record.receiver.BROADCAST_REMOVE_RECORDER".equals(intent.getAction())) {
                mAdapter.removeVideoItem(intent.getStringExtra("path"));
            }
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        ButterKnife.bind(this, view);
        // The loading view stays up and the list stays hidden until setVideoList runs on the main
        // thread.
        setLoadingState(true);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread, and the list is sorted here as well, so the main
                // thread only has to bind the result.
                ArrayList<VideoItem> items = VideoLoader.loadVideos(getActivity());
                // Records index 0 as the current sort and sorts with the matching comparator, so
                // the recorded index and the list order agree.
                VideoItemComparators.sortIndex = 0;
                Collections.sort(items, VideoItemComparators.comparators[0]);
                // The adapter and the views may only be touched on the main thread, hence the hop
                // back.
                TaskExecutor.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setVideoList(items);
                    }
                });
            }
        });
        // Runs at once, independent of the background load.
        updateStorageInfo();
    }

    /**
     * Called once per load on the main thread. It replaces the loading view with the list,
     * installs a fresh adapter that reports back to this fragment, and then updates the empty view
     * from the new item count.
     */
    private void setVideoList(ArrayList<VideoItem> videoList) {
        setLoadingState(false);
        mAdapter = new VideoAdapter(getActivity(), videoList);
        mAdapter.setListener(this);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        // A zero change duration makes item changes redraw at once instead of cross-fading.
        mListView.getItemAnimator().setChangeDuration(0);
        mListView.addItemDecoration(new VideoAdapter.VideoItemMargin(getContext()));
        mListView.setLayoutManager(manager);
        mListView.setAdapter(mAdapter);
        onDataListChanged();
    }

    /**
     * Converts the byte counts of the volume holding the app directory into gigabytes with two
     * decimals, free space first and total second. For example, 64,424,509,440 bytes shows as
     * 60.00. Any exception from the storage lookups falls back to 0 for both values.
     */
    private void updateStorageInfo() {
        try {
            File file = new File(StorageUtils.getAppDirectory());
            double totalSize = ((double) StorageUtils.getTotalSize(file)) / 1024.0d / 1024.0d / 1024.0d;
            double leftSize = ((double) StorageUtils.getAvailableSize(file)) / 1024.0d / 1024.0d / 1024.0d;
            DecimalFormat df = new DecimalFormat("0.00");
            mStorageInfoView.setText(getString(R.string.storage_info, df.format(leftSize), df.format(totalSize)));
        } catch (Exception e) {
            mStorageInfoView.setText(getString(R.string.storage_info, "0", "0"));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mMainActivity is set only when the host is a MainActivity; otherwise it stays null,
        // which onSelectModeChanged checks for.
        if (context instanceof MainActivity) {
            mMainActivity = (MainActivity) context;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("record.receiver.BROADCAST_ADD_RECORDER");
        intentFilter.addAction("record.receiver.BROADCAST_REMOVE_RECORDER");
        // The receiver is registered on the attaching context and unregistered in onDetach, so it
        // lives as long as the fragment is attached.
        context.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return layoutInflater.inflate(R.layout.rec_fragment_videos, viewGroup, false);
    }

    /**
     * One handler serves three views: delete removes the selection, select-all toggles select-all,
     * and deselect clears the selection.
     */
    @OnClick({R.id.video_btn_delete, R.id.video_btn_select_all, R.id.video_btn_deselect})
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.video_btn_delete) {
            // Deletion works on file paths: the dialog receives the path of every selected item,
            // and its title shows how many there are.
            ArrayList<VideoItem> itemList = mAdapter.getSelectedItems();
            ArrayList<String> pathList = new ArrayList<>();
            Iterator<VideoItem> it = itemList.iterator();
            while (it.hasNext()) {
                pathList.add(it.next().getPath());
            }
            FileDeleteDialog.showForFiles(getContext(), pathList,
                    String.format(getString(R.string.str_delete_n_files), pathList.size()), getString(R.string.str_delete_file_content),
                    new FileDeleteDialog.Callback() {
                        @Override
                        public void onDeleted() {
                            // Rows leave the adapter only after the dialog reports that the files
                            // were deleted.
                            mAdapter.removeSelectItem();
                        }
                    });
        } else if (id == R.id.video_btn_select_all) {
            // Toggles between selecting and deselecting everything
            if (!mAdapter.isSelectAll()) {
                mAdapter.selectAll();
            } else {
                mAdapter.deselectAll();
            }
        } else if (id == R.id.video_btn_deselect) {
            mAdapter.deselectAll();
        }
    }

    /**
     * Called directly after the adapter is installed and as a listener callback. A count of zero
     * or below shows the empty view.
     */
    @Override
    public void onDataListChanged() {
        int count = mAdapter.getRealItemCount();
        boolean emptyVisible = count <= 0;
        if (emptyVisible) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one of the loading view and the list is visible at any time.
     */
    public void setLoadingState(boolean loadingState) {
        mLoadingView.setVisibility(loadingState ? View.VISIBLE : View.GONE);
        mListView.setVisibility(loadingState ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getContext().unregisterReceiver(mReceiver);
    }

    @Override
    public void onSelectCountChanged(int selectCount) {
        mSelectCountView.setText(getString(R.string.selected_count, selectCount));
        mSelectAllBtn.setSelected(mAdapter.isSelectAll());
    }

    @Override
    public void onSelectModeChanged(boolean editMode) {
        if (mMainActivity != null) {
            mMainActivity.setHomeButtonVisibility(!editMode);
        }
        mStorageInfoView.setVisibility(editMode ? View.GONE : View.VISIBLE);
        mSelectCountView.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mActionBtnLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
    }
}
