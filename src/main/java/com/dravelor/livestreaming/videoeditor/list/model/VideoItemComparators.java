/*
 * Shared sort options for video lists: six comparators over date, name and size in both
 * directions, and a label resource for each. sortLabelIds and comparators line up entry for entry,
 * so a single index such as sortIndex picks a matching label and comparator. Reordering one array
 * requires reordering the other in the same way.
 */
package com.dravelor.livestreaming.videoeditor.list.model;

import java.util.Comparator;

import com.dravelor.livestreaming.videoeditor.R;

public class VideoItemComparators {
    public static int[] sortLabelIds = {R.string.sort_date_desc, R.string.sort_date_asc, R.string.sort_name_desc, R.string.sort_name_asc, R.string.sort_size_desc, R.string.sort_size_asc};
    /**
     * Starts at 0, which is newest-first by date in both arrays.
     */
    public static int sortIndex = 0;
    public static Comparator<VideoItem> byDate = new Comparator<VideoItem>() {
        @Override
        public int compare(VideoItem o1, VideoItem o2) {
            return Long.compare(o1.getDate(), o2.getDate());
        }
    };
    public static Comparator<VideoItem> byDateDesc = new Comparator<VideoItem>() {
        @Override
        public int compare(VideoItem o1, VideoItem o2) {
            return Long.compare(o2.getDate(), o1.getDate());
        }
    };
    public static Comparator<VideoItem> byName = new Comparator<VideoItem>() {
        @Override
        public int compare(VideoItem o1, VideoItem o2) {
            // Name order ignores case, so "clip.mp4" and "Clip.mp4" compare equal.
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };
    public static Comparator<VideoItem> byNameDesc = new Comparator<VideoItem>() {
        @Override
        public int compare(VideoItem o1, VideoItem o2) {
            // Negates the ascending result instead of swapping the arguments; either gives
            // descending order.
            return -o1.getName().compareToIgnoreCase(o2.getName());
        }
    };
    public static Comparator<VideoItem> bySize = new Comparator<VideoItem>() {
        @Override
        public int compare(VideoItem o1, VideoItem o2) {
            return (int) (o1.getSize() - o2.getSize());
        }
    };
    public static Comparator<VideoItem> bySizeDesc = new Comparator<VideoItem>() {
        @Override
        public int compare(VideoItem o1, VideoItem o2) {
            return (int) (o2.getSize() - o1.getSize());
        }
    };
    public static Comparator[] comparators = new Comparator[]{byDateDesc, byDate, byNameDesc, byName, bySizeDesc, bySize};
}
