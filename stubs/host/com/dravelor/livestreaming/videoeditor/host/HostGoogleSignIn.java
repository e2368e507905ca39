// Stand-in for Google Play services' sign-in side (Robolectric shadows, named in robolectric.properties):
// Play services report available, the account chooser is answered by chooseAccount (the chosen
// name is added to the device's accounts as a Google account, as the real chooser does), and
// GoogleAccountCredential gets tokenFor(account) as its OAuth token, which YouTubeServer accepts
// for the channels added under that token.
package com.dravelor.livestreaming.videoeditor.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public final class HostGoogleSignIn {
    private HostGoogleSignIn() {
    }

    public static String tokenFor(String accountName) {
        return "token-" + accountName;
    }

    /** Answers the chooser the activity started last: RESULT_OK naming the account, or cancel when null. */
    public static void chooseAccount(Activity activity, String accountName) {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        if (accountName == null) {
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        shadowOf(AccountManager.get(activity)).addAccount(new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE));
        Intent result = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, result);
    }

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(GoogleAuthUtil.class)
    public static class AuthUtil {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) {
            return tokenFor(accountName);
        }

        @Implementation
        protected static void clearToken(Context context, String token) {
        }
    }
}
