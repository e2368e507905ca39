/*
 * Callbacks for entering or leaving select mode, selection count changes and list data changes.
 */
package com.dravelor.livestreaming.videoeditor.list.listener;

public interface VideoSelectionListener {
    void onSelectModeChanged(boolean isSelectMode);

    void onSelectCountChanged(int count);

    void onDataListChanged();
}
