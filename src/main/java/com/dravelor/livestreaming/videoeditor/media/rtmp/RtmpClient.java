/*
 * Publishes H.264 and AAC encoder output to an RTMP server. connect parses the url and creates a
 * single-thread sender executor. open runs on that executor: it performs the handshake, sends Set
 * Chunk Size and connect, and starts a reader thread whose handleMessage answers pings, sends
 * acknowledgements and steps through releaseStream, FCPublish, createStream and publish. When the
 * server reports NetStream.Publish.Start, publishing is set and the metadata and codec headers are
 * queued. Formats and frames are copied on the caller's thread and queued on the sender, so media
 * leaves in call order. send holds writeLock because the reader also writes, and stop, a failure
 * or a remote close ends the session.
 */
package com.dravelor.livestreaming.videoeditor.media.rtmp;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RTMP publisher: handshake, AMF0 connect/createStream/publish, then onMetaData and FLV-style H.264
 * and AAC messages. Socket work runs on a sender thread and a reader thread; Listener callbacks are
 * posted to the main looper.
 */
public class RtmpClient {
    /**
     * Groups are the host, an optional port of up to five digits, the app, and the stream key,
     * which is everything after the app and may contain slashes.
     */
    private static final Pattern URL = Pattern.compile("rtmp://([^/:]+)(?::(\\d{1,5}))?/([^/]+)/(.+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Outgoing chunk size, announced right after the handshake; the output buffer is 64 bytes
     * larger so that a chunk and its header fit.
     */
    private static final int CHUNK_SIZE = 4096;
    private static final int SET_CHUNK_SIZE = 1, ACK = 3, USER_CONTROL = 4, WINDOW_ACK = 5;
    private static final int AUDIO = 8, VIDEO = 9, DATA = 18, COMMAND = 20;
    private static final int CS_CONTROL = 2, CS_COMMAND = 3, CS_AUDIO = 4, CS_DATA = 5, CS_VIDEO = 6, CS_STREAM = 8;
    /**
     * Matched against the transaction id of _result and _error replies in handleMessage;
     * releaseStream, FCPublish and the unpublish commands use 2, 3, 6 and 7, and their replies are
     * not checked.
     */
    private static final int TX_CONNECT = 1, TX_CREATE_STREAM = 4, TX_PUBLISH = 5;

    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The sender and the reader thread both write to out, so every message is written whole under
     * this lock, and closeSocket clears out under it.
     */
    private final Object writeLock = new Object();
    /**
     * Non-null from connect until stop or shutDown takes it; connect refuses to start while it is
     * set.
     */
    private ExecutorService sender;
    private Socket socket;
    private OutputStream out;
    private String app, streamKey, tcUrl;
    private volatile boolean publishing, closing;
    /**
     * Stays 128 until the Set Chunk Size message has been sent in open.
     */
    private int outChunkSize = 128, streamId;
    /**
     * bytesIn counts every byte the reader takes, and an acknowledgement goes out each time it has
     * grown by windowAck since lastAck; rateBytes and rateStart give the per-second send rate, and
     * bytesOut the total.
     */
    private long windowAck = 2500000, bytesIn, lastAck, bytesOut, rateBytes, rateStart;
    // Touched only on the sender thread.
    private MediaFormat videoFormat, audioFormat;
    /**
     * Parameter sets without start codes, plus the AudioSpecificConfig, kept until the headers can
     * be sent.
     */
    private byte[] sps, pps, asc;
    private boolean videoHeaderSent, audioHeaderSent, metaDataSent, started;
    /**
     * -1 until timestamp sees the first media buffer.
     */
    private long firstPtsUs;

    public RtmpClient(Listener listener) {
        this.listener = listener;
    }

    public void connect(String url) {
        final Matcher m = url == null ? null : URL.matcher(url.trim());
        // The regex allows five port digits, so 70000 matches but is rejected here; a missing port
        // means 1935.
        if (m == null || !m.matches() || Integer.parseInt(m.group(2) == null ? "1935" : m.group(2)) > 65535) {
            post(() -> listener.onArgumentError(new IllegalArgumentException("Invalid RTMP url: " + url)));
            return;
        }
        // Checked and created under the same lock that stop and shutDown use to take sender, so
        // two connects cannot both start a session.
        synchronized (this) {
            if (sender != null) {
                post(() -> listener.onStateError(new IllegalStateException("RTMP client is already connected")));
                return;
            }
            sender = Executors.newSingleThreadExecutor(r -> {
                final Thread t = new Thread(r, "RtmpSender");
                // A daemon thread, so a stuck socket does not keep the process alive.
                t.setDaemon(true);
                return t;
            });
        }
        final String host = m.group(1);
        final int port = m.group(2) == null ? 1935 : Integer.parseInt(m.group(2));
        app = m.group(3);
        streamKey = m.group(4);
        // The port appears in tcUrl only if the url gave one.
        tcUrl = "rtmp://" + host + (m.group(2) == null ? "" : ":" + port) + "/" + app;
        // Per-session state is reset because the client can connect again after a stop.
        closing = false;
        publishing = false;
        videoHeaderSent = audioHeaderSent = metaDataSent = started = false;
        firstPtsUs = -1;
        post(() -> listener.onConnecting(url));
        // open runs on the sender, so a connect or handshake failure reaches fail through submit.
        submit(() -> open(host, port));
    }

    public boolean isPublishing() {
        return publishing;
    }

    public void setVideoFormat(final MediaFormat format) {
        // Queued on the sender so the format is in place before later frames. If already
        // publishing, the metadata (which needs both formats) and the video header are sent, each
        // at most once.
        submit(() -> {
            videoFormat = format;
            takeParameterSets(format.getByteBuffer("csd-0"));
            takeParameterSets(format.getByteBuffer("csd-1"));
            if (publishing) {
                sendMetaData();
                sendVideoHeader();
            }
        });
    }

    public void setAudioFormat(final MediaFormat format) {
        submit(() -> {
            audioFormat = format;
            final ByteBuffer csd = format.getByteBuffer("csd-0");
            if (csd != null) {
                // The encoder's csd-0 is used as it is; otherwise a config is built from the
                // format, unless one is already known.
                asc = copy(csd, csd.position(), csd.remaining());
            } else if (asc == null) {
                // AAC-LC AudioSpecificConfig from rate and channels
                final int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
                // Index 4 is the 44100 entry, used when the rate is not in the table.
                int index = 4;
                for (int i = 0; i < rates.length; i++) {
                    if (rates[i] == getInt(format, MediaFormat.KEY_SAMPLE_RATE, 44100)) {
                        index = i;
                    }
                }
                final int channels = getInt(format, MediaFormat.KEY_CHANNEL_COUNT, 1);
                // The top five bits hold object type 2, followed by the four-bit rate index and
                // the channel count; e.g. 44100 Hz stereo gives index 4 and the bytes 0x12, 0x10.
                asc = new byte[]{(byte) (0x10 | index >> 1), (byte) ((index & 1) << 7 | channels << 3)};
            }
            if (publishing) {
                sendMetaData();
                sendAudioHeader();
            }
        });
    }

    public void writeVideo(ByteBuffer data, MediaCodec.BufferInfo info) {
        // Copied on the caller's thread because the task runs later, by which time the codec may
        // have reused data.
        final byte[] frame = copy(data, info.offset, info.size);
        final int flags = info.flags;
        final long pts = info.presentationTimeUs;
        submit(() -> {
            final boolean config = (flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            // Parameter sets are taken from config buffers and, until the header is out, from
            // ordinary frames too, in case the encoder puts them inline.
            if (config || !videoHeaderSent) {
                takeParameterSets(ByteBuffer.wrap(frame));
            }
            if (!publishing) {
                return;
            }
            // Frames are dropped until the header can be sent, so no frame goes out ahead of the
            // SPS and PPS.
            sendVideoHeader();
            if (config || !videoHeaderSent) {
                return;
            }
            final boolean key = (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            final ByteArrayOutputStream tag = new ByteArrayOutputStream(frame.length + 16);
            // Tag header: the first byte tells key frames from other frames, then packet type 1
            // for NAL unit data (the header uses 0), then a three-byte composition offset of 0.
            tag.write(key ? 0x17 : 0x27);
            tag.write(1);
            tag.write(0);
            tag.write(0);
            tag.write(0);
            // Each NAL unit is written with a four-byte length in place of its start code; types
            // 7, 8 and 9 are left out, and the SPS and PPS travel in the header instead.
            for (int[] nal : splitNals(frame)) {
                final int type = frame[nal[0]] & 0x1f;
                if (type != 7 && type != 8 && type != 9) {
                    writeInt(tag, nal[1] - nal[0]);
                    tag.write(frame, nal[0], nal[1] - nal[0]);
                }
            }
            // More than the 5 header bytes means at least one NAL unit was kept.
            if (tag.size() > 5) {
                sendMedia(CS_VIDEO, VIDEO, timestamp(pts), tag.toByteArray());
            }
        });
    }

    public void writeAudio(ByteBuffer data, MediaCodec.BufferInfo info) {
        final byte[] frame = copy(data, info.offset, info.size);
        final int flags = info.flags;
        final long pts = info.presentationTimeUs;
        submit(() -> {
            // A config buffer replaces asc and is sent as the header if publishing, but it is
            // never sent as a frame.
            if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                asc = frame;
                if (publishing) {
                    sendAudioHeader();
                }
                return;
            }
            if (!publishing || frame.length == 0) {
                return;
            }
            sendAudioHeader();
            // Frames that arrive before the audio header is sent are dropped; each sent frame is
            // prefixed with 0xAF and packet type 1, while the header uses 0.
            if (audioHeaderSent) {
                final byte[] tag = new byte[frame.length + 2];
                tag[0] = (byte) 0xAF;
                tag[1] = 1;
                System.arraycopy(frame, 0, tag, 2, frame.length);
                sendMedia(CS_AUDIO, AUDIO, timestamp(pts), tag);
            }
        });
    }

    public void stop() {
        final ExecutorService s;
        // sender is taken under the lock, so only one of stop and shutDown ends the session; if
        // there is none to take, onStopped is still posted.
        synchronized (this) {
            s = sender;
            sender = null;
        }
        if (s == null) {
            post(listener::onStopped);
            return;
        }
        // Set before anything closes, so the errors that closing causes are ignored by fail.
        closing = true;
        // If not yet publishing, the socket is closed at once, which makes a pending connect or
        // read throw so the queued work ends quickly.
        if (!publishing) {
            closeSocket();
        }
        try {
            // When publishing, this task runs after all queued media and sends FCUnpublish and
            // deleteStream before closing; a rejected task means the executor is already shut
            // down.
            s.execute(() -> {
                if (publishing) {
                    publishing = false;
                    try {
                        command(CS_COMMAND, 0, "FCUnpublish", 6, null, streamKey);
                        command(CS_COMMAND, 0, "deleteStream", 7, null, (double) streamId);
                    } catch (IOException e) {
                        Logger.warn("RTMP unpublish: " + e.getMessage());
                    }
                }
                closeSocket();
                post(listener::onStopped);
            });
        } catch (RejectedExecutionException e) {
            closeSocket();
            post(listener::onStopped);
        }
        // shutdown lets the queued tasks finish but accepts no new ones.
        s.shutdown();
    }

    private void open(String host, int port) throws IOException {
        final Socket s = new Socket();
        // Stored before connecting so that closeSocket can abort a connect still waiting out its
        // 10 s timeout.
        socket = s;
        s.connect(new InetSocketAddress(host, port), 10000);
        // Nagle's algorithm is turned off so small control and media messages are not held back.
        s.setTcpNoDelay(true);
        // Counts every byte read, for the acknowledgement window in readLoop.
        final DataInputStream in = new DataInputStream(new FilterInputStream(s.getInputStream()) {
            @Override
            public int read() throws IOException {
                final int b = super.read();
                bytesIn += b < 0 ? 0 : 1;
                return b;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                final int n = super.read(b, off, len);
                bytesIn += Math.max(n, 0);
                return n;
            }
        });
        out = new BufferedOutputStream(s.getOutputStream(), CHUNK_SIZE + 64);
        // Handshake: send C0+C1, check the server's version byte, echo S1 back as C2, then read
        // and discard S2.
        out.write(handshakePacket());
        out.flush();
        if (in.readUnsignedByte() != 3) {
            throw new IOException("Unsupported RTMP version");
        }
        final byte[] s1 = new byte[1536];
        in.readFully(s1);
        out.write(s1);
        out.flush();
        in.readFully(new byte[1536]);
        final ByteArrayOutputStream size = new ByteArrayOutputStream();
        writeInt(size, CHUNK_SIZE);
        // The chunk size changes only after this message is out, so the message itself is chunked
        // at 128; its 4-byte body fits either way.
        send(CS_CONTROL, SET_CHUNK_SIZE, 0, 0, size.toByteArray());
        outChunkSize = CHUNK_SIZE;
        // Insertion order is kept, so the connect object's properties are written in this order.
        final Map<String, Object> props = new LinkedHashMap<>();
        props.put("app", app);
        props.put("type", "nonprivate");
        props.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
        props.put("tcUrl", tcUrl);
        props.put("fpad", false);
        props.put("capabilities", 239.0);
        props.put("audioCodecs", 3575.0);
        props.put("videoCodecs", 252.0);
        props.put("videoFunction", 1.0);
        command(CS_COMMAND, 0, "connect", TX_CONNECT, props);
        // The reader starts after connect is sent, and the server's reply drives the rest of the
        // setup.
        final Thread reader = new Thread(() -> readLoop(in), "RtmpReader");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop(DataInputStream in) {
        final ChunkReader reader = new ChunkReader(in);
        try {
            while (true) {
                // A null message means the server closed the stream; the EOFException routes it to
                // the remote-close branch below.
                final byte[] msg = reader.next();
                if (msg == null) {
                    throw new EOFException("Server closed the connection");
                }
                handleMessage(reader.type, msg);
                // Acknowledges once bytesIn has grown by a full window since the last ack, e.g.
                // after 2,500,010 bytes with the default 2,500,000 window.
                if (bytesIn - lastAck >= windowAck) {
                    lastAck = bytesIn;
                    final ByteArrayOutputStream ack = new ByteArrayOutputStream();
                    writeInt(ack, (int) bytesIn);
                    send(CS_CONTROL, ACK, 0, 0, ack.toByteArray());
                }
            }
        } catch (IOException | RuntimeException e) {
            // A remote close while not closing reports onDisconnected; any other error, or an EOF
            // during stop, goes to fail, which ignores it while closing.
            if (e instanceof EOFException && !closing) {
                shutDown(null);
            } else {
                fail(e);
            }
        }
    }

    private void handleMessage(int type, byte[] msg) throws IOException {
        final ByteBuffer in = ByteBuffer.wrap(msg);
        if (type == WINDOW_ACK) {
            // The window size is read as an unsigned 32-bit value.
            windowAck = in.getInt() & 0xffffffffL;
        } else if (type == USER_CONTROL && in.getShort() == 6) {
            // Event 6 from the server is answered with the same payload and event type 7.
            final byte[] pong = msg.clone();
            pong[1] = 7;
            send(CS_CONTROL, USER_CONTROL, 0, 0, pong);
        } else if (type == COMMAND) {
            // Command layout is the name, the transaction id, then the arguments; the status code
            // is the code property of the last argument when that is an object, otherwise the last
            // argument itself.
            final String name = String.valueOf(readAmf(in));
            final int tx = ((Number) readAmf(in)).intValue();
            final List<Object> args = new ArrayList<>();
            while (in.hasRemaining()) {
                args.add(readAmf(in));
            }
            final Object last = args.isEmpty() ? null : args.get(args.size() - 1);
            final Object code = last instanceof Map ? ((Map<?, ?>) last).get("code") : last;
            Logger.log("RTMP", name + " " + tx + " " + code);
            if ("_result".equals(name) && tx == TX_CONNECT) {
                if (!"NetConnection.Connect.Success".equals(code)) {
                    throw new IOException("RTMP connect rejected: " + code);
                }
                // Connect accepted: releaseStream and FCPublish go out for the key, then
                // createStream.
                command(CS_COMMAND, 0, "releaseStream", 2, null, streamKey);
                command(CS_COMMAND, 0, "FCPublish", 3, null, streamKey);
                // The cast passes one null argument, written as AMF null; without it args itself
                // would be null and the loop in commandBody would throw.
                command(CS_COMMAND, 0, "createStream", TX_CREATE_STREAM, (Object) null);
                post(listener::onReady);
            } else if ("_result".equals(name) && tx == TX_CREATE_STREAM) {
                // The last argument of the createStream result is the new message stream id;
                // publish is sent on that stream as a live publish.
                streamId = ((Number) last).intValue();
                command(CS_STREAM, streamId, "publish", TX_PUBLISH, null, streamKey, "live");
            } else if ("_error".equals(name) && (tx == TX_CONNECT || tx == TX_CREATE_STREAM || tx == TX_PUBLISH)) {
                // Throwing here ends readLoop, and fail turns it into onIoError.
                throw new IOException("RTMP command failed: " + code);
            } else if ("onStatus".equals(name) && "NetStream.Publish.Start".equals(code)) {
                publishing = true;
                // The headers are queued on the sender so they go out ahead of any media queued
                // later.
                submit(() -> {
                    sendMetaData();
                    sendVideoHeader();
                    sendAudioHeader();
                });
                post(() -> listener.onConnected(String.valueOf(code)));
            } else if ("onStatus".equals(name) && String.valueOf(code).matches(".*(Error|Failed|BadName|Rejected).*")) {
                // Any other status code containing one of these words aborts the session.
                throw new IOException("RTMP publish failed: " + code);
            }
        }
    }

    private void sendMetaData() throws IOException {
        // Sent once, and only when both formats are known.
        if (metaDataSent || videoFormat == null || audioFormat == null) {
            return;
        }
        final Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("duration", 0.0);
        meta.put("width", (double) getInt(videoFormat, MediaFormat.KEY_WIDTH, 0));
        meta.put("height", (double) getInt(videoFormat, MediaFormat.KEY_HEIGHT, 0));
        // Data rates are in kbit/s: 8,000,000 bit/s becomes 8000.0.
        meta.put("videodatarate", getInt(videoFormat, MediaFormat.KEY_BIT_RATE, 0) / 1000.0);
        meta.put("framerate", (double) getInt(videoFormat, MediaFormat.KEY_FRAME_RATE, 0));
        meta.put("videocodecid", 7.0);
        meta.put("audiodatarate", getInt(audioFormat, MediaFormat.KEY_BIT_RATE, 0) / 1000.0);
        meta.put("audiosamplerate", (double) getInt(audioFormat, MediaFormat.KEY_SAMPLE_RATE, 44100));
        meta.put("audiosamplesize", 16.0);
        meta.put("stereo", getInt(audioFormat, MediaFormat.KEY_CHANNEL_COUNT, 1) > 1);
        meta.put("audiocodecid", 10.0);
        // Body: the @setDataFrame and onMetaData strings, then an ECMA array (marker 8, a 32-bit
        // count, then the properties).
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeAmf(body, "@setDataFrame");
        writeAmf(body, "onMetaData");
        body.write(8);
        writeInt(body, meta.size());
        writeProperties(body, meta);
        send(CS_DATA, DATA, streamId, 0, body.toByteArray());
        metaDataSent = true;
    }

    private void sendVideoHeader() throws IOException {
        // sps needs at least 4 bytes because bytes 1 to 3 are copied into the record.
        if (videoHeaderSent || sps == null || pps == null || sps.length < 4) {
            return;
        }
        final ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // Decoder configuration: key-frame tag byte, packet type 0, composition offset 0, version
        // 1 and sps[1..3], then one SPS and one PPS, each with a two-byte length.
        tag.write(new byte[]{0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], (byte) 0xFF, (byte) 0xE1});
        tag.write(sps.length >> 8);
        tag.write(sps.length);
        tag.write(sps);
        tag.write(1);
        tag.write(pps.length >> 8);
        tag.write(pps.length);
        tag.write(pps);
        send(CS_VIDEO, VIDEO, streamId, 0, tag.toByteArray());
        videoHeaderSent = true;
    }

    private void sendAudioHeader() throws IOException {
        if (audioHeaderSent || asc == null) {
            return;
        }
        final byte[] tag = new byte[asc.length + 2];
        // 0xAF, then packet type 0 (left at 0 by the new array), then the config.
        tag[0] = (byte) 0xAF;
        System.arraycopy(asc, 0, tag, 2, asc.length);
        send(CS_AUDIO, AUDIO, streamId, 0, tag);
        audioHeaderSent = true;
    }

    private void sendMedia(int csid, int type, int timestamp, byte[] body) throws IOException {
        // Media still queued when closing is set is dropped.
        if (closing) {
            return;
        }
        send(csid, type, streamId, timestamp, body);
        if (!started) {
            started = true;
            post(listener::onStart);
        }
        final long now = System.currentTimeMillis();
        // Reports once per second; e.g. 500,000 bytes over 1,250 ms gives 400,000 bytes per
        // second. While rateStart is still 0, the first call reports at once and starts the
        // window.
        if (now - rateStart >= 1000) {
            final double rate = rateBytes * 1000.0 / Math.max(1, now - rateStart);
            final double total = bytesOut;
            post(() -> {
                listener.onSendRate(rate);
                listener.onSendBytes(total);
            });
            rateStart = now;
            rateBytes = 0;
        }
    }

    /** Milliseconds since the first media buffer (audio or video). */
    private int timestamp(long ptsUs) {
        // Audio and video share one origin, so their timestamps line up; e.g. a first pts of
        // 5,000,000 µs and a later one of 5,040,000 µs give 40 ms, and a buffer earlier than the
        // origin clamps to 0.
        if (firstPtsUs < 0) {
            firstPtsUs = ptsUs;
        }
        return (int) Math.max(0, (ptsUs - firstPtsUs) / 1000);
    }

    /** Keeps the SPS and PPS found among the Annex-B NAL units of buf. */
    private void takeParameterSets(ByteBuffer buf) {
        if (buf == null) {
            return;
        }
        // copy works on a duplicate, so the position of the format's buffer is left alone.
        final byte[] data = copy(buf, buf.position(), buf.remaining());
        for (int[] nal : splitNals(data)) {
            final int type = data[nal[0]] & 0x1f;
            if (type == 7) {
                sps = java.util.Arrays.copyOfRange(data, nal[0], nal[1]);
            } else if (type == 8) {
                pps = java.util.Arrays.copyOfRange(data, nal[0], nal[1]);
            }
        }
    }

    /** Start/end offsets of the NAL units in an Annex-B buffer (the whole buffer if it has no start code). */
    private static List<int[]> splitNals(byte[] d) {
        final List<int[]> nals = new ArrayList<>();
        int start = -1;
        int i = 0;
        while (i + 2 < d.length) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                if (start >= 0) {
                    // A four-byte start code is handled by leaving its extra leading zero out of
                    // the previous unit; e.g. in 00 00 00 01 67 … 00 00 01 68 …, the first unit
                    // starts at offset 4.
                    nals.add(new int[]{start, i > 0 && d[i - 1] == 0 ? i - 1 : i});
                }
                i += 3;
                start = i;
            } else {
                i++;
            }
        }
        // With no start code, the whole buffer is one unit; an empty buffer gives no units.
        if (start < 0 && d.length > 0) {
            start = 0;
        }
        if (start >= 0 && start < d.length) {
            nals.add(new int[]{start, d.length});
        }
        return nals;
    }

