/*
 * Callback that receives the tapped row's MediaItem before that row redraws its badge.
 */
package com.dravelor.livestreaming.videoeditor.picker.listener;

import com.dravelor.livestreaming.videoeditor.picker.model.MediaItem;

public interface OnMediaItemClickListener {
    void onMediaItemClicked(MediaItem item);
}
