package com.dravelor.livestreaming.videoeditor.activities;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.b.b_2;
import butterknife.b.c_2;

import com.dravelor.livestreaming.videoeditor.R;

/**
 * Binds the two hint layouts and the single allow button.
 */
public class RequestPermissionActivity_ViewBinding implements Unbinder {
  private RequestPermissionActivity target;

  private View allowButtonView;

  @UiThread
  public RequestPermissionActivity_ViewBinding(final RequestPermissionActivity target,
      View source) {
    this.target = target;

    View view;
    target.mOverlayHitLayout = c_2.b(source, R.id.rl_overlay_permission_hit, "field 'mOverlayHitLayout'");
    target.mStorageHitLayout = c_2.b(source, R.id.rl_storage_permission_hit, "field 'mStorageHitLayout'");
    // tv_allow is both the mButtonView field, which nextViewAnimation fades, and the click source
    // for onAllowClick.
    view = c_2.b(source, R.id.tv_allow, "field 'mButtonView' and method 'onAllowClick'");
    target.mButtonView = view;
    allowButtonView = view;
    view.setOnClickListener(new b_2() {
      @Override
      public void a(View p0) {
        target.onAllowClick(p0);
      }
    });
  }
}
