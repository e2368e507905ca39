/*
 * Signs the user into YouTube with a Google account and then opens YoutubeCreateLiveActivity.
 * getResultsFromApi is the central step: it checks Google Play Services, then a selected account,
 * then the network. Only after all three does it start ResultsFetchTask, which sets up the client
 * and loads channel info off the main thread. Each fix-up (Play Services dialog, account
 * permission, account picker, authorization screen) comes back through onActivityResult or
 * onRequestPermissionsResult, which call getResultsFromApi again so the checks repeat in order.
 * The chosen account name is kept in SettingsStore under "youtube_account_name".
 */
package com.dravelor.livestreaming.videoeditor.activities.live;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.youtube.YouTubeLiveManager;
import com.dravelor.livestreaming.videoeditor.ui.ToastUtils;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

import java.lang.ref.WeakReference;

public class YoutubeLoginActivity extends AppCompatActivity {
    /**
     * These codes tell results apart in onActivityResult. REQUEST_PERMISSION_GET_ACCOUNTS comes
     * back through onRequestPermissionsResult instead.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1000;
    static final int REQUEST_AUTHORIZATION = 1001;
    static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    /**
     * Taken from YouTubeLiveManager in onCreate. Its selected account name decides whether
     * getResultsFromApi has to pick an account.
     */
    private GoogleAccountCredential mCredential;

    private static class ResultsFetchTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference, so a running task does not keep a closed activity alive. Both steps of
         * the task check it again.
         */
        private WeakReference<YoutubeLoginActivity> activityRef;
        /**
         * Set only when UserRecoverableAuthIOException is caught. It is written in doInBackground and read in onPostExecute,
         * which AsyncTask runs after the background step.
         */
        private Intent recoveryIntent = null;

