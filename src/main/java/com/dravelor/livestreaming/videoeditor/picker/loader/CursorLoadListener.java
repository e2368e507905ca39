/*
 * Contract for turning a loaded cursor into folders and reporting them through the given listener.
 */
package com.dravelor.livestreaming.videoeditor.picker.loader;

import android.database.Cursor;

public interface CursorLoadListener {
    void onLoadFinished(Cursor cursor, MediaLoaders.OnMediaLoadedListener onMediaLoadedListener);
}
