/*
 * Binds YoutubeCreateLiveActivity's views and click handlers in the Butter Knife style. The
 * constructor looks up each required view by id, stores six of them in the activity's fields and
 * routes clicks on four views to onClick through DebouncingOnClickListener. unbind reverses this
 * once, clearing the fields and listeners, and throws if it is called a second time.
 */
package com.dravelor.livestreaming.videoeditor.activities.live;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;

public class YoutubeCreateLiveActivity_ViewBinding implements Unbinder {
    private YoutubeCreateLiveActivity target;

    @UiThread
    public YoutubeCreateLiveActivity_ViewBinding(YoutubeCreateLiveActivity target, View source) {
        this.target = target;

        // The quoted text names the field in the error thrown when the view is missing or has the
        // wrong type.
        target.mAvatarView = Utils.findRequiredViewAsType(source, R.id.img_channel_avatar, "field 'mAvatarView'", ImageView.class);
        target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.iv_loading, "field 'mLoadingView'", ImageView.class);
        target.mStreamNameEdt = Utils.findRequiredViewAsType(source, R.id.live_channel_title, "field 'mStreamNameEdt'", EditText.class);
        target.mStreamDescEdt = Utils.findRequiredViewAsType(source, R.id.live_channel_desc, "field 'mStreamDescEdt'", EditText.class);
        target.mStreamTarget = Utils.findRequiredViewAsType(source, R.id.tv_target, "field 'mStreamTarget'", RecTextView.class);
        target.mStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'mStatus'", RecTextView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.live_create_close, "field 'mStartBtn' and method 'onClick'");
        target.mStartBtn = view;
        // Each clickable view is also kept in a private field so unbind can remove its listener.
        startButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.live_setting, "field 'mSettingBtn' and method 'onClick'");
        target.mSettingBtn = view;
        settingButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        // Back and the privacy row have no activity field; their views are kept only for the
        // listeners.
        view = Utils.findRequiredView(source, R.id.live_back, "method 'onClick'");
        backButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.option_container, "method 'onClick'");
        targetButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        YoutubeCreateLiveActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared first so a second unbind call hits the exception above.
        this.target = null;

        target.mAvatarView = null;
        target.mLoadingView = null;
        target.mStreamNameEdt = null;
        target.mStreamDescEdt = null;
        target.mStreamTarget = null;
        target.mStatus = null;
        target.mStartBtn = null;
        target.mSettingBtn = null;

        // Removing the listeners stops later clicks from reaching an activity whose fields are
        // already null.
        startButton.setOnClickListener(null);
        startButton = null;
        settingButton.setOnClickListener(null);
        settingButton = null;
        backButton.setOnClickListener(null);
        backButton = null;
        targetButton.setOnClickListener(null);
        targetButton = null;
    }

    private View startButton;
    private View settingButton;
    private View backButton;
    private View targetButton;
}
