/*
 * ListView adapter that shows one row per MediaFolder with its name, item count and cover
 * thumbnail. The caller builds it with a context and a count format resource, then pushes folders
 * through setAlbums, which replaces the adapter's own list and triggers a redraw. getView reuses
 * recycled rows by storing an AlbumViewHolder in the view tag, and the holder's bind fills the row
 * and loads the cover image through GlideHelper.
 */
package com.dravelor.livestreaming.videoeditor.picker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.glide.GlideHelper;
import com.dravelor.livestreaming.videoeditor.picker.model.MediaFolder;

import java.util.ArrayList;

public class AlbumAdapter extends BaseAdapter {

    private final Context context;
    /**
     * String resource that takes one format argument, the folder's item count.
     */
    private final int countFormatResId;
    private final ArrayList<MediaFolder> albums;

    public AlbumAdapter(Context context, int countFormatResId) {
        this.context = context;
        this.countFormatResId = countFormatResId;
        albums = new ArrayList<>();
    }

    /**
     * Copies the given folders into the adapter's own list, so later edits to the caller's list do
     * not show until this is called again; originAlbums must be non-null because addAll throws on
     * null.
     */
    public void setAlbums(ArrayList<MediaFolder> originAlbums) {
        albums.clear();
        albums.addAll(originAlbums);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the folder's hashCode, so ids only stay stable if MediaFolder's hashCode
        // does.
        return albums.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder viewHolder;
        // A new row is inflated only when no recycled view is offered; otherwise the holder saved
        // in the tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.media_album_group_item, parent, false);
            viewHolder = new AlbumViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AlbumViewHolder) convertView.getTag();
        }
        viewHolder.bind(albums.get(position));
        return convertView;
    }

    private class AlbumViewHolder {
        ImageView thumbView;
        TextView nameView;
        TextView countView;

        private AlbumViewHolder(View convertView) {
            thumbView = convertView.findViewById(R.id.album_thumb);
            nameView = convertView.findViewById(R.id.album_name);
            countView = convertView.findViewById(R.id.count);
        }

        private void bind(MediaFolder album) {
            nameView.setText(album.getName());
            // A folder with null items counts as 0, and a folder holding 12 items passes 12 to the
            // format resource.
            final int count = album.getItems() != null ? album.getItems().size() : 0;
            countView.setText(context.getString(countFormatResId, count));
            // default_thumb is shown while the cover loads and also when loading fails.
            GlideHelper
                    .with(context)
                    .asBitmap()
                    .load(album.getCoverPath())
                    .placeholder(R.drawable.default_thumb)
                    .error(R.drawable.default_thumb)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(thumbView);
        }
    }
}
