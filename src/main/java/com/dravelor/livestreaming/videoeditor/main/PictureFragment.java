/*
 * Shows the user's pictures in a grid and lets them share, delete or stitch a selection of them.
 * The pictures are loaded and sorted on a background thread, then handed to the adapter on the
 * main thread. A receiver, registered on attach and removed on detach, adds or removes single
 * entries when a broadcast carries a path. The adapter reports back through onListChanged and
 * onSelectChanged, which switch the empty view and the look of the bottom buttons. The adapter
 * only exists once onViewCreated has run initListView, so earlier broadcasts are dropped.
 */
package com.dravelor.livestreaming.videoeditor.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.StitchActivity;
import com.dravelor.livestreaming.videoeditor.picture.listener.ListChangeListener;
import com.dravelor.livestreaming.videoeditor.fragment.picture.adapter.PictureAdapter;
import com.dravelor.livestreaming.videoeditor.picture.loader.PictureLoader;
import com.dravelor.livestreaming.videoeditor.picture.model.PictureItem;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;
import com.dravelor.livestreaming.videoeditor.ui.RecEmptyView;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.ui.dialog.FileDeleteDialog;
import com.dravelor.livestreaming.videoeditor.ui.dialog.MediaPickerDialog;

import java.util.ArrayList;
import java.util.Collections;

public class PictureFragment extends Fragment implements ListChangeListener {

