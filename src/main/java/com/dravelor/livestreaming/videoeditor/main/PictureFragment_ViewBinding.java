/*
 * Fills the fragment's view fields with views found by id in its layout, and sends clicks on the
 * three bottom buttons to onBottomClick. Each required lookup throws with the given field
 * description if its id is missing, so the layout has to contain all six ids. Clicks go through
 * DebouncingOnClickListener, which ignores repeated clicks until it re-enables itself on the next
 * main-loop pass.
 */
package com.dravelor.livestreaming.videoeditor.main;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.RecEmptyView;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;

public class PictureFragment_ViewBinding implements Unbinder {
    /**
     * Hold the three clickable views found in the constructor.
     */
    private View            viewShareBtn;
    private View            viewDeleteBtn;
    private View            viewStitchBtn;

    @UiThread
    public PictureFragment_ViewBinding(final PictureFragment target, View source) {
        View view;
        view = Utils.findRequiredView(source, R.id.share_btn_rec_text_view, "field 'mShareBtn' and method " +
                "'onBottomClick'");
        // castView checks that the view is a RecTextView and throws, naming the field, if it
        // isn't.
        target.mShareBtn = Utils.castView(view, R.id.share_btn_rec_text_view, "field 'mShareBtn'",
                RecTextView.class);
        viewShareBtn = view;
        // All three listeners call the same onBottomClick, which tells the buttons apart by view
        // id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBottomClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.delete_btn_rec_text_view, "field 'mDeleteBtn' and method " +
                "'onBottomClick'");
        target.mDeleteBtn = Utils.castView(view, R.id.delete_btn_rec_text_view, "field 'mDeleteBtn'",
                RecTextView.class);
        viewDeleteBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBottomClick(p0);

            }
        });
        view = Utils.findRequiredView(source, R.id.stitch_btn_text_view, "field 'mStitchBtn' and method " +
                "'onBottomClick'");
        target.mStitchBtn = Utils.castView(view, R.id.stitch_btn_text_view, "field 'mStitchBtn'",
                RecTextView.class);
        viewStitchBtn = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBottomClick(p0);
            }
        });
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'",
                RecyclerView.class);
        target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'mEmptyView'",
                RecEmptyView.class);
        // The loading layout is kept as a plain View because the fragment only changes its
        // visibility.
        target.mLoadView = Utils.findRequiredView(source, R.id.load_layout, "field 'mLoadView'");
    }

    @Override
    public void unbind() {
        // Keeps no views of its own: the bound fields go with the fragment's view.
    }
}
