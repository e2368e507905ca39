/*
 * Acts as an RTMP ingest for tests. The accept thread starts one serve thread per socket; serve
 * does the handshake and reads chunked messages with the app's own ChunkReader. It sends audio,
 * video and data messages to media and AMF0 commands to command. The message and command lists,
 * app, stream key, publishing flag and FLV stream all sit under the server's monitor. Each change
 * calls notifyAll, which wakes awaitCommand and awaitMessages.
 */
package com.dravelor.livestreaming.videoeditor.host;

import com.dravelor.livestreaming.videoeditor.media.rtmp.RtmpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the RTMP ingest of YouTube Live / Twitch (the rtmp:// URL the platform APIs return):
 * listens on 127.0.0.1, does the handshake, answers connect, releaseStream, FCPublish, createStream
 * and publish as an ingest does, and writes every audio (8), video (9) and data (18) message it
 * receives to an FLV file; the messages and command names are also kept for tests.
 * Run on its own: {@code java ...host.RtmpServer [port (1935)] [out.flv (rtmp-out.flv)]}.
 */
public class RtmpServer implements Closeable {
    public static final class Message {
        public final int type;
        public final int timestamp;
        public final byte[] data;

        Message(int type, int timestamp, byte[] data) {
            this.type = type;
            this.timestamp = timestamp;
            this.data = data;
        }
    }

    private static final int CHUNK_SIZE = 4096;
    private final ServerSocket server;
    private final File flvFile;
    private final List<Message> messages = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private OutputStream flv;
    private String app, streamKey;
    private boolean publishing;

    /** Listens on 127.0.0.1:port (0 = any free port); flvFile may be null. */
    public RtmpServer(int port, File flvFile) throws IOException {
        this.flvFile = flvFile;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        final Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    synchronized (this) {
                        clients.add(s);
                    }
                    new Thread(() -> serve(s), "RtmpServer-client").start();
                } catch (IOException e) {
                    break;
                }
            }
        }, "RtmpServer-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String getUrl(String app, String key) {
        return "rtmp://127.0.0.1:" + getPort() + "/" + app + "/" + key;
    }

    public synchronized List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    /** Names of the AMF commands received, in order. */
    public synchronized List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    public synchronized String getApp() {
        return app;
    }

    public synchronized String getStreamKey() {
        return streamKey;
    }

    public synchronized boolean isPublishing() {
        return publishing;
    }

    public synchronized boolean awaitCommand(String name, long timeoutMs) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (!commands.contains(name) && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return commands.contains(name);
    }

    /** Waits until at least count messages of the type (8, 9, 18) have arrived. */
    public synchronized boolean awaitMessages(int type, int count, long timeoutMs) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (countOf(type) < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return countOf(type) >= count;
    }

    private int countOf(int type) {
        int n = 0;
        for (Message m : messages) {
            n += m.type == type ? 1 : 0;
        }
        return n;
    }

    @Override
    public synchronized void close() throws IOException {
        server.close();
        for (Socket s : clients) {
            s.close();
        }
        if (flv != null) {
            flv.close();
            flv = null;
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            final Connection out = new Connection(new BufferedOutputStream(s.getOutputStream()));
            if (in.readUnsignedByte() != 3) {
                throw new IOException("bad RTMP version");
            }
            final byte[] c1 = new byte[1536];
            in.readFully(c1);
            // S2 is the client's C1 echoed back, and C2 is read but never checked against S1.
            final byte[] s1 = RtmpClient.handshakePacket();
            out.os.write(s1);
            out.os.write(c1);
            out.os.flush();
            in.readFully(new byte[1536]);
            final RtmpClient.ChunkReader reader = new RtmpClient.ChunkReader(in);
            while (true) {
                final byte[] msg = reader.next();
                if (msg == null) {
                    return;
                }
                final ByteBuffer body = ByteBuffer.wrap(msg);
                switch (reader.type) {
                    case 8:
                    case 9:
                    case 18:
                        media(reader.type, reader.timestamp, msg);
                        break;
                    case 20:
                        command(out, body);
                        break;
                    // Types other than 8, 9, 18 and 20 (acknowledgements, user control, bandwidth)
                    // are dropped without any reply.
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                if (!server.isClosed()) {
                    System.err.println("RtmpServer: " + e);
                }
            }
        } finally {
            synchronized (this) {
                publishing = false;
                clients.remove(socket);
                notifyAll();
            }
        }
    }

    private void command(Connection out, ByteBuffer body) throws IOException {
        final String name = String.valueOf(RtmpClient.readAmf(body));
        final double tx = ((Number) RtmpClient.readAmf(body)).doubleValue();
        final List<Object> args = new ArrayList<>();
        while (body.hasRemaining()) {
            args.add(RtmpClient.readAmf(body));
        }
        synchronized (this) {
            commands.add(name);
            if ("connect".equals(name) && args.get(0) instanceof Map) {
                app = String.valueOf(((Map<?, ?>) args.get(0)).get("app"));
            } else if ("publish".equals(name)) {
                // Any stream key is accepted, while a real platform ingest refuses keys it does
                // not know.
                streamKey = String.valueOf(args.get(1));
                publishing = true;
                if (flvFile != null && flv == null) {
                    flv = new BufferedOutputStream(new FileOutputStream(flvFile));
                    // This is the FLV header: signature, version 1, flags 5 (audio and video
                    // present) and header length 9, followed by a PreviousTagSize0 of zero.
                    flv.write(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
                    flv.flush();
                }
            } else if ("deleteStream".equals(name) || "FCUnpublish".equals(name)) {
                // deleteStream gets no reply; FCUnpublish gets an empty _result below.
                publishing = false;
            }
            notifyAll();
        }
        switch (name) {
            case "connect":
                // Window acknowledgement size and peer bandwidth are both 0x2625A0 (2,500,000
                // bytes), the latter with limit type 2 (dynamic). Then the chunk size becomes
                // 4096, and this connection writes with that size from here on.
                out.send(2, 5, 0, new byte[]{0, 0x26, 0x25, (byte) 0xA0});
                out.send(2, 6, 0, new byte[]{0, 0x26, 0x25, (byte) 0xA0, 2});
                out.send(2, 1, 0, new byte[]{0, 0, CHUNK_SIZE >> 8, 0});
                out.chunkSize = CHUNK_SIZE;
                final Map<String, Object> props = new LinkedHashMap<>();
                props.put("fmsVer", "FMS/3,0,1,123");
                props.put("capabilities", 31.0);
                final Map<String, Object> info = new LinkedHashMap<>();
                info.put("level", "status");
                info.put("code", "NetConnection.Connect.Success");
                info.put("description", "Connection succeeded.");
                info.put("objectEncoding", 0.0);
                out.command(3, 0, "_result", tx, props, info);
                break;
            case "releaseStream":
            case "FCPublish":
            case "FCUnpublish":
                out.command(3, 0, "_result", tx, null, null);
                break;
            case "createStream":
                out.command(3, 0, "_result", tx, null, 1.0);
                break;
            case "publish":
                // User control event 0 (Stream Begin) is sent for stream 1. The later event 6 is a
                // single ping request with the fixed timestamp 0x3039 (12345); the client's ping
                // reply is dropped as an unhandled type.
                out.send(2, 4, 0, new byte[]{0, 0, 0, 0, 0, 1});
                final Map<String, Object> status = new LinkedHashMap<>();
                status.put("level", "status");
                status.put("code", "NetStream.Publish.Start");
                status.put("description", args.get(1) + " is now published.");
                out.command(5, 1, "onStatus", 0, null, status);
                out.send(2, 4, 0, new byte[]{0, 6, 0, 0, 0x30, 0x39});
                break;
            default:
                break;
        }
    }

    private synchronized void media(int type, int timestamp, byte[] data) throws IOException {
        if (type == 18) {
            final ByteBuffer b = ByteBuffer.wrap(data);
            // The "@setDataFrame" name is cut off, so the stored and written script data starts
            // with onMetaData, as an FLV script tag does.
            if ("@setDataFrame".equals(RtmpClient.readAmf(b))) {
                data = java.util.Arrays.copyOfRange(data, b.position(), data.length);
            }
        }
        messages.add(new Message(type, timestamp, data));
        notifyAll();
        if (flv != null) {
            final ByteBuffer tag = ByteBuffer.allocate(11 + data.length + 4);
            tag.putInt(type << 24 | data.length);
            // FLV keeps the lower 24 bits of the timestamp first and the top byte after them. For
            // example, 0x01020304 is written as 02 03 04 01.
            tag.putInt(timestamp << 8 | timestamp >>> 24);
            tag.put(new byte[3]);
            tag.put(data);
            // Each tag ends with its own size, 11 header bytes plus the data, which the FLV format
            // uses as PreviousTagSize.
            tag.putInt(11 + data.length);
            flv.write(tag.array());
            flv.flush();
        }
    }

    private static final class Connection {
        final OutputStream os;
        int chunkSize = 128;

        Connection(OutputStream os) {
            this.os = os;
        }

        void command(int csid, int stream, String name, double tx, Object... args) throws IOException {
            send(csid, 20, stream, RtmpClient.commandBody(name, tx, args));
        }

        void send(int csid, int type, int stream, byte[] body) throws IOException {
            RtmpClient.writeMessage(os, chunkSize, csid, type, stream, 0, body);
        }
    }

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 1935;
        final File out = new File(args.length > 1 ? args[1] : "rtmp-out.flv");
        final RtmpServer server = new RtmpServer(port, out);
        System.out.println("RTMP ingest on rtmp://127.0.0.1:" + server.getPort() + "/<app>/<key>, writing "
                + out.getAbsolutePath());
        while (true) {
            synchronized (server) {
                final int before = server.messages.size();
                server.wait(5000);
                if (server.messages.size() != before) {
                    System.out.println(server.messages.size() + " media messages, commands " + server.commands);
                }
            }
        }
    }
}
