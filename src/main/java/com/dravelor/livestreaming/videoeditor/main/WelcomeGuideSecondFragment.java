/*
 * Last page of the welcome guide: it inflates its layout without attaching it, and its start
 * button closes the hosting activity.
 */
package com.dravelor.livestreaming.videoeditor.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dravelor.livestreaming.videoeditor.R;

/**
 * Last welcome page. Its button leaves the guide by finishing the activity.
 */
public class WelcomeGuideSecondFragment extends Fragment {

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // Passes false because the fragment manager attaches the returned view itself.
        return layoutInflater.inflate(R.layout.fragment_guide_second, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        view.findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is null once the fragment is detached, so a late click does nothing.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }
}
