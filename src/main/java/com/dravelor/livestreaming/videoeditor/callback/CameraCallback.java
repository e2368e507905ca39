package com.dravelor.livestreaming.videoeditor.callback;

import com.dravelor.livestreaming.videoeditor.overlay.MenuAction;

/**
 * Hears the action picked in the floating menu, and the menu closing.
 */
public interface CameraCallback {
    void onMenuAction(MenuAction action);

    void onMenuCollapsed();
}
