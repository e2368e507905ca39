package com.dravelor.livestreaming.videoeditor.callback;

import com.dravelor.livestreaming.videoeditor.overlay.MenuAction;
import com.dravelor.livestreaming.videoeditor.floating.BaseFloatingView;

/**
 * onAttach takes a MenuAction and onSession a floating view. onRelease takes no arguments.
 */
public interface SessionCallback {
    void onAttach(MenuAction action);

    void onSession(BaseFloatingView view);

    void onRelease();
}
