/*
 * Shows and edits the YouTube live settings: the stream resolution and the signed-in account, and
 * it also offers logout. Each clickable row goes through onClick. The resolution row fills the
 * shared OptionDialog with "<height>p" labels. Picking one stores the height under
 * "youtube_resolution" in SettingsStore and updates the summary text. showListDialog relies on the
 * dialog that onCreateInit builds, so onCreateInit must run before any row is clicked.
 */
package com.dravelor.livestreaming.videoeditor.activities.live;

import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.BaseActivity;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.youtube.YouTubeLiveManager;
import com.dravelor.livestreaming.videoeditor.youtube.YouTubeSettings;
import com.dravelor.livestreaming.videoeditor.ui.RecTextView;
import com.dravelor.livestreaming.videoeditor.ui.dialog.MediaPickerDialog;
import com.dravelor.livestreaming.videoeditor.settings.dialog.OptionDialog;
import com.dravelor.livestreaming.videoeditor.settings.dialog.OptionItem;

import java.util.ArrayList;
import java.util.Locale;

public class YoutubeLiveSettingActivity extends BaseActivity {
    /**
     * The caller gets this result code on logout, which lets it tell a logout apart from a plain
     * close.
     */
    public static int RESULT_LOGOUT = 52;
    @BindView(R.id.txt_resolution_setting)
    RecTextView mResolutionSummary;
    @BindView(R.id.txt_account_name)
    RecTextView mUserSummary;
    private OptionDialog mListRadioDialog;

    /**
     * Only the item at index select is marked selected, so a select outside 0 to items.length-1
     * leaves none selected. The same dialog instance is filled again on each call, and the new
     * listener replaces the previous one.
     */
    private void showListDialog(int titleRes, String[] items, int select, OptionDialog.OptionSelectListener itemListener) {
        ArrayList<OptionItem> optionItems = new ArrayList<>(items.length);
        for (int i = 0; i < items.length; i++) {
            OptionItem item = new OptionItem(items[i]);
            item.setState(select == i ? OptionItem.OptionState.STATE_SELECTED : OptionItem.OptionState.STATE_UNSELECTED);
            optionItems.add(item);
        }
        this.mListRadioDialog.setTitle(titleRes);
        this.mListRadioDialog.populate(optionItems, false);
        this.mListRadioDialog.setListener(itemListener);
        this.mListRadioDialog.show();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_youtube_live_setting;
    }

    @OnClick
    public void onClick(View v) {
        int i = 0;
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                return;
            case R.id.rel_resolution:
                final ArrayList<Integer> resolutions = YouTubeSettings.getResolutionOptions();
                String[] labels = new String[resolutions.size()];
                // Labels match resolutions one to one. For example, options 720 and 1080 give
                // "720p" and "1080p".
                while (i < resolutions.size()) {
                    labels[i] = resolutions.get(i) + "p";
                    i++;
                }
                // indexOfResolution gives the row that starts out selected.
                showListDialog(R.string.resolution, labels, YouTubeSettings.indexOfResolution(resolutions), new OptionDialog.OptionSelectListener() {
                    @Override
                    public void onOptionSelected(OptionDialog dialog, int position) {
                        // position indexes resolutions directly, because the labels were built in
                        // the same order.
                        SettingsStore.INSTANCE.putInt("youtube_resolution", resolutions.get(position));
                        YoutubeLiveSettingActivity.this.mResolutionSummary.setText(String.format(Locale.ENGLISH, "%dp", resolutions.get(position)));
                    }
                });
                return;
            case R.id.rel_account:
                // The text is formatted from the app name and the account name currently selected
                // on the YouTube credential.
                MediaPickerDialog.show(this, MediaPickerDialog.SourceType.TEXT, getString(R.string.youtube_account_psoc, getText(R.string.app_name), YouTubeLiveManager.getInstance().getCredential().getSelectedAccountName()));
                return;
            case R.id.rel_logout:
                // Settings are cleared before the RESULT_LOGOUT code is set and the screen closes.
                YouTubeSettings.resetSettings();
                setResult(RESULT_LOGOUT);
                finish();
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreateInit() {
        this.mListRadioDialog = new OptionDialog(this);
        // Both summaries come from stored settings. The account summary gets null when no account
        // name was saved.
        this.mResolutionSummary.setText(YouTubeSettings.getResolutionLabel());
        this.mUserSummary.setText(SettingsStore.INSTANCE.getString("youtube_account_name", null));
    }
}
