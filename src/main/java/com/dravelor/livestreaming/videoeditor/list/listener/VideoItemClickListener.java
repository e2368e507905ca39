/*
 * Callbacks a video list raises: a tap on the header holder, a tap on a video row with its
 * position and item, and a long press on a video row.
 */
package com.dravelor.livestreaming.videoeditor.list.listener;

import com.dravelor.livestreaming.videoeditor.fragment.video.adapter.HeadItemHolder;
import com.dravelor.livestreaming.videoeditor.fragment.video.adapter.VideoItemHolder;
import com.dravelor.livestreaming.videoeditor.list.model.VideoItem;

public interface VideoItemClickListener {
    void onHeadClicked(HeadItemHolder headItemHolder);

    void onVideoItemClicked(int position, VideoItemHolder videoItemHolder, VideoItem videoItem);

    void onVideoItemLongPressed(VideoItemHolder videoItemHolder, VideoItem videoItem);
}