        ResultsFetchTask(YoutubeLoginActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Runs on a background thread and returns FALSE without doing any work if the activity is
         * already gone.
         */
        protected Boolean doInBackground(Void... params) {
            YoutubeLoginActivity activity = this.activityRef.get();
            if (activity == null) {
                return Boolean.FALSE;
            }
            try {
                // The client must be set up before the channel is loaded. Any exception other than
                // UserRecoverableAuthIOException leaves recoveryIntent null and ends in failConnectYoutube.
                YouTubeLiveManager.getInstance().initClient(activity);
                YouTubeLiveManager.getInstance().loadChannelInfo();
                return Boolean.TRUE;
            } catch (UserRecoverableAuthIOException authEx) {
                authEx.printStackTrace();
                this.recoveryIntent = authEx.getIntent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Boolean.FALSE;
        }

        protected void onPostExecute(Boolean success) {
            YoutubeLoginActivity activity = this.activityRef.get();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                // success is TRUE only when both initClient and loadChannelInfo returned without
                // throwing.
                if (success.booleanValue()) {
                    activity.nextCreateActivity();
                } else if (this.recoveryIntent != null) {
                    // The user's answer comes back as REQUEST_AUTHORIZATION. There, RESULT_OK runs
                    // the whole flow again.
                    activity.startActivityIfNeeded(this.recoveryIntent, REQUEST_AUTHORIZATION);
                } else {
                    activity.failConnectYoutube();
                }
            }
        }
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_login);
        // createInstance is called before getInstance, so the manager exists when the credential
        // is read.
        YouTubeLiveManager.createInstance();
        this.mCredential = YouTubeLiveManager.getInstance().getCredential();
        getResultsFromApi();
    }

    /**
     * The intent is sent through a PendingIntent with request code 2 and FLAG_UPDATE_CURRENT.
     * Because of FLAG_ACTIVITY_NEW_TASK, a context that is not an Activity can start it. A
     * cancelled PendingIntent is ignored, and then nothing starts.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, YoutubeLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
        }
    }

    private void failConnectYoutube() {
        // runOnUiThread lets this be called from any thread; on the main thread it runs at once.
        runOnUiThread(new Runnable() {
            public void run() {
                ToastUtils.showAppToastRes(R.string.youtube_login_failed);
                YoutubeLoginActivity.this.finish();
            }
        });
    }

    private void nextCreateActivity() {
        // The launch is skipped if the activity is already closing, so a late result does not open
        // the next screen.
        if (!isDestroyed() && !isFinishing()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    YoutubeCreateLiveActivity.start(YoutubeLoginActivity.this);
                    YoutubeLoginActivity.this.finish();
                }
            });
        }
    }

    /**
     * The order of the checks matters. For example, with Play Services present but no account,
     * chooseAccount runs; once an account is set, the next call reaches the network check. When
     * offline, it only shows a toast and leaves the activity open.
     */
    private void getResultsFromApi() {
        if (!isGooglePlayServicesAvailable()) {
            acquireGooglePlayServices();
        } else if (this.mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (isDeviceOnline()) {
            new ResultsFetchTask(this).execute(new Void[0]);
        } else {
            ToastUtils.showAppToast("No network connection available.");
        }
    }

    private void chooseAccount() {
        // A saved account name is reused without showing the picker. Without the permission, it is
        // requested first, and a grant calls chooseAccount again.
        if (DeviceUtils.hasPermissions(this, "android.permission.GET_ACCOUNTS")) {
            String accountName = SettingsStore.INSTANCE.getString("youtube_account_name", null);
            if (accountName != null) {
                this.mCredential.setSelectedAccountName(accountName);
                getResultsFromApi();
                return;
            }
            startActivityForResult(this.mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
            return;
        }
        requestGetAccountPermission();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode != RESULT_OK || data == null || data.getExtras() == null) {
                    ToastUtils.showAppToastRes(R.string.youtube_select_account);
                    finish();
                    return;
                }
                // "authAccount" is the standard AccountManager key for the chosen account's name.
                String accountName = data.getStringExtra("authAccount");
                if (accountName != null) {
                    SettingsStore.INSTANCE.putString("youtube_account_name", accountName);
                    // The name is saved and set on the credential before the retry, so the account
                    // check in getResultsFromApi now passes.
                    this.mCredential.setSelectedAccountName(accountName);
                    getResultsFromApi();
                    return;
                }
                return;
            case REQUEST_AUTHORIZATION:
                // RESULT_OK means the user granted access, so getResultsFromApi starts a new fetch
                // task. Any other result ends the login.
                if (resultCode == RESULT_OK) {
                    getResultsFromApi();
                    return;
                } else {
                    failConnectYoutube();
                    return;
                }
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode != RESULT_OK) {
                    ToastUtils.showAppToast("This app requires Google Play Services. Please install Google Play Services on your device and relaunch this app.");
                    finish();
                    return;
                }
                getResultsFromApi();
                return;
            default:
                return;
        }
    }

    private void requestGetAccountPermission() {
        // The first request asks directly; later ones fall back to a dialog once the rationale is no longer shown
        boolean askedBefore = false;
        if (SettingsStore.INSTANCE.getBoolean("has_permission_get_account_dialog", false)) {
            askedBefore = true;
        } else {
            // The flag is set on the first call, so every later call takes the askedBefore branch.
            SettingsStore.INSTANCE.putBoolean("has_permission_get_account_dialog", true);
        }
        if (askedBefore) {
            if (shouldShowRequestPermissionRationale("android.permission.GET_ACCOUNTS")) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.GET_ACCOUNTS"}, REQUEST_PERMISSION_GET_ACCOUNTS);
            } else {
                // After an earlier request, a false rationale usually means the user chose not to
                // be asked again. Since the system would not show its prompt, the DeviceUtils
                // dialog is shown instead.
                DeviceUtils.createPermissionDialog(this, true).show();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.GET_ACCOUNTS"}, REQUEST_PERMISSION_GET_ACCOUNTS);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denial or an empty result does nothing further, and the activity stays open.
        if (requestCode == REQUEST_PERMISSION_GET_ACCOUNTS && permissions.length > 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            chooseAccount();
        }
    }

    private boolean isDeviceOnline() {
        // "connectivity" is the ConnectivityManager service name. A null active network counts as
        // offline.
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService("connectivity")).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any status other than SUCCESS counts as unavailable, including one that only needs an
        // update.
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Shows a dialog only for errors the user can fix; the dialog reports back under
        // REQUEST_GOOGLE_PLAY_SERVICES. Any other error ends the login as a refused fix does.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        } else {
            ToastUtils.showAppToast("This app requires Google Play Services. Please install Google Play Services on your device and relaunch this app.");
            finish();
        }
    }

    void showGooglePlayServicesAvailabilityErrorDialog(int connectionStatusCode) {
        // The outcome of the dialog reaches onActivityResult under REQUEST_GOOGLE_PLAY_SERVICES.
        GoogleApiAvailability.getInstance().getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES).show();
    }
}
