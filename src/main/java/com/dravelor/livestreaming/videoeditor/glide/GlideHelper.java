/*
 * Static entry points that return Glide's request manager for a context or an activity, cast to
 * AppRequestManager; the cast throws ClassCastException unless Glide.with returns that subclass.
 */
package com.dravelor.livestreaming.videoeditor.glide;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

public final class GlideHelper {

    @NonNull
    public static AppRequestManager with(@NonNull Context context) {
        return (AppRequestManager) com.bumptech.glide.Glide.with(context);
    }

    @NonNull
    public static AppRequestManager with(@NonNull FragmentActivity activity) {
        return (AppRequestManager) com.bumptech.glide.Glide.with(activity);
    }
}
