package com.dravelor.livestreaming.videoeditor.stream;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.EGL14;
import android.text.TextUtils;

import com.dravelor.livestreaming.videoeditor.activities.BaseFunction;
import com.dravelor.livestreaming.videoeditor.render.FrameFilter;
import com.dravelor.livestreaming.videoeditor.media.rtmp.RtmpClient;
import com.dravelor.livestreaming.videoeditor.codec.AudioEncoder;
import com.dravelor.livestreaming.videoeditor.codec.EncoderParams;
import com.dravelor.livestreaming.videoeditor.codec.ScreenEncoder;
import com.dravelor.livestreaming.videoeditor.connection.ConnectionListener;
import com.dravelor.livestreaming.videoeditor.connection.ConnectionState;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;
import com.dravelor.livestreaming.videoeditor.util.Logger;
import com.dravelor.livestreaming.videoeditor.util.TaskExecutor;

import java.io.IOException;
import java.net.SocketException;

/**
 * Bridges RtmpClient callbacks to a ConnectionListener. State callbacks become ConnectionState
 * changes and error callbacks become onError. Rate, byte, start and ready callbacks are ignored.
 */
public class RtmpStreamer implements RtmpClient.Listener {
    private final ConnectionListener listener;
    private final Context context;
    private EncoderParams encoderParams;

    /**
     * The listener may be null, and every callback checks it before use. The TaskExecutor instance
     * fetched here is not kept.
     */
    public RtmpStreamer(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
        TaskExecutor.getInstance();
    }

    @Override
    public void onDisconnected() {
        Logger.log("RTMP", "onRtmpDisconnected");
        if (null != listener) {
            listener.onStateChanged(ConnectionState.DISCONNECTED);
        }
    }

    @Override
    public void onSocketError(SocketException e) {
        if (null != listener) {
            listener.onError(e.getMessage(), e);
        }
    }

    @Override
    public void onConnected(String msg) {
        Logger.log("RTMP", "onRtmpConnected " + msg);
        if (null != listener) {
            listener.onStateChanged(ConnectionState.CONNECTED);
        }
    }

    @Override
    public void onStopped() {
        Logger.log("RTMP", "onRtmpStopped");
        if (null != listener) {
            listener.onStateChanged(ConnectionState.STOPPED);
        }
    }

    @Override
    public void onStateError(IllegalStateException e) {
        if (null != listener) {
            listener.onError(e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onConnecting(String url) {
        Logger.log("RTMP", "onRtmpConnecting " + url);
        if (null != listener) {
            listener.onStateChanged(ConnectionState.CONNECTING);
        }
    }

    @Override
    public void onIoError(IOException e) {
        if (null != listener) {
            listener.onError(e.getMessage(), e);
        }
    }

    @Override
    public void onSendRate(double rate) {

    }

    @Override
    public void onSendBytes(double bytes) {

    }

    @Override
    public void onRecvRate(double rate) {

    }

    @Override
    public void onReady() {

    }

    @Override
    public void onArgumentError(IllegalArgumentException e) {
        if (null != listener) {
            listener.onError(e.getMessage(), e);
        }
    }

    /**
     * Start streaming with the specify url
     *
     * @param url The url of the streaming server
     */
    public void start(final String url) {
        // A null or empty url does nothing and leaves any earlier encoderParams in place. Each
        // other call replaces encoderParams with a new EncoderParams around a new RtmpClient.
        if (!TextUtils.isEmpty(url)) {
            encoderParams = new EncoderParams(new RtmpClient(this));
            // startStreaming runs on the executor, so start() returns at once. The outcome is
            // reported through the callbacks above.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    encoderParams.startStreaming(url);
                }
            });
        }
    }

    /**
     * These queries return false, and the setters below do nothing, until start() has created the
     * encoderParams.
     */
    public boolean isOverlayShown() {
        return (null != encoderParams && encoderParams.isOverlayShown());
    }

    public boolean isEncoding() {
        return (null != encoderParams && encoderParams.isEncoding());
    }

    public boolean isVideoPaused() {
        return (null != encoderParams && encoderParams.isVideoPaused());
    }

    public boolean isMicMuted() {
        return (null != encoderParams && encoderParams.isMicMuted());
    }

    public void setOverlayShown(boolean shown) {
        if (null != encoderParams) {
            encoderParams.setOverlayShown(shown);
        }
    }

    public void setVideoPaused(boolean paused) {
        if (null != encoderParams) {
            encoderParams.setVideoPaused(paused);
        }
    }

    public void setMicMuted(boolean muted) {
        if (null != encoderParams) {
            encoderParams.setMicMuted(muted);
        }
    }

    /**
     * Start capture the screen of the mobile device and stream it to streaming
     * server.
     *
     * @param screenWidth  the screen width
     * @param screenHeight the screen height
     * @param resultCode   the result code which is returned from mediaProjection API
     * @param data         the intent data which is returned from mediaProjection API
     */
    public void startScreenCapture(int screenWidth, int screenHeight, int resultCode, Intent data) {
        // start() must have been called with a non-empty url first, because only that sets
        // encoderParams.
        if (null == encoderParams) {
            throw new IllegalArgumentException("Please connect first!!");
        }
        // get media projection manager
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // If this is null, nothing is started and no error is raised.
        MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        if (null != mediaProjection) {
            try {
                Bitmap loadBitmap = BaseFunction.loadLiveLogo(context);
                Logger.log("startStream", "width = " + screenWidth + ", height = " + screenHeight);

                // create screen encoder
                EncoderParams.RecordParams recordParams = new EncoderParams.RecordParams();
                recordParams.setContext(context);
                recordParams.setWidth(screenWidth);
                recordParams.setHeight(screenHeight);
                recordParams.setDensityDpi(context.getResources().getDisplayMetrics().densityDpi);
                // This takes the EGL context current on the calling thread. It is EGL_NO_CONTEXT
                // if none is current.
                recordParams.setEglContext(EGL14.eglGetCurrentContext());
                recordParams.setOverlayBitmap(loadBitmap);
                // The encoder objects are not stored here; only encoderParams is used afterwards.
                recordParams.setBitrate(DeviceUtils.getBitrate(5));
                recordParams.setWatermarkPosition(FrameFilter.WatermarkPosition.BOTTOM_RIGHT);
                new ScreenEncoder(encoderParams, mediaProjection, recordParams);

                // create audio encoder
                new AudioEncoder(encoderParams);
                encoderParams.startAudio();
                encoderParams.startVideo();
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.error("onActivityResult " + ex.getMessage());
                if (null != listener) {
                    listener.onError(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Stop the streaming and capture for the mobile device
     */
    public void stop() {
        // Does nothing if start() was never called with a non-empty url.
        if (null != encoderParams) {
            encoderParams.stop();
        }
    }
}
