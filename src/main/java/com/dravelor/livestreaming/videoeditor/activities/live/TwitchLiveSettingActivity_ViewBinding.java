/*
 * Connects TwitchLiveSettingActivity to its layout. It looks up the two summary text views into
 * the activity's fields and routes clicks on the back, resolution, share and logout views to the
 * activity's onClick. unbind clears the fields and detaches all four listeners, returning early if
 * it already ran.
 */
package com.dravelor.livestreaming.videoeditor.activities.live;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;

public class TwitchLiveSettingActivity_ViewBinding implements Unbinder {
    private TwitchLiveSettingActivity target;
    private View backBtnView;
    private View resolutionBtnView;
    private View infoBtnView;
    private View logoutBtnView;

    @UiThread
    public TwitchLiveSettingActivity_ViewBinding(TwitchLiveSettingActivity target, View source) {
        this.target = target;

        // Required lookups throw when the id is missing or the view is not a RecTextView, naming
        // the quoted field in the message.
        target.mResolutionSummary = Utils.findRequiredViewAsType(source, R.id.twitch_setting_resolution_summary, "field 'mResolutionSummary'", RecTextView.class);
        target.mUserSummary = Utils.findRequiredViewAsType(source, R.id.twitch_setting_user, "field 'mUserSummary'", RecTextView.class);
        // None of the four clickable views is a field on the activity; they are held here only so
        // unbind can detach their listeners.
        backBtnView = Utils.findRequiredView(source, R.id.back_btn, "method 'onClick'");
        // Each listener forwards to the same onClick, which switches on the view id.
        backBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        resolutionBtnView = Utils.findRequiredView(source, R.id.twitch_setting_resolution, "method 'onClick'");
        resolutionBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        infoBtnView = Utils.findRequiredView(source, R.id.share_info, "method 'onClick'");
        infoBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
        logoutBtnView = Utils.findRequiredView(source, R.id.twitch_logout, "method 'onClick'");
        logoutBtnView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClick(view);
            }
        });
    }

    @Override
    public void unbind() {
        // The local copy lets target be nulled first, so a repeated call stops at the guard.
        TwitchLiveSettingActivity target = this.target;
        if (target == null) {
            return;
        }
        this.target = null;

        target.mResolutionSummary = null;
        target.mUserSummary = null;

        // Detaching the listeners drops the views' references to the activity.
        backBtnView.setOnClickListener(null);
        backBtnView = null;
        resolutionBtnView.setOnClickListener(null);
        resolutionBtnView = null;
        infoBtnView.setOnClickListener(null);
        infoBtnView = null;
        logoutBtnView.setOnClickListener(null);
        logoutBtnView = null;
    }
}
