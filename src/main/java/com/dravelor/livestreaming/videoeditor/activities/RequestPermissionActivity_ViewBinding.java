/*
 * Binds RequestPermissionActivity's two hint pages and its allow button, and routes that button's
 * clicks through a debouncing listener to onAllowClick. unbind clears the three fields and throws
 * if called again.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;

public class RequestPermissionActivity_ViewBinding implements Unbinder {
  private RequestPermissionActivity target;

  private View allowButtonView;

  @UiThread
  public RequestPermissionActivity_ViewBinding(final RequestPermissionActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws when an id is missing from the layout, so both hint pages must exist
    // in it.
    target.mOverlayHitLayout = Utils.findRequiredView(source, R.id.rl_overlay_permission_hit, "field 'mOverlayHitLayout'");
    target.mStorageHitLayout = Utils.findRequiredView(source, R.id.rl_storage_permission_hit, "field 'mStorageHitLayout'");
    // tv_allow is both the mButtonView that nextViewAnimation fades in and the source of allow
    // clicks.
    view = Utils.findRequiredView(source, R.id.tv_allow, "field 'mButtonView' and method 'onAllowClick'");
    target.mButtonView = view;
    allowButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAllowClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    RequestPermissionActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.mOverlayHitLayout = null;
    target.mStorageHitLayout = null;
    target.mButtonView = null;
  }
}
