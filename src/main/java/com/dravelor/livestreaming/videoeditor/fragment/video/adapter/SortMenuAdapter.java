/*
 * Supplies the rows of the sort popup that VideoAdapter opens from the list header, one row per
 * entry in VideoItemComparators.sortLabelIds, so a row's position is the sort index it picks. Rows
 * reuse the header layout with its sort_label_layout hidden, and each inflated view keeps its
 * holder in its tag for reuse.
 */
package com.dravelor.livestreaming.videoeditor.fragment.video.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.list.model.VideoItemComparators;

public class SortMenuAdapter extends BaseAdapter {

    private final Context mContext;

    public SortMenuAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return VideoItemComparators.sortLabelIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no data object; the popup's click handler works from the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SortItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.video_head_item, parent, false);
            holder = new SortItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled view already holds its holder, so no lookup or inflation is repeated.
            holder = (SortItemHolder) convertView.getTag();
        }

        holder.setText(VideoItemComparators.sortLabelIds[position]);
        return convertView;
    }


    private class SortItemHolder {

        TextView textView;

        public SortItemHolder(View view) {
            textView = view.findViewById(R.id.sort_label);
            View v = view.findViewById(R.id.sort_label_layout);
            // Hidden once per inflated view, so recycled rows stay hidden without any work in
            // getView.
            v.setVisibility(View.GONE);
        }

        public void setText(int resId) {
            textView.setText(resId);
        }
    }
}
