/*
 * Callback for two kinds of change: the list itself, and the number of selected entries, which is
 * passed as a count.
 */
package com.dravelor.livestreaming.videoeditor.picture.listener;

public interface ListChangeListener {
    void onListChanged();

    void onSelectChanged(int count);
}
