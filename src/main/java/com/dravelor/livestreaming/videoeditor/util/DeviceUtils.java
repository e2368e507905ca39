/*
 * Static helpers for runtime permission and overlay checks, screen and status bar sizes,
 * notification and dialog builders, and opening app settings or a web page. Most permission checks
 * share isAtLeastMarshmallow: below that level they return true without asking the system, and
 * above it they query the permission or, for overlays, the app op through reflection. The
 * permission dialog's Allow button and openAppSettings cast the context to Activity. The class
 * keeps no instance state, and language is its only static field.
 */
package com.dravelor.livestreaming.videoeditor.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.core.content.ContextCompat;

import com.dravelor.livestreaming.videoeditor.BaseApplication;
import com.dravelor.livestreaming.videoeditor.R;

import java.lang.reflect.Method;

public class DeviceUtils {

    public static boolean hasOverlayPermission(Activity activity) {
        if (!isAtLeastMarshmallow()) {
            return true;
        }

        // Either check is enough: the app op is read first, and canDrawOverlays decides when that
        // check reports anything other than allowed or fails.
        return isAppOpAllowed(activity) || Settings.canDrawOverlays(activity);
    }

    public static boolean isAppOpAllowed(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            // checkOp(int, int, String) is looked up by reflection; if it is absent or throws, the
            // catch below prints the error and the method returns false.
            @SuppressLint("PrivateApi") Method method = AppOpsManager.class.getMethod(
                    "checkOp", int.class, int.class, String.class);

            // op 24 is OP_SYSTEM_ALERT_WINDOW
            int result = (int) method.invoke(manager,
                    24, Binder.getCallingUid(),
                    context.getApplicationContext().getPackageName());

            // Only MODE_ALLOWED counts, so MODE_DEFAULT, MODE_IGNORED or MODE_ERRORED all give
            // false.
            return result == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The horizontal range is widened by objectWidth on both sides, but the vertical range is not.
     * With left 100, right 200 and objectWidth 20, any x from 80 to 220 passes as long as y lies
     * between top and bottom inclusive.
     */
    public static boolean isInRect(Rect rect, int x, int y, int objectWidth) {
        return rect.left <= x + objectWidth && x - objectWidth <= rect.right &&
                rect.top <= y && y <= rect.bottom;
    }
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        // From API 26 a notification needs a channel id; older releases use the constructor
        // without one, and channelId is ignored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(context, channelId);
        } else {
            return new Notification.Builder(context);
        }
    }
    public static Dialog createPermissionDialog(final Context context, final boolean finishActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be cancelled, so it closes only through a button. Allow always needs
        // an Activity context, because openAppSettings casts to it, and with finishActivity both
        // buttons cast to Activity as well.
        builder.setCancelable(false);
        builder.setMessage(R.string.alert_permission_text);
        builder.setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DeviceUtils.openAppSettings(context, context.getPackageName());
                if (finishActivity) {
                    ((Activity) context).finish();
                }
            }

        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (finishActivity) {
                    ((Activity) context).finish();
                }
            }

        });

        return builder.create();
    }



    public static int dpToPx(int dp) {
        Resources r = BaseApplication.getContext().getResources();
        // Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.625
        // gives 26.25 + 0.5 = 26.75, which becomes 26 px.
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    public static int getOverlayWindowType() {
        // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //noinspection InlinedApi
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }


    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics counts the full physical display, including system bars. getDisplayHeight
        // and getDisplayWidth use getMetrics instead, which can leave out areas such as the
        // navigation bar.
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return getDimensionByName(context.getResources(), "status_bar_height");
    }

    public static int getDimensionByName(Resources resources, String dimenName) {
        // Looks the name up among the platform's own dimen resources; an id of 0 means none was
        // found, and 0 px is then returned.
        int dimenId = resources.getIdentifier(dimenName, "dimen", "android");
        if (dimenId > 0) {
            return resources.getDimensionPixelSize(dimenId);
        }

        return 0;
    }

    public static int getDisplayHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getDisplayWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Public, mutable static string that defaults to "en"; a change made by one caller is seen by
     * every other code path in the process.
     */
    public static String language = "en";


    /**
     * Opens this package's app details screen in system settings. Only ActivityNotFoundException
     * is caught, so a context that is not an Activity throws ClassCastException.
     * overridePendingTransition(0, 0) turns off the switch animation.
     */
    public static void openAppSettings(Context context, String packageName) {
        final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            ((Activity) context).startActivity(intent);
            ((Activity) context).overridePendingTransition(0, 0);
        } catch (final ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static boolean hasPermissions(
            @NonNull Context context, @NonNull @Size(min = 1L) String... perms) {
        // Always return true for SDK < M
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Logger.info("hasPermissions: API version < M, returning true by default");
            return true;
        }

        // The version check runs before this null check, so a null context passes on releases
        // below M.
        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }

        // Returns false at the first permission that is not granted.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    @SuppressLint("PrivateApi")
    public static void collapseStatusBar(Context context) {
        try {
            // The statusbar service and its collapsePanels method are reached by reflection; if
            // either is missing or the call is refused, the exception is printed and nothing else
            // happens.
            Object statusBarService = context.getSystemService("statusbar");
            Method collapse = statusBarService.getClass().getMethod("collapsePanels");
            collapse.invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isAtLeastMarshmallow() {
        // True for SDK 23 and up, and also for any release string starting with "M", whatever the
        // SDK level.
        return Build.VERSION.RELEASE.startsWith("M") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


    public static boolean hasRecordAudioPermission(Context context) {
        // context.checkSelfPermission exists only from API 23, so the isAtLeastMarshmallow check
        // must stay first so that it short-circuits on older releases.
        return !isAtLeastMarshmallow() || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Context context) {
        return !isAtLeastMarshmallow() || context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Services are matched by fully qualified class name. From API 26, getRunningServices
        // reports only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    public static boolean hasStoragePermissions(Context context){

        return !isAtLeastMarshmallow() ||(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
    /** A live stream's video bit rate, in bits per second, for a rate given in Mbit/s. */
    public static int getBitrate(int mbps) {
        // 4 Mbit/s gives 4,000,000. An int holds the result only for mbps up to 2147, because 2148
        // × 1,000,000 exceeds 2,147,483,647.
        return mbps * 1000 * 1000;
    }

    public static void openLink(Context context) {
        // Opens a fixed web address with the default handler. Nothing is caught here, so if no app
        // can handle the link, startActivity throws ActivityNotFoundException to the caller.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://promo.example/app"));
        context.startActivity(browserIntent);
    }
}
