/*
 * Connects TwitchCreateLiveActivity to its layout. The constructor looks up each required view in
 * the source view, fills the activity's bound fields, and routes clicks on the start, settings,
 * back and category views to the activity's single onClick. unbind reverses this by nulling the
 * fields and detaching the listeners, and it returns early on any call after the first. The view
 * references kept here exist so unbind can reach the listeners again.
 */
package com.dravelor.livestreaming.videoeditor.activities.live;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;

public class TwitchCreateLiveActivity_ViewBinding implements Unbinder {
    private TwitchCreateLiveActivity target;
    private View startBtnView;
    private View settingBtnView;
    private View closeBtnView;
    private View categoryBtnView;

    @UiThread
    public TwitchCreateLiveActivity_ViewBinding(TwitchCreateLiveActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has the wrong type, and
        // the quoted string names the field in that error.
        target.mAvatarView = Utils.findRequiredViewAsType(source, R.id.mAvatarIv, "field 'mAvatarView'", ImageView.class);
        target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.mLoadingItv, "field 'mLoadingView'", ImageView.class);
        target.mStreamNameEdt = Utils.findRequiredViewAsType(source, R.id.mStreamNameEdt, "field 'mStreamNameEdt'", EditText.class);
        target.mStreamCategory = Utils.findRequiredViewAsType(source, R.id.live_category_tv, "field 'mStreamCategory'", RecTextView.class);
        target.mStatus = Utils.findRequiredViewAsType(source, R.id.mStatusTv, "field 'mStatus'", RecTextView.class);
        // The start and settings views are both fields and click targets, so one lookup serves
        // both.
        startBtnView = Utils.findRequiredView(source, R.id.mStartBtn, "field 'mStartBtn' and method 'onClick'");
        target.mStartBtn = startBtnView;
        // DebouncingOnClickListener ignores repeated clicks that arrive in quick succession before
        // forwarding to onClick.
        startBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        settingBtnView = Utils.findRequiredView(source, R.id.camera_btn, "field 'mSettingBtn' and method 'onClick'");
        target.mSettingBtn = settingBtnView;
        settingBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        // The back and category views have no field on the activity, only a click handler.
        closeBtnView = Utils.findRequiredView(source, R.id.live_back_btn, "method 'onClick'");
        closeBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        categoryBtnView = Utils.findRequiredView(source, R.id.live_category, "method 'onClick'");
        categoryBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
    }

    @Override
    public void unbind() {
        TwitchCreateLiveActivity target = this.target;
        // target is nulled right after this check, so a second unbind returns here.
        if (target == null) {
            return;
        }
        this.target = null;

        target.mAvatarView = null;
        target.mLoadingView = null;
        target.mStreamNameEdt = null;
        target.mStreamCategory = null;
        target.mStatus = null;
        target.mStartBtn = null;
        target.mSettingBtn = null;

        // Removing the listeners drops the views' references to the activity.
        startBtnView.setOnClickListener(null);
        startBtnView = null;
        settingBtnView.setOnClickListener(null);
        settingBtnView = null;
        closeBtnView.setOnClickListener(null);
        closeBtnView = null;
        categoryBtnView.setOnClickListener(null);
        categoryBtnView = null;
    }
}
