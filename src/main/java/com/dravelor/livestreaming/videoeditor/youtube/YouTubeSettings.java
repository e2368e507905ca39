/*
 * Supplies option lists, display labels and saved-choice lookups for the YouTube privacy and
 * resolution settings. Saved values are read from SettingsStore under youtube_privacy and
 * youtube_resolution, with "public" and 720 as defaults. indexOfPrivacy and indexOfResolution find
 * where the saved value sits in a given option list, and resetSettings removes the saved keys so
 * that the defaults apply again.
 */
package com.dravelor.livestreaming.videoeditor.youtube;

import android.content.Context;

import com.dravelor.livestreaming.videoeditor.BaseApplication;
import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;

import java.util.ArrayList;

public class YouTubeSettings {

    /**
     * Used whenever youtube_resolution is unsaved; public and mutable, so reassigning it changes
     * every later default lookup.
     */
    public static int defaultResolution = 720;
    /**
     * Used whenever youtube_privacy is unsaved; reassigning it changes later default lookups the
     * same way.
     */
    public static String defaultPrivacy = "public";

    public static ArrayList<String> getPrivacyOptions() {
        ArrayList<String> options = new ArrayList<>();
        options.add("public");
        options.add("private");
        options.add("unlisted");
        return options;
    }

    /**
     * Matches getPrivacyOptions by position; the public entry has no description and is null.
     */
    public static ArrayList<String> getPrivacyLabels() {
        ArrayList<String> options = new ArrayList<>();
        options.add(null);
        options.add(BaseApplication.getContext().getString(R.string.youtube_privacy_private_desc));
        options.add(BaseApplication.getContext().getString(R.string.youtube_privacy_unlisted_desc));
        return options;
    }

    /**
     * Any value other than "private" or "unlisted", including null, gets the public label.
     */
    public static String getPrivacyLabel(String privacy) {
        Context context = BaseApplication.getContext();
        if ("private".equals(privacy)) {
            return context.getString(R.string.social_dialog_settings_privacy_private);
        }
        if ("unlisted".equals(privacy)) {
            return context.getString(R.string.social_dialog_settings_privacy_unlisted);
        }
        return context.getString(R.string.social_dialog_settings_privacy_public);
    }

    public static String getSavedPrivacyLabel() {
        return getPrivacyLabel(SettingsStore.INSTANCE.getString("youtube_privacy", defaultPrivacy));
    }

    public static ArrayList<Integer> getResolutionOptions() {
        ArrayList<Integer> options = new ArrayList<>();
        options.add(720);
        options.add(480);
        options.add(360);
        options.add(240);
        return options;
    }

    public static String getResolutionLabel() {
        return SettingsStore.INSTANCE.getInt("youtube_resolution", defaultResolution) + "p";
    }

    /**
     * Matching ignores case; when the saved value is not in the list, the loop ends at
     * options.size(), e.g. 3 for the three privacy options.
     */
    public static int indexOfPrivacy(ArrayList<String> options) {
        String savedPrivacy = SettingsStore.INSTANCE.getString("youtube_privacy", defaultPrivacy);
        int index = 0;
        for (index = 0; index < options.size(); index++) {
            String option = options.get(index);
            if (savedPrivacy.equalsIgnoreCase(option)) {
                break;
            }
        }
        return index;
    }

    /**
     * Needs an exact match; e.g. a saved 480 gives 1, and a saved 1080, which is not listed, gives
     * 4.
     */
    public static int indexOfResolution(ArrayList<Integer> options) {
        int savedResolution = SettingsStore.INSTANCE.getInt("youtube_resolution", defaultResolution);
        int index = 0;
        for (index = 0; index < options.size(); index++) {
            int option = options.get(index);
            if (savedResolution == option) {
                break;
            }
        }
        return index;
    }

    /**
     * Also removes youtube_account_name; afterwards, lookups fall back to defaultPrivacy and
     * defaultResolution.
     */
    public static void resetSettings() {
        SettingsStore.INSTANCE.remove("youtube_account_name");
        SettingsStore.INSTANCE.remove("youtube_privacy");
        SettingsStore.INSTANCE.remove("youtube_resolution");
    }

}
