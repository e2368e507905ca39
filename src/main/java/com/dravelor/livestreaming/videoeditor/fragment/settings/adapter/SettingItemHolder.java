/*
 * Binds one SettingItem to a settings row: the icon, up to three text lines, and either a toggle
 * switch or a plain row click. Text views are shown only when their text is non-empty and are
 * hidden with GONE otherwise, so the row collapses around them. Switch items send both the switch
 * and a tap on the whole row to the item's toggle listener. Other items hand the row click to the
 * item's click listener.
 */
package com.dravelor.livestreaming.videoeditor.fragment.settings.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.settings.item.SettingItem;
import com.dravelor.livestreaming.videoeditor.settings.item.ItemType;
import com.dravelor.livestreaming.videoeditor.ui.RecSwitchButton;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;

class SettingItemHolder extends RecyclerView.ViewHolder{
    ImageView   iconView;
    RecSwitchButton switchButton;
    RecTextView     titleView, subtitleView, detailView;
    private View rootView;

    public SettingItemHolder(View itemView) {
        super(itemView);
        rootView    = itemView;
        iconView    = itemView.findViewById(R.id.si_left_icon);
        switchButton= itemView.findViewById(R.id.si_right_indicator);
        titleView   = itemView.findViewById(R.id.si_right_title);
        subtitleView= itemView.findViewById(R.id.si_right_subtitle);
        detailView  = itemView.findViewById(R.id.si_right_details);

    }

    /**
     * Every branch sets visibility and listeners both ways because RecyclerView reuses holders
     * across rows of different kinds. Without the else branches, a switch or a stale click
     * listener from an earlier row would remain.
     */
    protected void bind(SettingItem settingItem) {

        iconView.setImageResource(settingItem.getIconRes());
        if (!TextUtils.isEmpty(settingItem.getTitle())) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(settingItem.getTitle());
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(settingItem.getSubtitle())) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(settingItem.getSubtitle());
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(settingItem.getHint())) {
            detailView.setVisibility(View.VISIBLE);
            detailView.setText(settingItem.getHint());
        } else {
            detailView.setVisibility(View.GONE);
        }

        if (settingItem.getType() == ItemType.SWITCH_ON_OF) {
            switchButton.setVisibility(View.VISIBLE);
            switchButton.setChecked(settingItem.isOn());
            switchButton.setActionId(settingItem.getViewId());
            switchButton.setOnCheckedChangeListener(settingItem.getToggleListener());
            // tapping the whole row toggles the switch
            rootView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    switchButton.applyChecked(!switchButton.getCheckStatus(), true);
                }
            });
        } else {
            switchButton.setVisibility(View.GONE);
            // Giving the row the item's view id lets the click listener see which setting was
            // tapped through v.getId().
            rootView.setId(settingItem.getViewId());
            rootView.setOnClickListener(settingItem.getClickListener());
        }


    }
}
