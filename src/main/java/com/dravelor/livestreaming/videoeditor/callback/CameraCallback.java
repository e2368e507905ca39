package com.dravelor.livestreaming.videoeditor.callback;

import com.dravelor.livestreaming.videoeditor.overlay.MenuAction;

/**
 * onAttach receives a MenuAction; onDetach takes no arguments.
 */
public interface CameraCallback {
    void onAttach(MenuAction action);

    void onDetach();
}
