/*
 * Finds the pager and spring indicator in WelcomeActivity's layout and assigns them to its fields.
 * unbind clears both fields once and throws if called again after the bindings are cleared.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.RecViewPager;
import com.dravelor.livestreaming.videoeditor.ui.guide.indicator.SpringIndicator;

public class WelcomeActivity_ViewBinding implements Unbinder {
  private WelcomeActivity target;

  @UiThread
  public WelcomeActivity_ViewBinding(WelcomeActivity target, View view) {
    this.target = target;

    // Each lookup checks the view's type as well as its presence, and fails with the field name in
    // the message.
    target.mViewPager = Utils.findRequiredViewAsType(view, R.id.view_pager, "field 'mViewPager'", RecViewPager.class);
    target.mSpringIndicator = Utils.findRequiredViewAsType(view, R.id.spring_indicator, "field 'mSpringIndicator'", SpringIndicator.class);
  }

  public void unbind() {
    WelcomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mSpringIndicator = null;
  }
}
