/*
 * Shows a grid of tool buttons. onViewCreated finds the six buttons, makes this fragment their
 * click listener and gives each one the same square size derived from the display width. initSize
 * has to run before updateButtonLayoutParams, because the latter reads sizeBtn and marginBtn.
 * Clicks on the edit-video and edit-picture buttons open MediaPickerActivity with request code
 * 123.
 */
package com.dravelor.livestreaming.videoeditor.main;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dravelor.livestreaming.videoeditor.BaseApplication;
import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.MediaPickerActivity;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

public class ToolFragment extends Fragment implements View.OnClickListener {

    private View editVideoBtn;
    private View mergeVideoBtn;
    private View videoToGifBtn;
    private View wifiTransferBtn;
    private View stitchPictureBtn, editPictureBtn;
    /**
     * Pixel values set by initSize and applied to every button.
     */
    private int sizeBtn, marginBtn;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tool, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        editVideoBtn = view.findViewById(R.id.editor_fragment_edit_video);
        editVideoBtn.setOnClickListener(this);

        mergeVideoBtn = view.findViewById(R.id.editor_fragment_merge_video);
        mergeVideoBtn.setOnClickListener(this);

        videoToGifBtn = view.findViewById(R.id.editor_fragment_video_to_gif);
        videoToGifBtn.setOnClickListener(this);

        wifiTransferBtn = view.findViewById(R.id.editor_fragment_share_via_wifi);
        wifiTransferBtn.setOnClickListener(this);

        editPictureBtn = view.findViewById(R.id.editor_fragment_edit_picture);
        editPictureBtn.setOnClickListener(this);

        stitchPictureBtn = view.findViewById(R.id.editor_fragment_stitch_pictures);
        stitchPictureBtn.setOnClickListener(this);

        initSize();
        updateButtonLayoutParams(editVideoBtn);
        updateButtonLayoutParams(mergeVideoBtn);
        updateButtonLayoutParams(videoToGifBtn);
        updateButtonLayoutParams(wifiTransferBtn);
        updateButtonLayoutParams(editPictureBtn);
        updateButtonLayoutParams(stitchPictureBtn);
    }

    private void initSize() {
        Resources resources = getResources();
        marginBtn = resources.getDimensionPixelSize(R.dimen.padding_normal);
        // Fits two squares and three margins across the width; a width of 1080 and a margin of 24
        // give (1080 - 72) / 2 = 504 px per side.
        sizeBtn = (DeviceUtils.getDisplayWidth(BaseApplication.getContext()) - 3 * marginBtn) / 2;
    }

    private void updateButtonLayoutParams(View button) {
        // The cast requires each button's parent to be a RelativeLayout; any other parent throws
        // ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // Width and height are set to the same value so each button is square.
        layoutParams.width = layoutParams.height = sizeBtn;
        layoutParams.setMargins(marginBtn, marginBtn, marginBtn, marginBtn);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.editor_fragment_edit_video:
                MediaPickerActivity.picker(getActivity(), 2, 1, null, null, 123);
                break;
            case R.id.editor_fragment_edit_picture:
                MediaPickerActivity.picker(getActivity(), 1, 1, null, null, 123);
                break;
        }
    }

}
