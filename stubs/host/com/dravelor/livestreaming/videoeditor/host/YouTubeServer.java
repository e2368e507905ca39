/*
 * Keeps channels by OAuth token, and broadcasts, streams and chat lists by ids drawn from one
 * counter, all under the server's lock. A broadcast must be inserted before its stream can be
 * updated or its chat read.
 */
package com.dravelor.livestreaming.videoeditor.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the YouTube Data API v3 calls the app makes through google-api-services-youtube:
 * channels.list(mine), liveBroadcasts.insert/update, liveStreams.update, videos.list
 * (liveStreamingDetails) and liveChatMessages.list, answered from the state it keeps per OAuth
 * token (Authorization: Bearer). A channel added without live gets the liveStreamingNotEnabled
 * error on the broadcast and stream calls; unknown tokens get 401. Listens on 127.0.0.1; point the
 * app at it with the setting youtube_root_url = {@link #getRootUrl()}.
 * Run on its own: {@code java ...host.YouTubeServer [port (8082)] [token] [rtmp ingestion address]}.
 */
public class YouTubeServer extends LocalHttpServer {
    public static final class Channel {
        public final String id;
        public final String title;
        public final boolean liveEnabled;

        Channel(String id, String title, boolean liveEnabled) {
            this.id = id;
            this.title = title;
            this.liveEnabled = liveEnabled;
        }
    }

    private final String ingestionAddress;
    private final Map<String, Channel> channels = new HashMap<>();
    private final Map<String, JsonObject> broadcasts = new LinkedHashMap<>();
    private final Map<String, JsonObject> streams = new HashMap<>();
    private final Map<String, List<JsonObject>> chats = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int nextId = 1;
    public volatile int viewers;

    /** ingestionAddress: what cdn.ingestionInfo.ingestionAddress returns, e.g. "rtmp://127.0.0.1:1935/live2". */
    public YouTubeServer(int port, String ingestionAddress) throws IOException {
        super(port);
        this.ingestionAddress = ingestionAddress;
    }

    public String getRootUrl() {
        return getBaseUrl() + "/";
    }

    /** The channel the token signs in to. */
    public synchronized void addChannel(String token, String channelId, String title, boolean liveEnabled) {
        channels.put(token, new Channel(channelId, title, liveEnabled));
    }

    public synchronized List<JsonObject> getBroadcasts() {
        return new ArrayList<>(broadcasts.values());
    }

    /** The stream name the ingestion info of every stream carries. */
    public String getStreamName(String streamId) {
        return "key-" + streamId;
    }

    /** Adds a chat message to every broadcast held (the latest ones are the live ones in a run). */
    public synchronized void postChat(String author, String text) {
        for (List<JsonObject> chat : chats.values()) {
            JsonObject snippet = new JsonObject();
            snippet.addProperty("type", "textMessageEvent");
            snippet.addProperty("publishedAt", Instant.now().toString());
            snippet.addProperty("displayMessage", text);
            JsonObject authorDetails = new JsonObject();
            authorDetails.addProperty("channelId", "UC" + author);
            authorDetails.addProperty("displayName", author);
            JsonObject message = new JsonObject();
            message.addProperty("kind", "youtube#liveChatMessage");
            message.addProperty("id", "m" + (nextId++));
            message.add("snippet", snippet);
            message.add("authorDetails", authorDetails);
            chat.add(message);
        }
    }

    /** "METHOD path" of every request received, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private static JsonObject thumbnails(String url) {
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", url);
        JsonObject details = new JsonObject();
        details.add("default", thumbnail);
        return details;
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (path.endsWith(".png")) {
            sendPng(ex, 0xE53935);
            return;
        }
        JsonObject body = method.equals("GET") ? null : readJson(ex);
        synchronized (this) {
            requests.add(method + " " + path);
            Channel channel = auth != null && auth.startsWith("Bearer ") ? channels.get(auth.substring(7)) : null;
            if (channel == null) {
                send(ex, 401, error(401, "authError", "Invalid Credentials"));
                return;
            }
            boolean liveCall = path.startsWith("/youtube/v3/liveBroadcasts") || path.startsWith("/youtube/v3/liveStreams");
            if (liveCall && !channel.liveEnabled) {
                send(ex, 403, error(403, "liveStreamingNotEnabled", "The user is not enabled for live streaming."));
                return;
            }
            // Neither part nor mine is read here, so the token's one channel comes back in full.
            // YouTube requires part and a filter and returns only the parts asked for.
            if (path.equals("/youtube/v3/channels") && method.equals("GET")) {
                JsonObject snippet = new JsonObject();
                snippet.addProperty("title", channel.title);
                snippet.add("thumbnails", thumbnails(getBaseUrl() + "/avatar/" + channel.id + ".png"));
                JsonObject item = new JsonObject();
                item.addProperty("kind", "youtube#channel");
                item.addProperty("id", channel.id);
                item.add("snippet", snippet);
                send(ex, 200, list("youtube#channelListResponse", item));
            } else if (path.equals("/youtube/v3/liveBroadcasts") && method.equals("POST")) {
                // Insert here also creates a stream and sets it as boundStreamId. In YouTube a
                // stream comes from liveStreams.insert and is attached by liveBroadcasts.bind.
                String id = "b" + (nextId++);
                String streamId = "s" + (nextId++);
                JsonObject snippet = body.getAsJsonObject("snippet");
                snippet.addProperty("channelId", channel.id);
                snippet.addProperty("liveChatId", "chat-" + id);
                snippet.add("thumbnails", thumbnails("http://127.0.0.1/vi/" + id + "/default_live.jpg"));
                JsonObject status = new JsonObject();
                status.addProperty("lifeCycleStatus", "ready");
                status.addProperty("privacyStatus", "public");
                JsonObject monitor = new JsonObject();
                monitor.addProperty("enableMonitorStream", true);
                monitor.addProperty("broadcastStreamDelayMs", 0);
                monitor.addProperty("embedHtml", "<iframe width=\"425\" height=\"344\" src=\"http://www.youtube.com/embed/"
                        + id + "?autoplay=1&livemonitor=1\" frameborder=\"0\" allowfullscreen></iframe>");
                JsonObject details = new JsonObject();
                details.addProperty("boundStreamId", streamId);
                details.add("monitorStream", monitor);
                body.addProperty("kind", "youtube#liveBroadcast");
                body.addProperty("id", id);
                body.add("status", status);
                body.add("contentDetails", details);
                broadcasts.put(id, body);
                chats.put("chat-" + id, new ArrayList<>());
                JsonObject stream = new JsonObject();
                stream.addProperty("kind", "youtube#liveStream");
                stream.addProperty("id", streamId);
                streams.put(streamId, stream);
                send(ex, 200, body);
            } else if (path.equals("/youtube/v3/liveBroadcasts") && method.equals("PUT")) {
                JsonObject held = broadcasts.get(body.get("id").getAsString());
                if (held == null) {
                    send(ex, 404, error(404, "liveBroadcastNotFound", "Broadcast not found"));
                    return;
                }
                JsonObject snippet = held.getAsJsonObject("snippet");
                // Sent snippet and contentDetails keys are merged into the held broadcast, and
                // monitorStream is kept. YouTube's update replaces each part sent and resets
                // properties left out.
                for (Map.Entry<String, com.google.gson.JsonElement> e : body.getAsJsonObject("snippet").entrySet()) {
                    snippet.add(e.getKey(), e.getValue());
                }
                held.getAsJsonObject("status").add("privacyStatus", body.getAsJsonObject("status").get("privacyStatus"));
                JsonObject details = held.getAsJsonObject("contentDetails");
                for (Map.Entry<String, com.google.gson.JsonElement> e : body.getAsJsonObject("contentDetails").entrySet()) {
                    if (!e.getKey().equals("monitorStream")) {
                        details.add(e.getKey(), e.getValue());
                    }
                }
                send(ex, 200, held);
            } else if (path.equals("/youtube/v3/liveStreams") && method.equals("PUT")) {
                String id = body.get("id").getAsString();
                if (!streams.containsKey(id)) {
                    send(ex, 404, error(404, "liveStreamNotFound", "Stream not found"));
                    return;
                }
                JsonObject ingestion = new JsonObject();
                ingestion.addProperty("ingestionAddress", ingestionAddress);
                ingestion.addProperty("streamName", getStreamName(id));
                body.getAsJsonObject("cdn").add("ingestionInfo", ingestion);
                streams.put(id, body);
                send(ex, 200, body);
            } else if (path.equals("/youtube/v3/videos") && method.equals("GET")) {
                JsonArray items = new JsonArray();
                // Only ids of inserted broadcasts are found, and others are dropped, while
                // videos.list in YouTube returns any video.
                for (String id : String.valueOf(query.get("id")).split(",")) {
                    if (broadcasts.containsKey(id)) {
                        JsonObject details = new JsonObject();
                        details.addProperty("concurrentViewers", String.valueOf(viewers));
                        details.addProperty("activeLiveChatId", "chat-" + id);
                        JsonObject video = new JsonObject();
                        video.addProperty("kind", "youtube#video");
                        video.addProperty("id", id);
                        video.add("liveStreamingDetails", details);
                        items.add(video);
                    }
                }
                JsonObject result = list("youtube#videoListResponse", null);
                result.add("items", items);
                send(ex, 200, result);
            } else if (path.equals("/youtube/v3/liveChat/messages") && method.equals("GET")) {
                List<JsonObject> chat = chats.get(query.get("liveChatId"));
                if (chat == null) {
                    send(ex, 404, error(404, "liveChatNotFound", "Live chat not found"));
                    return;
                }
                String token = query.get("pageToken");
                // A page token here is "p" plus the index to read from, and nextPageToken is
                // always the current list size, so a poll with it returns only messages added
                // since. YouTube's tokens are opaque.
                int from = token != null && token.startsWith("p") ? Integer.parseInt(token.substring(1)) : 0;
                JsonArray items = new JsonArray();
                for (JsonObject message : chat.subList(Math.min(from, chat.size()), chat.size())) {
                    items.add(message);
                }
                JsonObject page = new JsonObject();
                page.addProperty("totalResults", items.size());
                page.addProperty("resultsPerPage", items.size());
                JsonObject result = list("youtube#liveChatMessageListResponse", null);
                result.addProperty("pollingIntervalMillis", 2000);
                result.addProperty("nextPageToken", "p" + chat.size());
                result.add("pageInfo", page);
                result.add("items", items);
                send(ex, 200, result);
            } else {
                send(ex, 404, error(404, "notFound", "Not Found"));
            }
        }
    }

    private static JsonObject list(String kind, JsonObject item) {
        JsonObject result = new JsonObject();
        result.addProperty("kind", kind);
        if (item != null) {
            JsonArray items = new JsonArray();
            items.add(item);
            result.add("items", items);
        }
        return result;
    }

    private static JsonObject error(int code, String reason, String message) {
        JsonObject info = new JsonObject();
        info.addProperty("domain", "youtube.api");
        info.addProperty("reason", reason);
        info.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(info);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject result = new JsonObject();
        result.add("error", error);
        return result;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        String token = args.length > 1 ? args[1] : "local-token";
        YouTubeServer server = new YouTubeServer(port, args.length > 2 ? args[2] : "rtmp://127.0.0.1:1935/live2");
        server.addChannel(token, "UClocalchannel", "Local Channel", true);
        System.out.println("YouTube Data API on " + server.getRootUrl() + ", token " + token);
    }
}
