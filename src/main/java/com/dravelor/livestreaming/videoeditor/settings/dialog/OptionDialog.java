/*
 * Shows a scrollable list of options in a dialog and reports which one the user taps. populate
 * rebuilds one row per OptionItem, with a checkbox or a radio indicator whose selected state
 * follows the item's state. Each row's view id is its list index. A tap on a row goes to the
 * OptionSelectListener given through setListener as that index, and then the dialog closes.
 */
package com.dravelor.livestreaming.videoeditor.settings.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.ui.dialog.RecDialog;

import java.util.ArrayList;

public class OptionDialog extends RecDialog implements View.OnClickListener {


    /**
     * Receives taps. While it is null, tapping a row does nothing and the dialog stays open.
     */
    private OptionSelectListener listener;
    private ScrollView scrollView;
    private LinearLayout contentLayout;

    public OptionDialog(@NonNull Context context) {
        super(context);
        // The vertical layout sits inside a ScrollView so that a list taller than the screen can
        // scroll. populate only ever changes contentLayout.
        scrollView = new ScrollView(context);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        setPanelView(scrollView);
        setWidth(context.getResources().getDimensionPixelOffset(R.dimen.popup_item_width));
        setCloseButtonVisibility(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Maps an item state onto the indicator view. Selected and unselected only set the selected
     * flag. Disabled also clears that flag and turns the indicator off.
     */
    private void applyState(OptionItem.OptionState state, View view) {
        switch (state) {
            case STATE_SELECTED:
                view.setSelected(true);
                break;
            case STATE_UNSELECTED:
                view.setSelected(false);
                break;
            case STATE_DISABLED:
                view.setSelected(false);
                view.setEnabled(false);
                break;
        }
    }

    public void setListener(OptionSelectListener listener) {
        this.listener = listener;
    }

    public void populate(ArrayList<OptionItem> optionItems, boolean isMultiChoice) {

        // Old rows are removed first, so a second call to populate replaces the list rather than
        // adding to it. A null list leaves the dialog empty.
        contentLayout.removeAllViews();

        if (optionItems != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < optionItems.size(); i++) {
                OptionItem item = optionItems.get(i);
                View itemView = inflater.inflate(R.layout.option_dialog_item, mContentPanel, false);
                // The row id is the list index, and onClick passes it on as which. With three
                // items, tapping the last one reports 2.
                itemView.setId(i);
                itemView.setOnClickListener(this);

                TextView titleTextView = itemView.findViewById(R.id.title);
                titleTextView.setText(item.title);

                if (isMultiChoice) {
                    itemView.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.radiobox).setVisibility(View.GONE);
                    // Each item's state must be set before populate runs, because a switch on a
                    // null enum throws NullPointerException.
                    applyState(item.state, itemView.findViewById(R.id.checkbox));
                } else {
                    itemView.findViewById(R.id.checkbox).setVisibility(View.GONE);
                    itemView.findViewById(R.id.radiobox).setVisibility(View.VISIBLE);
                    applyState(item.state, itemView.findViewById(R.id.radiobox));
                }

                // The summary line is shown only when its text is non-empty. Null or empty text
                // hides it.
                if (!TextUtils.isEmpty(item.summary)) {
                    TextView summaryTextView = itemView.findViewById(R.id.summary);
                    summaryTextView.setText(item.summary);
                    summaryTextView.setVisibility(View.VISIBLE);
                } else {
                    itemView.findViewById(R.id.summary).setVisibility(View.GONE);
                }

                contentLayout.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onOptionSelected(this, v.getId());
            dismiss();
        }
    }

    public interface OptionSelectListener {

        void onOptionSelected(OptionDialog dialog, int which);
    }
}
