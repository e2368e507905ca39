/*
 * Walks the user through granting the overlay and storage permissions one page at a time, then
 * opens the splash screen. onCreateInit queues each missing permission; nextView takes the head
 * into mCurrPermission and slides its hint page in, or opens SplashActivity once the queue is
 * empty. The allow button asks for the current permission: overlay through the system settings
 * screen, watched by an app-op listener, and storage through the runtime request. A granted
 * storage result, an overlay op change or a resume that finds the current permission held each
 * call nextView again.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import butterknife.BindView;
import butterknife.OnClick;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class RequestPermissionActivity extends BaseActivity {
    /**
     * The request codes tell the overlay-settings result apart from the storage-permission result.
     */
    private static final int OVERLAY_PERMISSIONS_REQUEST = 104;
    private static final int STORAGE_PERMISSIONS_REQUEST = 103;
    @BindView(R.id.rl_overlay_permission_hit)
    View mOverlayHitLayout;

    @BindView(R.id.rl_storage_permission_hit)
    View mStorageHitLayout;

    @BindView(R.id.tv_allow)
    View mButtonView;

    /**
     * Permission whose hint page is showing, set by nextView and read by the allow click and
     * onResume.
     */
    private PermissionType mCurrPermission;

    /**
     * Queue of permissions still to ask for, overlay before storage; entries are taken from the
     * head.
     */
    private ArrayList<PermissionType> mPermissions;

    /**
     * Hint page now on screen; null before the first page, so that page appears without animation.
     */
    private View mCurrView;

    /**
     * Asks only for the storage permissions not yet held, and does nothing when both are granted.
     * For example, write granted and read denied gives a list of just READ. The first call ever
     * asks the system directly and records it in SettingsStore. Later calls ask again only when
     * the system would show a rationale; otherwise the app's own dialog is shown, because the
     * system prompt is not shown again after a "don't ask again" denial.
     */
    public void launchStoragePermissionDialogue(int requestId) {
        int writeResult = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        int readResult = checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE");

        List<String> permissionList = new ArrayList<>();
        if (writeResult != PackageManager.PERMISSION_GRANTED) {
            permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (readResult != PackageManager.PERMISSION_GRANTED) {
            permissionList.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        if (!permissionList.isEmpty()) {
            // The flag is written before the request is sent, so even a dismissed first prompt
            // counts as asked.
            boolean firstTime = !SettingsStore.INSTANCE.getBoolean("has_permission_storage_dialog", false);
            if (firstTime) {
                SettingsStore.INSTANCE.putBoolean("has_permission_storage_dialog", true);
            }
            if (firstTime) {
                requestPermissions(permissionList.toArray(new String[permissionList.size()]), requestId);
            } else {
                if (shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE") || shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    requestPermissions(permissionList.toArray(new String[permissionList.size()]), requestId);
                } else {
                    displayCustomDialogue(false);
                }
            }
        }
    }

    /**
     * Typed as Object; set only on M and above and cast to AppOpsManager.OnOpChangedListener
     * wherever it is used.
     */
    private Object onOpChangedListener;

    /**
     * Starts watching the system-alert-window op, seeding canDrawOverlay from the current setting
     * so that later op changes can flip it.
     */
    private void initOnOpChangedListener() {
        // Watch the overlay permission so the next step starts once it is granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            canDrawOverlay = Settings.canDrawOverlays(this);
            onOpChangedListener = new AppOpsManager.OnOpChangedListener() {
                public void onOpChanged(String op, String packageName) {
                    if (getPackageName().equals(packageName) && (AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op))) {
                        // The callback comes on a binder thread, so the state and views are
                        // handled on the main thread. It carries no new state, so the flag is
                        // flipped from the value read when watching began.
                        runOnUiThread(() -> {
                            canDrawOverlay = !canDrawOverlay;
                            if (canDrawOverlay && mCurrPermission == PermissionType.OVERLAY) {
                                nextView();
                            }
                        });
                    }
                }
            };
            if (appOpsManager != null)
                appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, (AppOpsManager.OnOpChangedListener) onOpChangedListener);
        }
    }

    /**
     * Overlay state as tracked here: seeded from Settings.canDrawOverlays and inverted on each op
     * change for this package. Seeded false, one change makes it true, and nextView runs if the
     * overlay page is current.
     */
    private boolean canDrawOverlay;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Coming back from the overlay settings screen stops and clears the watcher, so a
            // later allow click registers a fresh one; the grant itself is checked again in
            // onResume.
            case OVERLAY_PERMISSIONS_REQUEST:
                if (onOpChangedListener != null) {
                    AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    if (appOpsManager != null)
                        appOpsManager.stopWatchingMode((AppOpsManager.OnOpChangedListener) onOpChangedListener);
                    onOpChangedListener = null;
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSIONS_REQUEST:
                boolean permissionReadStorageAccepted = false;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults.length <= i || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionReadStorageAccepted = false;
                        break;
                    }
                    permissionReadStorageAccepted = true;
                }
                if (permissionReadStorageAccepted && requestCode == STORAGE_PERMISSIONS_REQUEST) {
                    nextView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * firstTime is passed on to DeviceUtils, which builds the dialog; this class calls it only
     * with false.
     */
    private void displayCustomDialogue(boolean firstTime) {
        DeviceUtils.createPermissionDialog(this, firstTime).show();
    }

    @OnClick
    public void onAllowClick(View view) {
        switch (mCurrPermission) {
            case OVERLAY: {
                // The package URI opens the overlay settings page of this app.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_PERMISSIONS_REQUEST);
                // Watching starts right after settings is launched, so a grant made there reaches
                // the op callback while this screen is in the background.
                initOnOpChangedListener();
                break;
            }
            case STORAGE: {
                launchStoragePermissionDialogue(STORAGE_PERMISSIONS_REQUEST);
                break;
            }
        }
    }

    public static void startRequestActivity(Context context) {
        context.startActivity(new Intent(context, RequestPermissionActivity.class));
    }

    @Override
    public int getLayout() {
        return R.layout.activity_permission;
    }

    @Override
    public int getNavigationBarColor() {
        return Color.BLACK;
    }

    @Override
    protected int getStatusBarColor() {
        return Color.TRANSPARENT;
    }

    @Override
    public void onCreateInit() {
        // Overlay is queued before storage, so the pages appear in that order; with neither
        // missing, nextView opens the splash screen at once.
        mPermissions = new ArrayList<>();
        if (!DeviceUtils.hasOverlayPermission(this)) {
            mPermissions.add(PermissionType.OVERLAY);
        }
        if (!DeviceUtils.hasStoragePermissions(this)) {
            mPermissions.add(PermissionType.STORAGE);
        }
        nextView();
    }

    private void nextView() {
        // A grant's result and the resume after it both advance; the splash screen opens once.
        if (isFinishing()) {
            return;
        }
        if (mPermissions.size() > 0) {
            mCurrPermission = mPermissions.remove(0);
            switch (mCurrPermission) {
                case OVERLAY: {
                    nextViewAnimation(mCurrView, mOverlayHitLayout);
                    break;
                }
                case STORAGE: {
                    nextViewAnimation(mCurrView, mStorageHitLayout);
                    break;
                }
            }
        } else {
            SplashActivity.startSplashActivity(this);
            finish();
            // Passing zeros to overridePendingTransition after finish removes the closing
            // animation.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected boolean isDrawStatus() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean success = false;
        // Re-checks the current permission on each resume, which catches grants made in system
        // settings or the storage prompt; a repeat call after finishing returns early in nextView.
        switch (mCurrPermission) {
            case OVERLAY: {
                if (DeviceUtils.hasOverlayPermission(this)) {
                    success = true;
                }
                break;
            }
            case STORAGE: {
                if (DeviceUtils.hasStoragePermissions(this)) {
                    success = true;
                }
                break;
            }
        }
        if (success) {
            nextView();

        }
    }

    /**
     * Slides the old page out to the left and the new one in from the right over 800 ms, while the
     * allow button fades back in; mCurrView changes only when the incoming animation ends. Without
     * an old page, the new one is shown at once.
     */
    private void nextViewAnimation(View fromHitView, final View toHitView) {
        if (fromHitView != null) {
            fromHitView.animate().setDuration(800).alpha(0).translationX(-fromHitView.getWidth()).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    fromHitView.setVisibility(View.GONE);
                }
            });
            toHitView.setVisibility(View.VISIBLE);
            toHitView.setAlpha(0);
            // The start offset is the page's own width, so it enters from just past the right
            // edge; a view that has not been measured has width 0 and only fades in.
            toHitView.setTranslationX(toHitView.getWidth());
            toHitView.animate().setDuration(800).alpha(1).translationX(0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mCurrView = toHitView;
                }
            });
            mButtonView.setAlpha(0);
            mButtonView.animate().setDuration(800).alpha(1);
        } else {
            toHitView.setVisibility(View.VISIBLE);
            mCurrView = toHitView;
        }
    }

    /**
     * Queue order comes from onCreateInit, not from the order of these constants.
     */
    private enum PermissionType {
        OVERLAY,
        STORAGE
    }
}