    /**
     * Stitching accepts 2 to 10 selected pictures inclusive; both the stitch button's look and the
     * click check use these bounds.
     */
    private final int MIN_STITCH   = 2;
    private final int MAX_STITCH   = 10;
    /**
     * Gets only the three actions added in onAttach; the adapter null check drops broadcasts that
     * arrive after attach but before onViewCreated has built the adapter.
     */
    private       BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && mPictureAdapter != null) {
                if ("record.receiver.BROADCAST_ADD_SCREEN_SHOT".equals(intent.getAction())) {
                    // The second argument tells the adapter whether the shot is edited: false here
                    // for a plain screenshot, true in the branch below.
                    mPictureAdapter.addItem(intent.getStringExtra("path"),
                            false);
                } else if ("record.receiver.BROADCAST_ADD_SCREEN_SHOT_EDITED".equals(intent.getAction())) {
                    mPictureAdapter.addItem(intent.getStringExtra("path"),
                            true);
                } else if ("record.receiver.BROADCAST_REMOVE_SCREEN_SHOT".equals(intent.getAction())) {
                    mPictureAdapter.removeItem(intent.getStringExtra("path"));
                }
            }
        }
    };
    @BindView(R.id.share_btn_rec_text_view)
    RecTextView           mShareBtn;
    @BindView(R.id.delete_btn_rec_text_view)
    RecTextView           mDeleteBtn;
    @BindView(R.id.stitch_btn_text_view)
    RecTextView           mStitchBtn;
    @BindView(R.id.recycler_view)
    RecyclerView          mRecyclerView;
    @BindView(R.id.empty_view)
    RecEmptyView          mEmptyView;
    @BindView(R.id.load_layout)
    View                  mLoadView;
    private PictureAdapter mPictureAdapter;

    /**
     * Selected only changes how share and delete look; clicks still reach onBottomClick, which
     * checks the selection again.
     */
    private void setBottomButtonSelect(boolean select) {
        mShareBtn.setSelected(select);
        mDeleteBtn.setSelected(select);
    }

    void initListView() {
        // The column count is the screen width divided by one item's size, rounded; for example
        // 1080 px over 270 px gives 4 columns. GridLayoutManager rejects a span count below 1.
        final int horSpan =
                Math.round(DeviceUtils.getScreenWidth(getContext()) / getResources().getDimension(R.dimen.rec_picture_list_height));
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), horSpan);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first item takes the whole row
                if (position == 0) {
                    return horSpan;
                }
                return 1;
            }
        });
        mPictureAdapter = new PictureAdapter(getContext(), this);
        // With zero change duration, an item re-bound through a change notification redraws at
        // once instead of cross-fading.
        mRecyclerView.getItemAnimator().setChangeDuration(0);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mPictureAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("record.receiver.BROADCAST_ADD_SCREEN_SHOT");
        filter.addAction("record.receiver.BROADCAST_REMOVE_SCREEN_SHOT");
        filter.addAction("record.receiver.BROADCAST_ADD_SCREEN_SHOT_EDITED");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app; onDetach
        // must unregister this same receiver once for each registration.
        ContextCompat.registerReceiver(context, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @OnClick({R.id.share_btn_rec_text_view, R.id.delete_btn_rec_text_view, R.id
            .stitch_btn_text_view})
    public void onBottomClick(View view) {
        switch (view.getId()) {
            case R.id.share_btn_rec_text_view:
            case R.id.delete_btn_rec_text_view: {
                // Share and delete both need at least one selected picture; with none a toast asks
                // for a choice and no dialog opens.
                if (mPictureAdapter.getSelectedItems().size() == 0) {
                    ToastUtils.showAppToastRes(R.string.rec_please_choose_file);
                    return;
                }
                // The paths keep the order in which getSelectedItems returns the items.
                ArrayList<String> paths = new ArrayList<>();
                for (PictureItem item : mPictureAdapter.getSelectedItems()) {
                    paths.add(item.getPath());
                }
                if (view.getId() == R.id.share_btn_rec_text_view) {
                    final MediaPickerDialog shareDialog = new MediaPickerDialog(getContext(),
                            MediaPickerDialog.SourceType.MULTIPLE_IMAGE, null, paths);
                    // The selection is cleared whenever the share dialog closes, whether or not
                    // anything was shared.
                    shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mPictureAdapter.deselectAll();
                        }
                    });
                    shareDialog.show();
                } else {
                    // The count fills the message's format argument, so with 3 selected pictures
                    // the message shows 3. Selected items leave the adapter only when the callback
                    // reports deletion; if the dialog is cancelled the selection stays.
                    FileDeleteDialog.showForFiles(getContext(), paths,
                            String.format(getString(R.string.rec_delete_screen_shots_message_new), paths.size()),
                            getString(R.string.rec_screen_shots_deleted),
                            new FileDeleteDialog.Callback() {
                                @Override
                                public void onDeleted() {
                                    mPictureAdapter.removeAllSelected();
                                }
                            });
                }
                break;
            }
            case R.id.stitch_btn_text_view:
                // For example, with 1 or 11 pictures selected a toast shows the limits 2 and 10
                // and nothing opens.
                if (mPictureAdapter.getSelectedItems().size() < MIN_STITCH ||
                        mPictureAdapter.getSelectedItems().size() > MAX_STITCH) {
                    ToastUtils.showAppToast(getString(R.string.rec_stitch_hint, MIN_STITCH,
                            MAX_STITCH));
                    return;
                }
                ArrayList<String> paths = new ArrayList<>();
                for (PictureItem item : mPictureAdapter.getSelectedItems()) {
                    paths.add(item.getPath());
                }
                StitchActivity.start(getContext(), paths);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rec_fragment_pictures, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registration made in onAttach; unregistering a receiver that isn't registered
        // throws, so the two calls must stay paired.
        getContext().unregisterReceiver(mReceiver);
    }

    @Override
    public void onListChanged() {
        // Emptiness is judged by getRealItemCount, not by the adapter's item count.
        mEmptyView.setVisibility((mPictureAdapter.getRealItemCount() > 0 ? View.GONE :
                View.VISIBLE));
    }

    @Override
    public void onSelectChanged(int count) {
        setBottomButtonSelect(count > 0);
        // The stitch button looks selected only for counts 2 to 10; its text shows the count
        // against the maximum, for example 3 and 10.
        mStitchBtn.setSelected(count >= MIN_STITCH && count <= MAX_STITCH);
        mStitchBtn.setText(getString(R.string.stitch_text, count, MAX_STITCH));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding has to come before initListView and setLoadingState, because both use the bound
        // views.
        ButterKnife.bind(this, view);
        mEmptyView.setIcon(R.drawable.default_screen_shot_bg);
        mEmptyView.setMessage(R.string.rec_no_image_hint);
        initListView();

        // The spinner stays up and the list stays hidden until the main-thread callback below
        // turns them back.
        setLoadingState(true);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. The sort happens before the split, so edited and
                // original pictures each keep the sorted order.
                final ArrayList<PictureItem> pictures = PictureLoader.loadPictures();
                Collections.sort(pictures);
                final ArrayList<PictureItem> edited = new ArrayList<>();
                final ArrayList<PictureItem> original = new ArrayList<>();
                for (PictureItem item : pictures) {
                    if (item.isEdited()) {
                        edited.add(item);
                    } else {
                        original.add(item);
                    }
                }
                // The adapter is only touched on the main thread; it gets the full sorted list
                // along with the edited and original subsets.
                TaskExecutor.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingState(false);
                        mPictureAdapter.initList(pictures, edited, original);
                    }
                });
            }
        });
    }

    /**
     * Exactly one of the loading view and the list is visible at a time.
     */
    public void setLoadingState(boolean loading) {
        mLoadView.setVisibility(loading ? View.VISIBLE : View.GONE);
        mRecyclerView.setVisibility(loading ? View.GONE : View.VISIBLE);
    }
}
