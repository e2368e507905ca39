/*
 * Connects the older player screen's layout to PlayerActivity. The constructor fills the title,
 * video view, top bar, media controller and play button fields, and routes five buttons to
 * PlayerActivity.onClick through debouncing listeners. unbind clears the five fields and throws on
 * a second call.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.ui.player.RecMediaController;
import com.dravelor.livestreaming.videoeditor.ui.player.RecVideoView;

public class PlayerActivity_ViewBinding implements Unbinder {
  private PlayerActivity target;

  private View playButtonView;

  private View deleteButtonView;

  private View shareButtonView;

  private View featureButtonView;

  private View backButtonView;

  @UiThread
  public PlayerActivity_ViewBinding(final PlayerActivity target, View source) {
    this.target = target;

    View view;
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTitle'", RecTextView.class);
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'mVideoView'", RecVideoView.class);
    // top_bar is bound as a plain View, so no type check is made.
    target.mActionBarLayout = Utils.findRequiredView(source, R.id.top_bar, "field 'mActionBarLayout'");
    target.mMediaController = Utils.findRequiredViewAsType(source, R.id.media_control, "field 'mMediaController'", RecMediaController.class);
    // play_btn both fills a field and takes clicks: it is looked up once, cast for the field and
    // given the listener.
    view = Utils.findRequiredView(source, R.id.play_btn, "field 'mPlayBtn' and method 'onClick'");
    // castView throws if play_btn is not an ImageView in the layout.
    target.mPlayBtn = Utils.castView(view, R.id.play_btn, "field 'mPlayBtn'", ImageView.class);
    playButtonView = view;
    // Every button forwards to the same onClick, which has to tell them apart by view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_button, "method 'onClick'");
    deleteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.share_button, "method 'onClick'");
    shareButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.feature_button, "method 'onClick'");
    featureButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.back_button, "method 'onClick'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    PlayerActivity target = this.target;
    // A cleared binding has a null target, so a second unbind throws rather than clearing fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.mTitle = null;
    target.mVideoView = null;
    target.mActionBarLayout = null;
    target.mMediaController = null;
    target.mPlayBtn = null;
  }
}
