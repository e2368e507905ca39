package com.dravelor.livestreaming.videoeditor.host;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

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
    private int pingResponses;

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

    public synchronized int getPingResponses() {
        return pingResponses;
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
            final byte[] s1 = new byte[1537];
            new Random().nextBytes(s1);
            s1[0] = 3;
            for (int i = 1; i < 9; i++) {
                s1[i] = 0;
            }
            out.os.write(s1);
            out.os.write(c1);
            out.os.flush();
            in.readFully(new byte[1536]);
            final Map<Integer, int[]> headers = new HashMap<>();
            final Map<Integer, byte[]> partial = new HashMap<>();
            int chunkSize = 128;
            while (true) {
                final int b = in.read();
                if (b < 0) {
                    return;
                }
                final int fmt = b >> 6;
                int csid = b & 0x3f;
                if (csid == 0) {
                    csid = 64 + in.readUnsignedByte();
                } else if (csid == 1) {
                    csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
                }
                // h: position, length, type, stream id, extended, timestamp, delta
                int[] h = headers.get(csid);
                if (h == null) {
                    headers.put(csid, h = new int[7]);
                }
                byte[] msg = partial.get(csid);
                if (fmt < 3) {
                    int ts = read24(in);
                    if (fmt < 2) {
                        h[1] = read24(in);
                        h[2] = in.readUnsignedByte();
                        if (fmt == 0) {
                            h[3] = Integer.reverseBytes(in.readInt());
                        }
                    }
                    h[4] = ts == 0xFFFFFF ? 1 : 0;
                    if (h[4] == 1) {
                        ts = in.readInt();
                    }
                    h[6] = fmt == 0 ? 0 : ts;
                    h[5] = fmt == 0 ? ts : h[5] + ts;
                } else {
                    if (h[4] == 1) {
                        in.readInt();
                    }
                    if (msg == null) {
                        h[5] += h[6];
                    }
                }
                if (msg == null) {
                    msg = new byte[h[1]];
                    h[0] = 0;
                }
                final int n = Math.min(chunkSize, msg.length - h[0]);
                in.readFully(msg, h[0], n);
                h[0] += n;
                if (h[0] < msg.length) {
                    partial.put(csid, msg);
                    continue;
                }
                partial.remove(csid);
                final ByteBuffer body = ByteBuffer.wrap(msg);
                switch (h[2]) {
                    case 1:
                        chunkSize = body.getInt() & 0x7fffffff;
                        break;
                    case 4:
                        if (body.getShort() == 7) {
                            synchronized (this) {
                                pingResponses++;
                                notifyAll();
                            }
                        }
                        break;
                    case 8:
                    case 9:
                    case 18:
                        media(h[2], h[5], msg);
                        break;
                    case 20:
                        command(out, body);
                        break;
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
        final String name = String.valueOf(readAmf(body));
        final double tx = ((Number) readAmf(body)).doubleValue();
        final List<Object> args = new ArrayList<>();
        while (body.hasRemaining()) {
            args.add(readAmf(body));
        }
        synchronized (this) {
            commands.add(name);
            if ("connect".equals(name) && args.get(0) instanceof Map) {
                app = String.valueOf(((Map<?, ?>) args.get(0)).get("app"));
            } else if ("publish".equals(name)) {
                streamKey = String.valueOf(args.get(1));
                publishing = true;
                if (flvFile != null && flv == null) {
                    flv = new BufferedOutputStream(new FileOutputStream(flvFile));
                    flv.write(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
                    flv.flush();
                }
            } else if ("deleteStream".equals(name) || "FCUnpublish".equals(name)) {
                publishing = false;
            }
            notifyAll();
        }
        switch (name) {
            case "connect":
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
            if ("@setDataFrame".equals(readAmf(b))) {
                data = java.util.Arrays.copyOfRange(data, b.position(), data.length);
            }
        }
        messages.add(new Message(type, timestamp, data));
        notifyAll();
        if (flv != null) {
            final ByteBuffer tag = ByteBuffer.allocate(11 + data.length + 4);
            tag.putInt(type << 24 | data.length);
            tag.putInt(timestamp << 8 | timestamp >>> 24);
            tag.put(new byte[3]);
            tag.put(data);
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
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            writeAmf(b, name);
            writeAmf(b, tx);
            for (Object a : args) {
                writeAmf(b, a);
            }
            send(csid, 20, stream, b.toByteArray());
        }

        void send(int csid, int type, int stream, byte[] body) throws IOException {
            os.write(new byte[]{(byte) csid, 0, 0, 0, (byte) (body.length >> 16), (byte) (body.length >> 8),
                    (byte) body.length, (byte) type, (byte) stream, (byte) (stream >> 8), (byte) (stream >> 16),
                    (byte) (stream >> 24)});
            for (int pos = 0; pos < body.length; pos += chunkSize) {
                if (pos > 0) {
                    os.write(0xC0 | csid);
                }
                os.write(body, pos, Math.min(chunkSize, body.length - pos));
            }
            os.flush();
        }
    }

    private static int read24(DataInputStream in) throws IOException {
        return in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
    }

    private static void writeAmf(ByteArrayOutputStream o, Object v) {
        if (v == null) {
            o.write(5);
        } else if (v instanceof Number) {
            o.write(0);
            final byte[] d = ByteBuffer.allocate(8).putDouble(((Number) v).doubleValue()).array();
            o.write(d, 0, 8);
        } else if (v instanceof Map) {
            o.write(3);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                final byte[] k = e.getKey().toString().getBytes(StandardCharsets.UTF_8);
                o.write(k.length >> 8);
                o.write(k.length);
                o.write(k, 0, k.length);
                writeAmf(o, e.getValue());
            }
            o.write(new byte[]{0, 0, 9}, 0, 3);
        } else {
            final byte[] s = v.toString().getBytes(StandardCharsets.UTF_8);
            o.write(2);
            o.write(s.length >> 8);
            o.write(s.length);
            o.write(s, 0, s.length);
        }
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
                final byte[] s = new byte[type == 2 ? in.getShort() & 0xffff : in.getInt()];
                in.get(s);
                return new String(s, StandardCharsets.UTF_8);
            }
            case 3:
            case 8: {
                if (type == 8) {
                    in.getInt();
                }
                final Map<String, Object> map = new LinkedHashMap<>();
                while (true) {
                    final byte[] k = new byte[in.getShort() & 0xffff];
                    in.get(k);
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
            case 11:
                in.getDouble();
                return in.getShort();
            default:
                return null;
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
