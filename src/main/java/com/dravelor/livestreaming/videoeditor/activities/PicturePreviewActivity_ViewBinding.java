/*
 * Connects PicturePreviewActivity's bound fields and click handler to its layout. The constructor
 * looks up the pager, action bar, option layout and title in the source view and assigns them into
 * the target. It also attaches a debouncing click listener to each of the five action buttons, and
 * every listener forwards to target.onClick, which switches on the view id. The button views are
 * kept in fields so unbind can detach their listeners; unbind works once, and a second call throws
 * IllegalStateException because target has already been cleared.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.RecViewPager;

/**
 * Picture preview
 *
 */

public class PicturePreviewActivity_ViewBinding implements Unbinder {
    /**
     * Activity receiving the bindings; it becomes null in unbind, which marks the bindings as
     * cleared.
     */
    private PicturePreviewActivity target;

    /**
     * Button views are held so unbind can remove the listener each one was given.
     */
    private View detailView;
    private View backView;
    private View editView;
    private View shareView;
    private View deleteView;


    @UiThread
    public PicturePreviewActivity_ViewBinding(final PicturePreviewActivity target, View source) {
        this.target = target;

        // If the id is missing from source, ButterKnife raises an error naming the quoted field;
        // the string is used only in that message.
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", RecViewPager.class);
        target.mActionBarLayout = Utils.findRequiredView(source, R.id.action, "field 'mActionBarLayout'");
        target.mOptionLayout = Utils.findRequiredView(source, R.id.layout_option, "field 'mOptionLayout'");
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);

        backView = Utils.findRequiredView(source, R.id.ic_action_back, "method 'onClick'");
        // DebouncingOnClickListener ignores a click that follows another too closely, so rapid
        // taps on one button reach target.onClick once.
        backView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        detailView = Utils.findRequiredView(source, R.id.ic_action_detail, "method 'onClick'");
        detailView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        editView = Utils.findRequiredView(source, R.id.ic_action_edit, "method 'onClick'");
        editView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        shareView = Utils.findRequiredView(source, R.id.ic_action_share, "method 'onClick'");
        shareView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        deleteView = Utils.findRequiredView(source, R.id.ic_action_delete, "method 'onClick'");
        deleteView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        PicturePreviewActivity target = this.target;
        // Reading target and clearing it first makes any later unbind call fail here.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mViewPager = null;
        target.mActionBarLayout = null;
        target.mOptionLayout = null;
        target.mTitle = null;

        // Removing each listener drops the anonymous class that holds a reference to the activity.
        detailView.setOnClickListener(null);
        detailView = null;
        backView.setOnClickListener(null);
        backView = null;
        editView.setOnClickListener(null);
        editView = null;
        shareView.setOnClickListener(null);
        shareView = null;
        deleteView.setOnClickListener(null);
        deleteView = null;
    }
}
