/*
 * Callback through which picture list holders report clicks, with separate calls for the head
 * item, a picture item and a picture's check control.
 */
package com.dravelor.livestreaming.videoeditor.picture.listener;

import com.dravelor.livestreaming.videoeditor.fragment.picture.adapter.HeadItemHolder;
import com.dravelor.livestreaming.videoeditor.fragment.picture.adapter.PictureItemHolder;

public interface PictureClickListener {

    void onHeadItemClicked(HeadItemHolder itemHolder);
    void onPictureItemClicked(PictureItemHolder itemHolder);
    void onPictureCheckClicked(PictureItemHolder itemHolder);
}
