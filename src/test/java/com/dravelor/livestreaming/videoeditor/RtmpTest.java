/*
 * Tests RtmpStreamer against an in-process RtmpServer created with port 0 and a temporary FLV file
 * that the test reads back. A ConnectionListener appends every state change and error to heard in
 * order, and most assertions compare that list, the server's commands, or its messages grouped by
 * type (9 video, 8 audio, 18 metadata). Shadows chosen per test with @Config count SurfaceTexture
 * releases, keep texture uploads, or make EGL initialization fail. publish() is the common path:
 * connect, wait for CONNECTED, start screen capture, then wait until both media streams flow.
 */
package com.dravelor.livestreaming.videoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.GLES20;

import com.dravelor.livestreaming.videoeditor.codec.WatermarkTexture;
import com.dravelor.livestreaming.videoeditor.connection.ConnectionListener;
import com.dravelor.livestreaming.videoeditor.connection.ConnectionState;
import com.dravelor.livestreaming.videoeditor.host.RtmpServer;
import com.dravelor.livestreaming.videoeditor.media.rtmp.RtmpClient;
import com.dravelor.livestreaming.videoeditor.render.GlTexture;
import com.dravelor.livestreaming.videoeditor.stream.RtmpStreamer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RtmpTest extends AppTest {
    /**
     * Holds ConnectionState values and exceptions in the order reported. Error messages are
     * dropped and only the exception is kept.
     */
    private final List<Object> heard = new ArrayList<>();
    private final ConnectionListener listener = new ConnectionListener() {
        @Override
        public void onStateChanged(ConnectionState state) {
            heard.add(state);
        }

        @Override
        public void onError(String message, Exception e) {
            heard.add(e);
        }
    };
    private RtmpServer server;
    private File flv;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new temp file and server, and both are closed and deleted after it.
        flv = File.createTempFile("rtmp", ".flv");
        server = new RtmpServer(0, flv);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        flv.delete();
    }

    /** Publishes as the live screens do: connect, then capture once the user has consented. */
    private RtmpStreamer publish() throws Exception {
        RtmpStreamer streamer = new RtmpStreamer(app, listener);
        streamer.start(server.getUrl("live2", "key-1"));
        waitUntil("publish accepted", 5000, () -> heard.contains(ConnectionState.CONNECTED));
        streamer.startScreenCapture(720, 1280, Activity.RESULT_OK, new Intent());
        // rising needs more than two messages and a last timestamp above that of message 1. Index
        // 1 skips message 0, the sequence header. Example: timestamps [0,0,33] pass, while [0,0]
        // does not.
        waitUntil("media with rising timestamps", 5000, () -> rising(received(9)) && rising(received(8)));
        return streamer;
    }

    /**
     * Filters the server's messages by type, keeping their arrival order.
     */
    private List<RtmpServer.Message> received(int type) {
        List<RtmpServer.Message> found = new ArrayList<>();
        for (RtmpServer.Message m : server.getMessages()) {
            if (m.type == type) {
                found.add(m);
            }
        }
        return found;
    }

    private static boolean rising(List<RtmpServer.Message> media) {
        return media.size() > 2 && media.get(media.size() - 1).timestamp > media.get(1).timestamp;
    }

    private int count(int type) {
        return received(type).size();
    }

    private static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** Counts the SurfaceTextures released. */
    @Implements(SurfaceTexture.class)
    public static class CountedTexture extends ShadowSurfaceTexture {
        /**
         * Static, so it counts releases made since the class was loaded, not per streamer.
         */
        static final AtomicInteger released = new AtomicInteger();

        @Implementation
        protected void release() {
            // Replaces release with nothing but the increment.
            released.incrementAndGet();
        }
    }

    /** Keeps the pixels last uploaded with glTexImage2D. */
    @Implements(GLES20.class)
    public static class TexUpload extends ShadowGLES20 {
        /**
         * Each upload overwrites this, so only the last one is kept.
         */
        static Buffer pixels;

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalFormat, int width, int height,
                                           int border, int format, int type, Buffer data) {
            pixels = data;
        }
    }

    /** A GL driver that cannot be initialized. */
    @Implements(EGL14.class)
    public static class FailingEgl extends ShadowEGL14 {
        @Implementation
        protected static boolean eglInitialize(EGLDisplay display, int[] major, int majorOffset, int[] minor, int minorOffset) {
            // Reports every EGL initialization as failed.
            return false;
        }
    }

    @Test
    @Config(shadows = CountedTexture.class)
    public void publishesScreenAndMicrophone() throws Exception {
        RtmpStreamer streamer = publish();
        // The exact list shows there was no error and no other state before publishing.
        assertEquals(List.of(ConnectionState.CONNECTING, ConnectionState.CONNECTED), heard);
        assertEquals(List.of("connect", "releaseStream", "FCPublish", "createStream", "publish"), server.getCommands());
        assertEquals("live2", server.getApp());
        assertEquals("key-1", server.getStreamKey());

        // There is exactly one metadata message: an AMF name followed by an object. readAmf gives
        // numbers as Double, so width is compared with 720.0.
        List<RtmpServer.Message> meta = received(18);
        assertEquals(1, meta.size());
        ByteBuffer data = ByteBuffer.wrap(meta.get(0).data);
        assertEquals("onMetaData", RtmpClient.readAmf(data));
        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> props = (java.util.Map<String, Object>) RtmpClient.readAmf(data);
        assertEquals(720.0, props.get("width"));
        assertEquals(1280.0, props.get("height"));
        assertEquals(7.0, props.get("videocodecid"));
        assertEquals(10.0, props.get("audiocodecid"));

        List<RtmpServer.Message> video = received(9);
        // AVC sequence header: key frame, AVCDecoderConfigurationRecord with the encoder's SPS and PPS
        assertEquals(0x17, video.get(0).data[0]);
        assertEquals(0, video.get(0).data[1]);
        assertEquals(1, video.get(0).data[5]);
        assertEquals(0x42, video.get(0).data[6]);
        assertEquals(0x17, video.get(1).data[0]);
        // In audio and video alike, the first message has 0 as its second byte and later ones have
        // 1, as the loop below checks. The loop also checks that timestamps never go backward.
        List<RtmpServer.Message> audio = received(8);
        assertEquals((byte) 0xAF, audio.get(0).data[0]);
        assertEquals(0, audio.get(0).data[1]);
        assertEquals(0x12, audio.get(0).data[2]);
        assertEquals(0x08, audio.get(0).data[3]);
        for (List<RtmpServer.Message> media : List.of(video, audio)) {
            for (int i = 1; i < media.size(); i++) {
                assertEquals(1, media.get(i).data[1]);
                assertTrue(media.get(i).timestamp >= media.get(i - 1).timestamp);
            }
        }
        streamer.stop();
        waitUntil("stopped", 5000, () -> heard.contains(ConnectionState.STOPPED));
        // After stop, the FLV file starts with its signature and must be longer than 13 + 10 * 11
        // = 123 bytes.
        byte[] file = Files.readAllBytes(flv.toPath());
        assertEquals("FLV", new String(file, 0, 3));
        assertTrue(file.length > 13 + 10 * 11);
        // Exactly one screen SurfaceTexture is released once streaming stops.
        waitUntil("screen texture released", 3000, () -> CountedTexture.released.get() == 1);
    }

    @Test
    public void captureWithoutAVideoEncoderReportsAnError() throws Exception {
        RtmpStreamer streamer = new RtmpStreamer(app, listener);
        streamer.start(server.getUrl("live2", "key-1"));
        waitUntil("publish accepted", 5000, () -> heard.contains(ConnectionState.CONNECTED));
        // Clearing the shadowed codec list leaves no encoder. The error is heard before
        // startScreenCapture returns, and stop still works afterward.
        ShadowMediaCodecList.reset();
        streamer.startScreenCapture(720, 1280, Activity.RESULT_OK, new Intent());
        assertTrue(heard.get(heard.size() - 1) instanceof IllegalArgumentException);
        streamer.stop();
        waitUntil("stopped", 5000, () -> heard.contains(ConnectionState.STOPPED));
    }

    @Test
    @Config(shadows = FailingEgl.class)
    public void captureSetupFailureStopsTheStream() throws Exception {
        // Collects anything thrown uncaught on any thread, so a failed EGL setup must end the
        // stream through the listener instead of crashing a thread. The finally block restores the
        // previous handler.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            RtmpStreamer streamer = new RtmpStreamer(app, listener);
            streamer.start(server.getUrl("live2", "key-1"));
            waitUntil("publish accepted", 5000, () -> heard.contains(ConnectionState.CONNECTED));
            streamer.startScreenCapture(720, 1280, Activity.RESULT_OK, new Intent());
            sleep(300);
            waitUntil("stopped", 5000, () -> heard.contains(ConnectionState.STOPPED));
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    @Config(shadows = TexUpload.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pauseCoverIsUploadedAsRgba() {
        // A 64x36 cover whose first pixel has different red and blue values, so a swap of those
        // channels would be caught.
        WatermarkTexture cover = new WatermarkTexture(app, new GlTexture(GlTexture.GlTextureType.TEXTURE_2D), 64, 36);
        int argb = ReflectionHelpers.<Bitmap>getField(cover, "bitmap").getPixel(0, 0);
        assertTrue(Color.red(argb) != Color.blue(argb));
        // The first int is read in the buffer's own byte order, and its bytes must come out R, G,
        // B, A. Example: ARGB 0xFF102030 must give the bytes {0x10, 0x20, 0x30, 0xFF}.
        IntBuffer pixels = (IntBuffer) TexUpload.pixels;
        byte[] bytes = ByteBuffer.allocate(4).order(pixels.order()).putInt(pixels.get(0)).array();
        assertArrayEquals(new byte[]{(byte) Color.red(argb), (byte) Color.green(argb), (byte) Color.blue(argb),
                (byte) Color.alpha(argb)}, bytes);
    }

    @Test
    public void pauseMuteWatermarkAndStop() throws Exception {
        RtmpStreamer streamer = publish();
        assertTrue(streamer.isEncoding());
        assertTrue(streamer.isOverlayShown());

        streamer.setVideoPaused(true);
        assertTrue(streamer.isVideoPaused());
        int video = count(9);
        // While video is paused, cover frames keep coming: at least 5 more within 3 s.
        assertTrue("the pause cover goes on being sent", server.awaitMessages(9, video + 5, 3000));

        streamer.setMicMuted(true);
        assertTrue(streamer.isMicMuted());
        // The first 300 ms lets audio already in flight arrive. Over the next 500 ms the audio
        // count must stay the same while video keeps growing.
        sleep(300);
        int audio = count(8);
        video = count(9);
        sleep(500);
        assertEquals(audio, count(8));
        assertTrue(count(9) > video);
        streamer.setMicMuted(false);
        // Unmuting brings back at least 5 more audio messages within 3 s.
        assertTrue(server.awaitMessages(8, audio + 5, 3000));
        streamer.setVideoPaused(false);
        assertFalse(streamer.isVideoPaused());

        streamer.setOverlayShown(false);
        assertFalse(streamer.isOverlayShown());
        streamer.setOverlayShown(true);
        assertTrue(streamer.isOverlayShown());

        streamer.stop();
        waitUntil("stopped", 5000, () -> heard.contains(ConnectionState.STOPPED));
        // Stopping sends FCUnpublish and deleteStream, ends publishing on the server, and nothing
        // more arrives in the following 300 ms.
        assertTrue(server.getCommands().containsAll(List.of("FCUnpublish", "deleteStream")));
        assertFalse(server.isPublishing());
        assertFalse(streamer.isEncoding());
        int total = server.getMessages().size();
        sleep(300);
        assertEquals(total, server.getMessages().size());
    }

    @Test
    public void ingestClosingTheConnectionIsReported() throws Exception {
        publish();
        // Closing the server ends the connection. heard then holds exactly three states, with no
        // error and no STOPPED.
        server.close();
        waitUntil("disconnected", 5000, () -> heard.contains(ConnectionState.DISCONNECTED));
        assertEquals(List.of(ConnectionState.CONNECTING, ConnectionState.CONNECTED, ConnectionState.DISCONNECTED), heard);
    }

    @Test
    public void unreachableOrBadUrlReportsAnError() throws Exception {
        // Binds port 0 to get a free port, then closes the socket so nothing listens there.
        // Connecting to it fails with a SocketException right after CONNECTING.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        RtmpStreamer streamer = new RtmpStreamer(app, listener);
        streamer.start("rtmp://127.0.0.1:" + closedPort + "/live2/key");
        waitUntil("connection error", 5000, () -> heard.size() == 2);
        assertEquals(ConnectionState.CONNECTING, heard.get(0));
        assertTrue(heard.get(1) instanceof java.net.SocketException);

        heard.clear();
        // A URL with no stream-key segment yields only an IllegalArgumentException, with no
        // CONNECTING before it. Afterward no thread named RtmpSender or RtmpReader may remain.
        new RtmpStreamer(app, listener).start("rtmp://127.0.0.1/no-stream-key");
        waitUntil("argument error", 5000, () -> !heard.isEmpty());
        assertTrue(heard.get(0) instanceof IllegalArgumentException);
        assertEquals(1, heard.size());
        waitUntil("no RTMP thread left", 3000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().matches("Rtmp(Sender|Reader)")));
        assertFalse(streamer.isEncoding());
    }
}
