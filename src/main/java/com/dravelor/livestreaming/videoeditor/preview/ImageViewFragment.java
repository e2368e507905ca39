/*
 * Shows one image file as a zoomable page and reports taps to its host. The path travels in the
 * arguments bundle from create to onCreate, onCreateView finds the image view, and onViewCreated
 * then starts ImageLoadTask. That task and the tasks after it read filePath, the context and
 * mPhotoView, so these must be set in this lifecycle order.
 */
package com.dravelor.livestreaming.videoeditor.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

/*
* Fields are package-private: the loading tasks in this package access them directly.
* */
public class ImageViewFragment extends Fragment {

    public static final String FILE_PATH = "file_path";

    SubsamplingScaleImageView mPhotoView;
    String filePath;

    /**
     * Null unless the host context implements TapCallback, in which case TapListener ignores
     * clicks.
     */
    TapCallback mListener;

    public static ImageViewFragment create(@NonNull String filePath) {
        ImageViewFragment fragment = new ImageViewFragment();
        Bundle bundle = new Bundle();
        // The arguments bundle is kept by the framework when the fragment is recreated, so the
        // path is not lost.
        bundle.putString(FILE_PATH, filePath);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TapCallback) {
            mListener = (TapCallback) context;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path must come from create; a fragment built without arguments fails here.
        filePath = getArguments().getString(FILE_PATH);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preview_image, container, false);
        mPhotoView = rootView.findViewById(R.id.image_view);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only when the layout held the image view, since the tasks call methods on
        // mPhotoView.
        if (null != mPhotoView) {
            TaskExecutor.getInstance().execute(new ImageLoadTask(this));
        }
    }
}
