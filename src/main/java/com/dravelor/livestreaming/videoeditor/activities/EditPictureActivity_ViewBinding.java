/*
 * Butter Knife binding for EditPictureActivity. The constructor finds the preview and the six tool
 * buttons in the given root view, assigns the preview to the activity's mPreview field, and sends
 * each button's clicks to the activity's onClick through a debouncing listener. It keeps each
 * button so that unbind can detach the listeners and drop every reference. After that, a second
 * unbind fails.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.editor.EditPicturePreview;

public class EditPictureActivity_ViewBinding implements Unbinder {
    private EditPictureActivity target;
    /**
     * Each button is kept here so that unbind can clear its click listener later.
     */
    private View view2131230967;
    private View view2131230968;
    private View view2131230969;
    private View view2131230970;
    private View view2131230771;
    private View view2131230778;

    @UiThread
    public EditPictureActivity_ViewBinding(EditPictureActivity target, View source) {
        this.target = target;
        // The required lookups raise an error if the id is missing from source, and the
        // description string names the field or method in that error.
        target.mPreview = Utils.findRequiredViewAsType(source, R.id.edit_preview, "field 'mPreview'", EditPicturePreview.class);
        View view = Utils.findRequiredView(source, R.id.btn_mosaic, "method 'onClick'");
        this.view2131230969 = view;
        // The debouncing listener lets a rapid double tap reach onClick only once, which keeps a
        // second save from starting.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_crop, "method 'onClick'");
        this.view2131230968 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_brush, "method 'onClick'");
        this.view2131230967 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_reset, "method 'onClick'");
        this.view2131230970 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_close, "method 'onClick'");
        this.view2131230771 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_save, "method 'onClick'");
        this.view2131230778 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    public void unbind() {
        EditPictureActivity target = this.target;
        if (target == null) {
            // A second call lands here because the first call set target to null.
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target first marks the binding as spent; the preview and button references are
        // then dropped so the activity is no longer held.
        this.target = null;
        target.mPreview = null;
        this.view2131230969.setOnClickListener(null);
        this.view2131230969 = null;
        this.view2131230968.setOnClickListener(null);
        this.view2131230968 = null;
        this.view2131230967.setOnClickListener(null);
        this.view2131230967 = null;
        this.view2131230970.setOnClickListener(null);
        this.view2131230970 = null;
        this.view2131230771.setOnClickListener(null);
        this.view2131230771 = null;
        this.view2131230778.setOnClickListener(null);
        this.view2131230778 = null;
    }
}
