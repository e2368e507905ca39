/*
 * Fills MediaPickerActivity's six annotated view fields from a given root view and clears them on
 * unbind. Five are looked up with a check against their declared class. mCoverBg is a plain View,
 * so it only has to exist. Any missing id makes the constructor fail with a message naming the
 * field. unbind nulls every field and the stored target, and a second call throws because the
 * target is already gone.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.RecEmptyView;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;

public class MediaPickerActivity_ViewBinding implements Unbinder {
  private MediaPickerActivity target;

  @UiThread
  public MediaPickerActivity_ViewBinding(MediaPickerActivity target, View source) {
    this.target = target;

    target.mToolBarTitle = Utils.findRequiredViewAsType(source, R.id.directoryTitleText, "field 'mToolBarTitle'", RecTextView.class);
    target.mDoneBtn = Utils.findRequiredViewAsType(source, R.id.doneBtn, "field 'mDoneBtn'", RecTextView.class);
    target.mDirectoryTitle = Utils.findRequiredViewAsType(source, R.id.folder, "field 'mDirectoryTitle'", RecTextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mRecyclerView'", RecyclerView.class);
    target.mRecEmptyView = Utils.findRequiredViewAsType(source, R.id.emptyView, "field 'mRecEmptyView'", RecEmptyView.class);
    // Looked up without a type check, because the field is declared as View.
    target.mCoverBg = Utils.findRequiredView(source, R.id.firstLoadingView, "field 'mCoverBg'");
  }

  @Override
  public void unbind() {
    MediaPickerActivity target = this.target;
    // The first unbind clears target, so any later call ends here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.mToolBarTitle = null;
    target.mDoneBtn = null;
    target.mDirectoryTitle = null;
    target.mRecyclerView = null;
    target.mRecEmptyView = null;
    target.mCoverBg = null;
  }
}
