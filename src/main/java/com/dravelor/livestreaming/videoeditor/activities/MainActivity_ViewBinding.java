/*
 * Connects MainActivity's four annotated view fields to views found under a given root view, and
 * clears them again on unbind. The constructor fails if any required id is missing or its view has
 * a different type. The error message names the field that failed.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.HomePageRecView;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.ui.RecViewPager;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mTabTitle = Utils.findRequiredViewAsType(source, R.id.tabTitleTV, "field 'mTabTitle'", RecTextView.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabLayout, "field 'mTabLayout'", TabLayout.class);
    target.mRecViewPager = Utils.findRequiredViewAsType(source, R.id.recViewPager, "field 'mRecViewPager'", RecViewPager.class);
    target.mHomePageRecView = Utils.findRequiredViewAsType(source, R.id.homeRecView, "field 'mHomePageRecView'", HomePageRecView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // Only one unbind is allowed: the first call nulls target, so any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.mTabTitle = null;
    target.mTabLayout = null;
    target.mRecViewPager = null;
    target.mHomePageRecView = null;
  }
}
