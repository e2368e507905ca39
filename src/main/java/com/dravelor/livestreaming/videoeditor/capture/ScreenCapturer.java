/*
 * Takes one screenshot through Android's MediaProjection and reports it on the main thread.
 * requestStart posts a start message and hands this object to FakeActivity.request. onCreate reads
 * the screen metrics and asks for capture permission, and onActivityResult stores the grant and
 * finishes the activity. onDestroy then builds the projection and a virtual display that mirrors
 * the screen into an ImageReader. A TaskExecutor worker waits on frameLock for the reader's frame
 * signal, copies the frame into a Bitmap, saves it as a JPEG and releases the projection. Results
 * travel as messages to messageHandler, which shows a shrinking overlay preview, posts a
 * notification and calls CaptureCallback.
 */
package com.dravelor.livestreaming.videoeditor.capture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.activities.FakeActivity;
import com.dravelor.livestreaming.videoeditor.base.ActivityCallback;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
import com.dravelor.livestreaming.videoeditor.receiver.RecReceiver;
import com.dravelor.livestreaming.videoeditor.ui.notification.NotificationAction;
import com.dravelor.livestreaming.videoeditor.ui.notification.NotificationBuilder;
import com.dravelor.livestreaming.videoeditor.util.BitmapUtils;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;
import com.dravelor.livestreaming.videoeditor.util.StorageUtils;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

import java.io.File;
import java.nio.ByteBuffer;

public class ScreenCapturer extends ActivityCallback {
    /**
     * Message codes for messageHandler; each what value selects one branch in handleMessage, so
     * the four must stay distinct.
     */
    private static final int MSG_CALLBACK_START = 8193;
    private static final int MSG_CALLBACK_END = 8195;
    private static final int MSG_CALLBACK = 8196;
    private static final int MSG_PREVIEW = 8194;

    private final Context context;
    private final WindowManager windowManager;
    private final NotificationManager notificationManager;

    /**
     * Filled in onCreate; they size the ImageReader and the virtual display and set how far the
     * preview slides up.
     */
    private int screenDensity;
    private int screenHeight;
    private int screenWidth;
    
    private MediaProjectionManager projectionManager;

    /**
     * Created in onDestroy after a grant and torn down by releaseProjection at the end of
     * captureImage.
     */
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;

    /**
     * Set only when the constructor's context implements CaptureCallback; otherwise it stays null
     * and every callback call is skipped.
     */
    private CaptureCallback callback;
    /**
     * backgroundHandler runs on the "image reader" thread and receives the frame-available signal;
     * messageHandler runs on the main looper for UI work and callbacks.
     */
    private Handler backgroundHandler;
    private Handler messageHandler;

    /**
     * Set by onActivityResult and reset by onDestroy, so one grant drives at most one capture.
     */
    private boolean permissionGranted = false;

    /**
     * Kept from onActivityResult until onDestroy, where createProjection turns them into a
     * MediaProjection.
     */
    private int resultCode;
    private Intent resultData;

    /**
     * Guarded by frameLock: the reader listener sets it, while startVirtualDisplay and
     * captureImage clear it.
     */
    private boolean imageAvailable = false;
    private final Object frameLock = new Object();

    /**
     * Built once by the constructor and reused for every preview overlay.
     */
    private WindowManager.LayoutParams layoutParams;

    public ScreenCapturer(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        initLayoutParams();

        if (context instanceof CaptureCallback) {
            callback = (CaptureCallback) context;
        }

        projectionManager =
                (MediaProjectionManager) this.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // This thread keeps running until release() quits its looper.
        HandlerThread imageReaderThread = new HandlerThread("image reader");
        imageReaderThread.start();
        backgroundHandler = new Handler(imageReaderThread.getLooper());

        initMessageHandler();
    }

