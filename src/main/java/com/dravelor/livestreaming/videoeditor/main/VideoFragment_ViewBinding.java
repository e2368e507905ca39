/*
 * Binds VideoFragment's annotated fields and click handler to the inflated layout, the binding
 * that ButterKnife.bind uses for this class. The constructor looks up each view by id, assigns it
 * into the fragment's fields and routes three buttons to VideoFragment.onClick. unbind later
 * detaches those click listeners.
 */
package com.dravelor.livestreaming.videoeditor.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.RecEmptyView;

public class VideoFragment_ViewBinding implements Unbinder {
    private View mSelectAllView;
    private View mDeselectView;
    private View mDeleteView;

    @UiThread
    public VideoFragment_ViewBinding(VideoFragment target, View view) {
        target.mLoadingView = Utils.findRequiredView(view, R.id.video_loading_view, "field 'mLoadingView'");
        target.mListView = Utils.findRequiredViewAsType(view, R.id.video_recycler_view, "field 'mListView'", RecyclerView.class);
        target.mEmptyView = Utils.findRequiredViewAsType(view, R.id.video_empty_view, "field 'mEmptyView'", RecEmptyView.class);
        target.mStorageInfoView = Utils.findRequiredViewAsType(view, R.id.video_storage_info, "field 'mStorageInfoView'", TextView.class);
        target.mSelectCountView = Utils.findRequiredViewAsType(view, R.id.video_select_count, "field 'mSelectCountView'", TextView.class);
        target.mActionBtnLayout = Utils.findRequiredView(view, R.id.video_action_layout, "field 'mActionBtnLayout'");
        // The select-all view is both a bound field and a click target. It is looked up once, cast
        // to ImageView for the field, and kept so unbind can reach it.
        View findRequiredView = Utils.findRequiredView(view, R.id.video_btn_select_all, "field 'mSelectAllBtn' and method 'onClick'");
        target.mSelectAllBtn = Utils.castView(findRequiredView, R.id.video_btn_select_all, "field 'mSelectAllBtn'", ImageView.class);
        this.mSelectAllView = findRequiredView;
        // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
        // reaches onClick only once.
        findRequiredView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        // The deselect and delete buttons have no field; only their views are kept so their
        // listeners can be cleared.
        this.mDeselectView = Utils.findRequiredView(view, R.id.video_btn_deselect, "method 'onClick'");
        this.mDeselectView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        this.mDeleteView = Utils.findRequiredView(view, R.id.video_btn_delete, "method 'onClick'");
        this.mDeleteView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
    }

    @Override
    public void unbind() {
        this.mSelectAllView.setOnClickListener(null);
        this.mSelectAllView = null;
        this.mDeselectView.setOnClickListener(null);
        this.mDeselectView = null;
        this.mDeleteView.setOnClickListener(null);
        this.mDeleteView = null;
    }
}