    private void command(int csid, int msgStream, String name, int tx, Object... args) throws IOException {
        // Commands always carry timestamp 0.
        send(csid, COMMAND, msgStream, 0, commandBody(name, tx, args));
    }

    private void send(int csid, int type, int msgStream, int timestamp, byte[] body) throws IOException {
        synchronized (writeLock) {
            final OutputStream o = out;
            // out is null after closeSocket, so a late send fails with a SocketException instead
            // of writing.
            if (o == null) {
                throw new SocketException("Socket is closed");
            }
            final int size = writeMessage(o, outChunkSize, csid, type, msgStream, timestamp, body);
            bytesOut += size;
            rateBytes += size;
        }
    }

    /** C0+C1 (or S0+S1) of the handshake: version 3, time and zero fields, random bytes. */
    public static byte[] handshakePacket() {
        // One version byte and 1536 bytes of C1, whose time and zero fields (bytes 1 to 8) are
        // zeroed.
        final byte[] packet = new byte[1537];
        new Random().nextBytes(packet);
        packet[0] = 3;
        for (int i = 1; i < 9; i++) {
            packet[i] = 0;
        }
        return packet;
    }

    /** The AMF0 body of a command message: name, transaction id, then the arguments. */
    public static byte[] commandBody(String name, double tx, Object... args) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeAmf(body, name);
        // The id is written as an AMF number, which is always a double.
        writeAmf(body, tx);
        for (Object arg : args) {
            writeAmf(body, arg);
        }
        return body.toByteArray();
    }

    /** Writes one message: a type 0 chunk header, then type 3 headers between chunks; returns the bytes written. */
    public static int writeMessage(OutputStream o, int chunkSize, int csid, int type, int msgStream, int timestamp,
                                   byte[] body) throws IOException {
        // A timestamp of 0xFFFFFF or more puts that marker in the 3-byte field and the full value
        // in 4 extra bytes, which are repeated after every type 3 header.
        final boolean extended = timestamp >= 0xFFFFFF;
        final ByteArrayOutputStream h = new ByteArrayOutputStream(16);
        // A one-byte basic header, so csid must be below 64; the ids used here are 2 to 8.
        h.write(csid);
        writeInt24(h, extended ? 0xFFFFFF : timestamp);
        writeInt24(h, body.length);
        h.write(type);
        // The message stream id is little-endian, unlike the other header fields.
        writeInt(h, Integer.reverseBytes(msgStream));
        if (extended) {
            writeInt(h, timestamp);
        }
        h.writeTo(o);
        // The pos == 0 condition makes an empty body still send its header once; e.g. a
        // 10,000-byte body at 4096 goes out as 4096, 4096 and 1808 bytes, with two type 3 headers
        // between them.
        for (int pos = 0; pos < body.length || pos == 0; pos += chunkSize) {
            if (pos > 0) {
                o.write(0xC0 | csid);
                if (extended) {
                    o.write(timestamp >>> 24);
                    o.write(timestamp >> 16);
                    o.write(timestamp >> 8);
                    o.write(timestamp);
                }
            }
            o.write(body, pos, Math.min(chunkSize, body.length - pos));
            if (body.length == 0) {
                break;
            }
        }
        o.flush();
        // The count covers the type 0 header and the body, but not the type 3 headers.
        return h.size() + body.length;
    }

    private void submit(IoTask task) {
        final ExecutorService s = sender;
        // With no session, the task is dropped.
        if (s == null) {
            return;
        }
        try {
            s.execute(() -> {
                try {
                    // Any IO or runtime failure in a task ends the session through fail.
                    task.run();
                } catch (IOException | RuntimeException e) {
                    fail(e);
                }
            });
        } catch (RejectedExecutionException e) {
            Logger.warn("RTMP task dropped after stop");
        }
    }

    private void fail(Exception e) {
        // Errors during closing come from the closed socket and are dropped.
        if (closing) {
            return;
        }
        Logger.error("RTMP error", e);
        shutDown(e);
    }

    /** Ends the session after a failure (e) or a remote close (null). */
    private void shutDown(final Exception e) {
        final ExecutorService s;
        synchronized (this) {
            // Only the first caller gets past this check; stop and shutDown both set closing and
            // take sender under this lock.
            if (closing) {
                return;
            }
            closing = true;
            publishing = false;
            s = sender;
            sender = null;
        }
        if (s != null) {
            // Queued tasks still run, but sendMedia returns early and send throws, which fail then
            // ignores.
            s.shutdown();
        }
        closeSocket();
        post(() -> {
            // null means a remote close; SocketException is tested before IOException because it
            // is a subclass.
            if (e == null) {
                listener.onDisconnected();
            } else if (e instanceof SocketException) {
                listener.onSocketError((SocketException) e);
            } else if (e instanceof IOException) {
                listener.onIoError((IOException) e);
            } else {
                listener.onStateError(new IllegalStateException(e.getMessage(), e));
            }
        });
    }

    private void closeSocket() {
        synchronized (writeLock) {
            // Cleared under writeLock so that no message is half-written when the stream goes
            // away.
            out = null;
        }
        final Socket s = socket;
        if (s != null) {
            try {
                // Closing the socket also makes the reader's blocking read throw, which ends
                // readLoop.
                s.close();
            } catch (IOException e) {
                Logger.warn("RTMP close: " + e.getMessage());
            }
        }
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    private static byte[] copy(ByteBuffer data, int offset, int size) {
        final ByteBuffer b = data.duplicate();
        // The limit is set before the position because a position beyond the current limit would
        // throw.
        b.limit(offset + size);
        b.position(offset);
        final byte[] bytes = new byte[size];
        b.get(bytes);
        return bytes;
    }

    private static int getInt(MediaFormat format, String key, int def) {
        if (!format.containsKey(key)) {
            return def;
        }
        try {
            return format.getInteger(key);
        } catch (ClassCastException e) {
            // A key stored as a float is truncated, e.g. a frame rate of 29.97 becomes 29.
            return (int) format.getFloat(key);
        }
    }

    private static int readInt24(DataInputStream in) throws IOException {
        return in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
    }

    private static void writeInt24(ByteArrayOutputStream o, int v) {
        o.write(v >> 16);
        o.write(v >> 8);
        o.write(v);
    }

    private static void writeInt(ByteArrayOutputStream o, int v) {
        // Big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of each value.
        o.write(v >>> 24);
        o.write(v >> 16);
        o.write(v >> 8);
        o.write(v);
    }

    public static void writeAmf(ByteArrayOutputStream o, Object v) {
        // null is written as marker 5, any Number as an 8-byte big-endian double, booleans as one
        // byte, maps as objects, and anything else as a string with a 16-bit length.
        if (v == null) {
            o.write(5);
        } else if (v instanceof Number) {
            o.write(0);
            final long bits = Double.doubleToLongBits(((Number) v).doubleValue());
            writeInt(o, (int) (bits >>> 32));
            writeInt(o, (int) bits);
        } else if (v instanceof Boolean) {
            o.write(1);
            o.write((Boolean) v ? 1 : 0);
        } else if (v instanceof Map) {
            o.write(3);
            writeProperties(o, (Map<?, ?>) v);
        } else {
            final byte[] s = v.toString().getBytes(StandardCharsets.UTF_8);
            o.write(2);
            o.write(s.length >> 8);
            o.write(s.length);
            o.write(s, 0, s.length);
        }
    }

    private static void writeProperties(ByteArrayOutputStream o, Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            final byte[] k = e.getKey().toString().getBytes(StandardCharsets.UTF_8);
            o.write(k.length >> 8);
            o.write(k.length);
            o.write(k, 0, k.length);
            writeAmf(o, e.getValue());
        }
        // Every property list ends with an empty key and the object-end marker 9.
        o.write(0);
        o.write(0);
        o.write(9);
    }

    /** Reads one AMF0 value: Double, Boolean, String, Map (object / ECMA array), List, or null. */
    public static Object readAmf(ByteBuffer in) {
        final int type = in.get();
        switch (type) {
            case 0:
                return in.getDouble();
            case 1:
                return in.get() != 0;
            case 2:
            case 12: {
                // Marker 2 has a 16-bit length and marker 12 a 32-bit one.
                final byte[] s = new byte[type == 2 ? in.getShort() & 0xffff : in.getInt()];
                in.get(s);
                return new String(s, StandardCharsets.UTF_8);
            }
            case 3:
            case 8: {
                if (type == 8) {
                    // An ECMA array's count is skipped, and the array is read like an object, up
                    // to the end marker.
                    in.getInt();
                }
                final Map<String, Object> map = new LinkedHashMap<>();
                while (true) {
                    final byte[] k = new byte[in.getShort() & 0xffff];
                    in.get(k);
                    // The end marker is peeked with an absolute get, so an empty key followed by
                    // any other value is still read as a property.
                    if (k.length == 0 && in.get(in.position()) == 9) {
                        in.get();
                        return map;
                    }
                    map.put(new String(k, StandardCharsets.UTF_8), readAmf(in));
                }
            }
            case 10: {
                final List<Object> list = new ArrayList<>();
                for (int n = in.getInt(); n > 0; n--) {
                    list.add(readAmf(in));
                }
                return list;
            }
            // A date: the millisecond double is skipped and the 16-bit time zone is returned.
            case 11:
                in.getDouble();
                return in.getShort();
            // Other markers, including null and undefined, read nothing further and give null.
            default:
                return null;
        }
    }

    /**
     * Reassembles the messages of an RTMP chunk stream (taking Set Chunk Size messages into account);
     * after next(), type and timestamp are those of the message returned.
     */
    public static final class ChunkReader {
        private final DataInputStream in;
        // per chunk stream: position, length, type, stream id, extended, timestamp, delta
        private final Map<Integer, int[]> headers = new HashMap<>();
        /**
         * Messages still missing chunks, kept per chunk stream id, because chunks of different
         * streams can interleave.
         */
        private final Map<Integer, byte[]> partial = new HashMap<>();
        /**
         * The inbound chunk size, 128 until the server sends Set Chunk Size.
         */
        private int chunkSize = 128;
        public int type, timestamp;

        public ChunkReader(DataInputStream in) {
            this.in = in;
        }

        /** The next complete message body, or null at the end of the stream. */
        public byte[] next() throws IOException {
            while (true) {
                final int b = in.read();
                if (b < 0) {
                    return null;
                }
                // The top two bits are the header format; csid 0 and 1 mean one or two more id
                // bytes follow, e.g. 64 + b1 + 256 × b2 for the two-byte form.
                final int fmt = b >> 6;
                int csid = b & 0x3f;
                if (csid == 0) {
                    csid = 64 + in.readUnsignedByte();
                } else if (csid == 1) {
                    csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
                }
                int[] h = headers.get(csid);
                if (h == null) {
                    headers.put(csid, h = new int[7]);
                }
                byte[] msg = partial.get(csid);
                // Format 0 carries an absolute timestamp and the full header, format 1 a delta
                // with length and type, format 2 only a delta, and format 3 nothing.
                if (fmt < 3) {
                    int ts = readInt24(in);
                    if (fmt < 2) {
                        h[1] = readInt24(in);
                        h[2] = in.readUnsignedByte();
                        if (fmt == 0) {
                            h[3] = Integer.reverseBytes(in.readInt());
                        }
                    }
                    h[4] = ts == 0xFFFFFF ? 1 : 0;
                    if (h[4] == 1) {
                        ts = in.readInt();
                    }
                    // e.g. format 0 at 1000, then format 1 with delta 40 gives 1040, and a format
                    // 3 chunk starting a new message then gives 1080.
                    h[6] = fmt == 0 ? 0 : ts;
                    h[5] = fmt == 0 ? ts : h[5] + ts;
                } else {
                    // A format 3 chunk repeats the extended timestamp if the header had one; it is
                    // read and discarded.
                    if (h[4] == 1) {
                        in.readInt();
                    }
                    // The delta is added only when a format 3 chunk starts a new message, not when
                    // it continues one.
                    if (msg == null) {
                        h[5] += h[6];
                    }
                }
                if (msg == null) {
                    msg = new byte[h[1]];
                    h[0] = 0;
                }
                // At most chunkSize bytes are read per chunk; a zero-length message completes at
                // once with an empty body.
                final int n = Math.min(chunkSize, msg.length - h[0]);
                in.readFully(msg, h[0], n);
                h[0] += n;
                if (h[0] < msg.length) {
                    partial.put(csid, msg);
                    continue;
                }
                partial.remove(csid);
                type = h[2];
                timestamp = h[5];
                if (type == SET_CHUNK_SIZE) {
                    // The top bit is masked off the new chunk size.
                    chunkSize = ByteBuffer.wrap(msg).getInt() & 0x7fffffff;
                }
                return msg;
            }
        }
    }

    /**
     * Lets queued tasks throw IOException, which submit passes to fail.
     */
    private interface IoTask {
        void run() throws IOException;
    }

    /**
     * Every callback is delivered on the main looper through post.
     */
    public interface Listener {
        void onDisconnected();

        void onSocketError(SocketException e);

        void onConnected(String msg);

        void onStopped();

        void onStateError(IllegalStateException e);

        void onStart();

        void onConnecting(String url);

        void onIoError(IOException e);

        void onSendRate(double rate);

        void onSendBytes(double bytes);

        void onRecvRate(double rate);

        void onReady();

        void onArgumentError(IllegalArgumentException e);
    }
}
