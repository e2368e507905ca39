/*
 * Names the three picture filters, each with a format string that PictureAdapter fills with that
 * filter's picture count.
 */
package com.dravelor.livestreaming.videoeditor.fragment.picture.adapter;

import com.dravelor.livestreaming.videoeditor.R;

public enum PictureFilter {

  ALL(R.string.format_all),
  EDITED(R.string.format_edited),
  ORIGINAL(R.string.format_origin);

  public int labelRes;

  PictureFilter(int resId) {
    labelRes = resId;
  }
}
