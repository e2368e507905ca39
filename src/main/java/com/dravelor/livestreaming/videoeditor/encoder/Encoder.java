package com.dravelor.livestreaming.videoeditor.encoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dravelor.livestreaming.videoeditor.util.Logger;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Base for a live session whose status is reloaded on its own looper thread; subclasses supply
 * reloadStatus().
 */
public abstract class Encoder {
    /**
     * These are parallel arrays: WIDTHS[i] pairs with HEIGHTS[i].
     */
    public static final int[] WIDTHS = {1280, 854, 640, 426};
    public static final int[] HEIGHTS = {720, 480, 360, 240};
    protected EncoderListener listener;
    protected String streamName;
    protected ArrayList<StreamAddress> chatMessages;
    protected String url;
    protected int viewerCount;
    protected int chatMessageCount;
    private int width;
    private int height;
    private Bitmap thumbnail;
    private EncoderHandler handler;

    /**
     * A null listener skips the post entirely.
     */
    private void notifyListener() {
        if (listener != null) {
            TaskExecutor.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusReloaded(Encoder.this);
                }
            });
        }
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    protected abstract void reloadStatus();


    public int getChatMessageCount() {
        return chatMessageCount;
    }

    public ArrayList<StreamAddress> getChatMessages() {
        return chatMessages;
    }

    public int getHeight() {
        return height;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getUrl() {
        return url;
    }

    public int getViewerCount() {
        return viewerCount;
    }

    public int getWidth() {
        return width;
    }

    public void setThumbnail(Bitmap bitmap) {
        this.thumbnail = bitmap;
    }

    public void setListener(EncoderListener listener) {
        this.listener = listener;
    }

    /**
     * Set the output resolution of live
     *
     * @param outputHeight the requested output height
     */
    public void setResolution(int outputHeight) {
        // outputHeight is matched against HEIGHTS, not used as an array index. For example,
        // setResolution(360) gives 640x360. An unmatched value falls back to 1280x720 only if no
        // size was set before; otherwise the previous size stays.
        for (int i = 0; i < WIDTHS.length; i++) {
            if (HEIGHTS[i] == outputHeight) {
                width = WIDTHS[i];
                height = HEIGHTS[i];
                break;
            }
        }
        if (width == 0 || height == 0) {
            width = WIDTHS[0];
            height = HEIGHTS[0];
        }
    }

    public void setName(String captureName) {

    }

    /**
     * handler is assigned on the new thread. stopThread() only has an effect once that has
     * happened.
     */
    public void startThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare() must come before the Handler is created on this thread.
                Looper.prepare();
                handler = new EncoderHandler(Encoder.this);
                Looper.loop();
            }
        }, "ReadLiveStatus");
        thread.start();
    }

    public void stopThread() {
        if (handler != null) {
            Message message = handler.obtainMessage(EncoderHandler.MSG_EXIT);
            handler.sendMessage(message);
        }
    }

    private static class EncoderHandler extends Handler {
        private static final int MSG_START = 3;
        private static final int MSG_UPDATE = 4;
        private static final int MSG_EXIT = 5;
        private final WeakReference<Encoder> sessionRef;

        private EncoderHandler(Encoder session) {
            sessionRef = new WeakReference<>(session);
            // This is called directly, not posted. The first reloadStatus() therefore runs inside the
            // constructor, before Looper.loop() starts.
            handleMessage(obtainMessage(MSG_START));
        }

        @Override
        public void handleMessage(Message msg) {
            // The encoder is held weakly. Once it is collected, messages are ignored and no
            // further START is scheduled.
            Encoder session = sessionRef.get();
            if (session == null) {
                Logger.warn("EncoderHandler.handleMessage: encoder is null");
                return;
            }
            switch (msg.what) {
                // START runs reloadStatus() and then UPDATE inline. UPDATE notifies and schedules the
                // next START 10000 ms later, so the cycle repeats until EXIT.
                case MSG_START:
                    session.reloadStatus();
                    handleMessage(obtainMessage(MSG_UPDATE));
                    break;
                case MSG_UPDATE:
                    session.notifyListener();
                    sendMessageDelayed(obtainMessage(MSG_START), 1000 * 10);
                    break;
                case MSG_EXIT:
                    Logger.debug("Exit encoder loop");
                    // Quitting the looper drops pending messages, including the scheduled START.
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + msg.what);
            }
        }
    }
}
