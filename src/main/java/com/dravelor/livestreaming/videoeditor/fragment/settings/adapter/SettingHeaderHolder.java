/*
 * Holds a settings list header row and writes a group title into its header_name text view each
 * time init is called with that title.
 */
package com.dravelor.livestreaming.videoeditor.fragment.settings.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;

public class SettingHeaderHolder extends RecyclerView.ViewHolder {
    RecTextView mHeaderName;

    public SettingHeaderHolder(View itemView) {
        super(itemView);
        mHeaderName = itemView.findViewById(R.id.header_name);
    }

    public void init(String name) {
        mHeaderName.setText(name);
    }

}
