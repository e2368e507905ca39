/*
 * Empty AndroidX Fragment subclass that declares no members of its own.
 */
package com.dravelor.livestreaming.videoeditor.picker;

import androidx.fragment.app.Fragment;

public class ImagePickerFragment extends Fragment {
}
