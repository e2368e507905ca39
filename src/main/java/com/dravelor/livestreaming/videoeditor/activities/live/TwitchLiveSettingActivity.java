/*
 * Settings screen for the live stream. It shows the current resolution and the channel display
 * name, and lets the user pick a resolution from a radio list, share the channel URL as text, or
 * log out. A chosen resolution is written to SettingsStore under "twitch_resolution", the key
 * TwitchCreateLiveActivity reads when starting a stream. Logging out clears the session and
 * returns RESULT_LOGOUT so the calling screen closes too.
 */
package com.dravelor.livestreaming.videoeditor.activities.live;

import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.BaseActivity;
import com.dravelor.livestreaming.videoeditor.twitch.api.TwitchSession;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.settings.dialog.OptionDialog;
import com.dravelor.livestreaming.videoeditor.settings.dialog.OptionItem;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.ui.dialog.MediaPickerDialog;

import java.util.ArrayList;
import java.util.Locale;

public class TwitchLiveSettingActivity extends BaseActivity {

    /**
     * Returned on logout; TwitchCreateLiveActivity finishes itself when it gets this under its
     * settings request code.
     */
    public static int RESULT_LOGOUT = 53;

    @BindView(R.id.twitch_setting_resolution_summary)
    RecTextView mResolutionSummary;

    @BindView(R.id.twitch_setting_user)
    RecTextView mUserSummary;

    /**
     * One dialog instance is reused for every list, and showListDialog repopulates it each time.
     */
    private OptionDialog mListRadioDialog;

    @Override
    public void onCreateInit() {
        mListRadioDialog = new OptionDialog(this);
        mResolutionSummary.setText(TwitchSession.getResolutionLabel());
        mUserSummary.setText(TwitchSession.getInstance().getChannelInfo().displayName);
    }

    @Override
    public int getLayout() {
        return R.layout.activity_twitch_setting;
    }
    
    @OnClick
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.twitch_setting_resolution:
                // Labels are built from the numeric options, so 720 becomes "720p". The list keeps
                // the numbers so that a selected position maps back to the value to store.
                final ArrayList<Integer> resolutions = TwitchSession.getResolutionOptions();
                String[] names = new String[resolutions.size()];
                for (int i = 0; i < resolutions.size(); i++) {
                    names[i] = resolutions.get(i) + "p";
                }
                // indexOfResolution gives the row to mark as selected.
                showListDialog(R.string.twitch_setting_resolution, names, TwitchSession.indexOfResolution(resolutions),
                        new OptionDialog.OptionSelectListener() {
                            @Override
                            public void onOptionSelected(OptionDialog dialog, int position) {
                                // The value is stored at once. The summary is formatted with
                                // Locale.ENGLISH so the digits stay ASCII whatever the device
                                // locale.
                                SettingsStore.INSTANCE.putInt("twitch_resolution", resolutions.get(position));
                                mResolutionSummary.setText(String.format(Locale.ENGLISH, "%dp", resolutions.get(position)));
                            }
                        });
                break;

            case R.id.share_info:
                MediaPickerDialog.show(this, MediaPickerDialog.SourceType.TEXT,
                        getString(R.string.twitch_setting_share_des, getText(R.string.app_name),
                                TwitchSession.getInstance().getUrl()));
                break;
            case R.id.twitch_logout:
                // The session is cleared before the result is set, so the caller finds it empty.
                TwitchSession.clearSession();
                setResult(RESULT_LOGOUT);
                finish();
                break;

        }
    }

    /**
     * Builds one OptionItem per label and marks only the one whose index equals selectedIndex, so
     * an index outside the list marks none. It then sets the title, items and listener before
     * showing the dialog.
     */
    private void showListDialog(int title, String[] options, int selectedIndex, OptionDialog.OptionSelectListener listener) {
        ArrayList<OptionItem> items = new ArrayList<>(options.length);
        for (int i = 0; i < options.length; i++) {
            OptionItem item = new OptionItem(options[i]);
            item.setState(selectedIndex == i ? OptionItem.OptionState.STATE_SELECTED : OptionItem.OptionState.STATE_UNSELECTED);
            items.add(item);
        }

        mListRadioDialog.setTitle(title);
        mListRadioDialog.populate(items, false);
        mListRadioDialog.setListener(listener);
        mListRadioDialog.show();
    }
}
