package com.dravelor.livestreaming.videoeditor.callback;

import com.dravelor.livestreaming.videoeditor.overlay.MenuAction;
import com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView;

/**
 * Hears the menu actions, each floating view that is removed, and the removal of the last one.
 */
public interface SessionCallback {
    void onMenuAction(MenuAction action);

    void onFloatingViewRemoved(BaseFloatingView view);

    void onAllFloatingViewsRemoved();
}
