/*
 * Connects StitchActivity's layout to its fields and click handler. It looks up the recycler view
 * and loading view, and wires the close and save buttons to StitchActivity.onClick through
 * debouncing listeners. unbind reverses this once; calling it a second time throws.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.stitch.StitchRecyclerView;

public class StitchActivity_ViewBinding implements Unbinder {
  private StitchActivity target;

  private View closeButton;
  private View saveButton;

  @UiThread
  public StitchActivity_ViewBinding(StitchActivity target, View view) {
    this.target = target;

    // A required lookup throws, naming the field, if the view id is absent from the layout.
    target.mRecyclerView = Utils.findRequiredViewAsType(view, R.id.recycler_view, "field 'mRecyclerView'", StitchRecyclerView.class);
    target.mLoadingView = Utils.findRequiredView(view, R.id.loading_view, "field 'mLoadingView'");
    closeButton = Utils.findRequiredView(view, R.id.button_close, "method 'onClick'");
    // The debouncing listener ignores taps that arrive in quick succession, so a double tap is
    // delivered once.
    closeButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
    saveButton = Utils.findRequiredView(view, R.id.button_save, "method 'onClick'");
    saveButton.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onClick(view);
      }
    });
  }

  public void unbind() {
    StitchActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first means any later unbind call fails the check above.
    this.target = null;

    target.mRecyclerView = null;
    target.mLoadingView = null;

    closeButton.setOnClickListener(null);
    closeButton = null;
    saveButton.setOnClickListener(null);
    saveButton = null;
  }
}
