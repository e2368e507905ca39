/*
 * Connects YoutubeLiveSettingActivity's annotated fields and click handler to the views in a given
 * view tree. The constructor looks up the two summary text views and the four clickable views, and
 * Utils.findRequiredView fails if any of them is missing. It sends each debounced click to
 * target.onClick. unbind undoes all of this once: it clears the target's fields and listeners, and
 * a second call throws.
 */
package com.dravelor.livestreaming.videoeditor.activities.live;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;

public class YoutubeLiveSettingActivity_ViewBinding implements Unbinder {
    /**
     * Non-null while bound. unbind sets it to null, and a null target is how a repeated unbind is
     * detected.
     */
    private YoutubeLiveSettingActivity target;
    /**
     * Each clickable view is kept so that unbind can remove its listener later.
     */
    private View view2131230771;
    private View view2131231113;
    private View view2131231122;
    private View view2131231131;

    @UiThread
    public YoutubeLiveSettingActivity_ViewBinding(final YoutubeLiveSettingActivity target, View source) {
        this.target = target;
        target.mResolutionSummary = Utils.findRequiredViewAsType(source, R.id.txt_resolution_setting, "field 'mResolutionSummary'", RecTextView.class);
        target.mUserSummary = Utils.findRequiredViewAsType(source, R.id.txt_account_name, "field 'mUserSummary'", RecTextView.class);
        this.view2131230771 = Utils.findRequiredView(source, R.id.btn_close, "method 'onClick'");
        // DebouncingOnClickListener filters out rapid repeated clicks before it calls doClick,
        // which passes the view on so onClick can switch on its id.
        this.view2131230771.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        this.view2131231131 = Utils.findRequiredView(source, R.id.rel_resolution, "method 'onClick'");
        this.view2131231131.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        this.view2131231122 = Utils.findRequiredView(source, R.id.rel_account, "method 'onClick'");
        this.view2131231122.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        this.view2131231113 = Utils.findRequiredView(source, R.id.rel_logout, "method 'onClick'");
        this.view2131231113.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    public void unbind() {
        YoutubeLiveSettingActivity target = this.target;
        if (target == null) {
            // A second unbind is stopped here, before it would reach the view fields already set
            // to null.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.mResolutionSummary = null;
        target.mUserSummary = null;
        // Listeners are removed before the references are dropped, so the views no longer call
        // back into the activity.
        this.view2131230771.setOnClickListener(null);
        this.view2131230771 = null;
        this.view2131231131.setOnClickListener(null);
        this.view2131231131 = null;
        this.view2131231122.setOnClickListener(null);
        this.view2131231122 = null;
        this.view2131231113.setOnClickListener(null);
        this.view2131231113 = null;
    }
}
