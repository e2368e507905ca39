/*
 * Feeds a pager one ImageViewFragment per file path, building each page from the path list given
 * to the constructor.
 */
package com.dravelor.livestreaming.videoeditor.preview;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<String> mPathList;


    public ImagePagerAdapter(FragmentManager fm, ArrayList<String> pathList) {
        super(fm);
        // The caller's list is kept by reference, so paths added or removed there change getCount
        // once the pager is notified.
        this.mPathList = pathList;
    }


    @Override
    public int getCount() {
        return mPathList.size();
    }

    @Override
    public Fragment getItem(int position) {
        String path = mPathList.get(position);
        return ImageViewFragment.create(path);
    }


    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as gone makes notifyDataSetChanged rebuild all fragments, so a
        // removed path leaves no stale page.
        return POSITION_NONE;
    }
}
