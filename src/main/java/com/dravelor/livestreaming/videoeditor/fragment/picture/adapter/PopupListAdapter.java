/*
 * Supplies the text rows of the filter popup, one string per row, and draws each row with the same
 * layout as the list header.
 */
package com.dravelor.livestreaming.videoeditor.fragment.picture.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravelor.livestreaming.videoeditor.R;

import java.util.ArrayList;

public class PopupListAdapter extends BaseAdapter {

    private final ArrayList<String> items;
    private final Context context;

    public PopupListAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for every position, so click handlers must work from the position, as the popup
     * in PictureAdapter does.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder viewHolder;
        View view;
        // A recycled view is reused together with the holder stored in its tag. A new row is
        // inflated and tagged only when no view is passed in.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_list_header, parent, false);
            viewHolder = new ItemViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder) convertView.getTag();
            view = convertView;
        }
        viewHolder.setText(items.get(position));
        return view;
    }

    private class ItemViewHolder {

        TextView titleView;

        public ItemViewHolder(View itemView) {
            titleView = itemView.findViewById(R.id.sort_text);
            // The header layout's divider is hidden in every popup row.
            itemView.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        public void setText(String text) {
            titleView.setText(text);
        }
    }
}
