package com.dravelor.livestreaming.videoeditor.main;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dravelor.livestreaming.videoeditor.R;

public class SettingsFragment_ViewBinding implements Unbinder {

    @UiThread
    public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
        // Throws if the layout lacks recycler_view or the view is not a RecyclerView.
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        // Keeps no views of its own: the bound fields go with the fragment's view.
    }
}