    private void requestCapturePermission(Activity activity) {
        // The same request code is checked in onActivityResult; any other code is handled as a
        // denial.
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(),
                34644);
    }

    /**
     * Each field is nulled after it is stopped or closed, so a second call does nothing.
     */
    private void releaseProjection() {
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Runs on the main thread via MSG_PREVIEW. If addView throws, the overlay is dropped silently
     * and no animation starts.
     */
    private void showFloatingPreview(Bitmap bitmap) {
        final View view = createPreviewView(bitmap);
        boolean ok = false;

        try {
            windowManager.addView(view, layoutParams);
            ok = true;
        } catch (Exception ignore) {
        }

        if (!ok) {
            return;
        }

        // Scale to 80% and fade to half opacity together over 200 ms, then slide up over another
        // 200 ms, 400 ms in all.
        ObjectAnimator animSX =
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.8f);
        animSX.setInterpolator(new OvershootInterpolator());
        animSX.setDuration(200);
        ObjectAnimator animSY =
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.8f);
        animSY.setInterpolator(new OvershootInterpolator());
        animSY.setDuration(200);
        ObjectAnimator animAlpha =
                ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.5f);
        animAlpha.setInterpolator(new OvershootInterpolator());
        animAlpha.setDuration(200);

        ObjectAnimator animMoveY =
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, -screenHeight);
        animMoveY.setInterpolator(new FastOutSlowInInterpolator());
        animMoveY.setDuration(200);

        AnimatorSet set = new AnimatorSet();
        set.play(animSX).with(animSY).with(animAlpha).before(animMoveY);
        // The overlay is removed when the set ends or is cancelled, so it never stays on screen.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                windowManager.removeViewImmediate(view);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                windowManager.removeViewImmediate(view);
            }
        });
        set.start();
    }

    private View createPreviewView(Bitmap bitmap) {
        // Inflated with no parent because the view is attached straight to the window manager.
        View view = LayoutInflater.from(context).inflate(R.layout.preview_screen_shot, null);
        ImageView imageView = view.findViewById(R.id.img);
        imageView.setImageBitmap(bitmap);
        return view;
    }

    private void initMessageHandler() {
        // Bound to the main looper, so UI work and callbacks run on the main thread whichever
        // thread posts the message.
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                CaptureResult result = null;
                Bitmap bitmap = null;
                switch (msg.what) {

                    case MSG_CALLBACK_START:
                        if (callback != null) {
                            callback.onCaptureRequested();
                        }
                        break;

                    // The bitmap arrives from the capture worker thread; a message without a
                    // Bitmap shows nothing.
                    case MSG_PREVIEW:
                        if (msg.obj instanceof Bitmap) {
                            bitmap = (Bitmap) msg.obj;
                        }

                        if (bitmap != null) {
                            showFloatingPreview(bitmap);
                        }
                        break;

                    // Posted when permission was refused, so the caller learns the request ended
                    // with no file.
                    case MSG_CALLBACK_END:
                        if (callback != null) {
                            callback.onCaptured(null);
                        }
                        break;

                    // onDestroy also posts this code with no object when no grant was stored;
                    // result stays null and nothing happens.
                    case MSG_CALLBACK:
                        if (msg.obj instanceof CaptureResult) {
                            result = (CaptureResult) msg.obj;
                        }
                        // Results without a live bitmap and a non-empty path get no notification,
                        // and the caller gets a null path.
                        if (result != null && result.isValid()) {
                            showNotification(result.bitmap, result.path);
                            if (callback != null) {
                                callback.onCaptured(result.path);
                            }
                        } else if (result != null && callback != null) {
                            callback.onCaptured(null);
                        }
                        break;
                }
            }
        };
    }

    /**
     * A full-screen, translucent overlay that neither takes focus nor receives touches, so the
     * screen below keeps working while the preview animates.
     */
    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.type = DeviceUtils.getOverlayWindowType();
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.CENTER;
    }

    /**
     * Runs on a TaskExecutor thread; the method-level lock keeps two captures from overlapping.
     * Returns at once if no reader was created.
     */
    private synchronized void captureImage() {
        if (imageReader == null) {
            return;
        }
        
        synchronized (frameLock) {
            Logger.debug("progressOutput isImageAvailable = " + imageAvailable);
            // Give the virtual display a moment to deliver its first frame.
            if (!imageAvailable) {
                try {
                    Logger.debug("progressOutput wait");
                    // The two waits run back to back: a notify during the first still leaves the
                    // second, which ends after 250 ms or another notify. The flag is then read
                    // once, not in a loop, so the wait is capped at 750 ms.
                    frameLock.wait(500);
                    frameLock.wait(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.debug("progressOutput waited");

            Bitmap bitmap = null;
            String path;
            // If no frame was signalled or it was not saved, the result carries a null path, which
            // the handler reports to the caller as no screenshot.
            if (imageAvailable) {
                path = null;
                Image image = null;
                try {
                    // The reader holds one image, so the latest one is the frame just signalled.
                    image = imageReader.acquireLatestImage();
                    if (image != null) {
                        Image.Plane[] planes = image.getPlanes();
                        int width = image.getWidth();
                        int height = image.getHeight();
                        ByteBuffer buffer = planes[0].getBuffer();

                        int pixelStride = planes[0].getPixelStride();
                        int rowStride = planes[0].getRowStride();

                        // Rows may carry padding, so the bitmap is first made as wide as a full
                        // row. Example: width 1080, pixelStride 4, rowStride 4352 gives a
                        // 1088-pixel-wide bitmap, which the next step crops back to 1080.
                        bitmap = Bitmap.createBitmap(rowStride / pixelStride, height, Bitmap.Config.ARGB_8888);
                        // copyPixelsFromBuffer needs the bitmap to hold exactly the buffer's
                        // bytes, which the row-stride width provides.
                        bitmap.copyPixelsFromBuffer(buffer);

                        // Cropping only happens when padding exists; otherwise the first bitmap is
                        // kept as is.
                        if (pixelStride * width != rowStride) {
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                        }

                        // The preview is posted before the JPEG is written, so the overlay does
                        // not wait on the file write.
                        sendMessageWithObject(MSG_PREVIEW, bitmap);

                        path = StorageUtils.getScreenshotDirectory() + File.separator
                                + StorageUtils.createScreenshotFileName();
                        // A failed save nulls the path; the handler then skips the notification
                        // and reports null.
                        if (!BitmapUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.JPEG)) {
                            path = null;
                        }

                        image.close();
                        Logger.debug("progressOutput finish");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    path = null;
                    if (image != null) {
                        image.close();
                    }
                }

                // Cleared so a later capture must see a fresh frame signal.
                imageAvailable = false;
            } else {
                path = null;
            }

            // A result is always posted, even with a null path, so the caller always gets
            // onCaptured.
            CaptureResult result = new CaptureResult(bitmap, path);
            sendMessageWithObject(MSG_CALLBACK, result);

            // The projection ends after each capture; the next screenshot needs a new grant
            // through onDestroy.
            releaseProjection();
        }
    }

    private void sendWhat(int what) {
        sendMessageWithObject(what, null);
    }

    /**
     * With a null object, msg.obj stays unset, which the handler's instanceof checks treat as
     * absent.
     */
    private void sendMessageWithObject(int what, Object object) {
        Message msg = messageHandler.obtainMessage();
        msg.what = what;
        if (object != null) {
            msg.obj = object;
        }
        msg.sendToTarget();
    }

    /**
     * Needs resultCode and resultData from a successful onActivityResult.
     */
    private void createProjection() {
        mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
    }

    private void startVirtualDisplay() {
        // Reset so a signal left from an earlier capture cannot make captureImage read too early.
        imageAvailable = false;

        // Sized to the screen, RGBA_8888, holding at most one image at a time.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Runs on the "image reader" thread; notifyAll wakes captureImage from its wait.
                Logger.debug("onImageAvailable");
                synchronized (frameLock) {
                    imageAvailable = true;
                    Logger.debug("onImageAvailable notifyAll");
                    frameLock.notifyAll();
                }
            }
        }, backgroundHandler);

        // The worker starts before the display exists; it blocks on frameLock until a frame
        // arrives or the wait times out.
        TaskExecutor.getInstance().execute(captureRunnable);

        try {
            virtualDisplay = mediaProjection.createVirtualDisplay("ScreenCapture", screenWidth,
                    screenHeight, screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, the worker is woken early with imageAvailable false, so it posts a
            // null-path result and releases the projection.
            synchronized (frameLock) {
                imageAvailable = false;
                frameLock.notifyAll();
            }
        }
    }

    private Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            captureImage();
        }
    };

    /**
     * Runs on the main thread. The path travels in one bundle shared by the tap intent and all
     * three actions.
     */
    private void showNotification(Bitmap bitmap, String path) {
        NotificationBuilder builder = new NotificationBuilder(context);
        builder.setTitle(context.getString(R.string.screen_shot_notify_title));
        builder.setContent(context.getString(R.string.screen_shot_notify_content));
        builder.setText(context.getString(R.string.screen_shot_text));
        builder.setAutoCancel(true);
        builder.setLargeIcon(bitmap);

        Bundle bundle = new Bundle();
        Logger.debug("showNotification " + path);
        bundle.putString(RecReceiver.EXTRA_FILE_PATH, path);
        Intent intent = new Intent(context, RecReceiver.class);
        intent.setAction(RecReceiver.ACTION_OPEN_SCREENSHOT);
        intent.putExtra(RecReceiver.ACTION_OPEN_SCREENSHOT, bundle);
        // Restricting the broadcast to this package means only this app receives it.
        intent.setPackage(context.getPackageName());
        // The request code comes from the action name, and FLAG_UPDATE_CURRENT replaces the extras
        // of an existing PendingIntent, so a tap opens the newest path.
        PendingIntent screenShot = PendingIntent.getBroadcast(context, RecReceiver.ACTION_OPEN_SCREENSHOT.hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(screenShot);

        builder.setBigPicture(bitmap);

        builder.addAction(new NotificationAction(R.drawable.ic_edit, RecReceiver.ACTION_EDIT_SCREENSHOT, bundle));
        builder.addAction(new NotificationAction(R.drawable.ic_delete, RecReceiver.ACTION_DELETE_SCREENSHOT, bundle));
        builder.addAction(new NotificationAction(R.drawable.ic_share, RecReceiver.ACTION_SHARE_SCREENSHOT, bundle));

        // Shows as heads-up unless the user's disable-popup setting is on.
        builder.setHeadsUp(!SettingsStore.INSTANCE.getBoolean("setting_disable_popup_screen_shot",
                false));

        // On API 26 and later, the existing channel's importance follows the same setting: low
        // when popups are disabled, high otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    notificationManager.getNotificationChannel("recorder_chanel_002");
            channel.enableVibration(true);

            boolean disablePopupScreenShot =
                    SettingsStore.INSTANCE.getBoolean("setting_disable_popup_screen_shot", false);
            channel.setImportance(disablePopupScreenShot ? NotificationManager.IMPORTANCE_LOW
                    : NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // A fixed id, so each new screenshot notification replaces the previous one.
        notificationManager.notify(5245, builder.build("recorder_chanel_002"));
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Finishing the activity leads to onDestroy, where the capture
        // actually starts.
        if (requestCode == 34644 && resultCode == Activity.RESULT_OK) {
            // Kept for onDestroy; the activity finish below is what leads there.
            this.resultCode = resultCode;
            this.resultData = data;
            permissionGranted = true;
        } else {
            // A refusal or a foreign request code clears the grant and reports null through
            // MSG_CALLBACK_END. The MSG_CALLBACK that onDestroy then posts carries no result, so
            // the caller hears only once.
            permissionGranted = false;
            Logger.info("User cancelled");
            sendWhat(ScreenCapturer.MSG_CALLBACK_END);
        }

        activity.finish();
    }

    /**
     * Screen metrics are read again on every request, so the reader size matches the display at
     * that moment.
     */
    @Override
    public void onCreate(Activity activity) {
        Logger.info("onCreate");
        screenDensity = context.getResources().getDisplayMetrics().densityDpi;
        screenWidth = DeviceUtils.getScreenWidth(context);
        screenHeight = DeviceUtils.getScreenHeight(context);
        requestCapturePermission(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        // Cleared before use, so a repeated onDestroy does not start a second projection.
        if (permissionGranted) {
            permissionGranted = false;
            createProjection();
            startVirtualDisplay();
        } else {
            sendWhat(ScreenCapturer.MSG_CALLBACK);
        }
    }

    /** Ends the thread that takes the frame signals; called when the owning service is destroyed. */
    public void release() {
        // quitSafely handles messages already due, then stops the looper; after that, frame
        // signals are no longer delivered, and a capture would end only through its wait timeout.
        backgroundHandler.getLooper().quitSafely();
    }

    /**
     * The start is announced first, then this object goes to FakeActivity.request; the permission
     * flow continues in onCreate, onActivityResult and onDestroy.
     */
    public void requestStart() {
        sendWhat(ScreenCapturer.MSG_CALLBACK_START);
        FakeActivity.request(context, this);
    }

    /**
     * Carries the bitmap and saved path from the capture worker to the main-thread handler.
     */
    private static class CaptureResult {
        Bitmap bitmap;
        String path;

        public CaptureResult(Bitmap bitmap, String path) {
            this.bitmap = bitmap;
            this.path = path;
        }

        /**
         * True only for a live, non-recycled bitmap and a non-empty path. For example, a failed
         * save leaves the path null, so this returns false.
         */
        public boolean isValid() {
            return bitmap != null && !bitmap.isRecycled()
                    && !TextUtils.isEmpty(path);
        }
    }
}
