/*
 * Answers the Kraken and chat-history calls from fields it keeps: tokens from the authorize
 * redirect or addToken unlock the channel calls, a PUT rewrites status and game, and postChat
 * feeds recent messages.
 */
package com.dravelor.livestreaming.videoeditor.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the Twitch Kraken v5 API (api.twitch.tv) and the TMI chat history
 * (tmi.twitch.tv) the app calls: the implicit-grant authorize page, /kraken/channel,
 * PUT /kraken/channels/{id}, /kraken/ingests, /kraken/streams/{id}, /kraken/search/games and
 * /api/rooms/{id}/recent_messages, answered from the state it keeps. Listens on 127.0.0.1 (never
 * "localhost": the app treats any "http://localhost" page as its OAuth redirect); point the app at
 * it with the settings twitch_api_host, twitch_chat_host = {@link #getBaseUrl()} and
 * twitch_client_id = {@link #CLIENT_ID}. Unknown tokens get 401.
 * Run on its own: {@code java ...host.TwitchServer [port (8081)] [rtmp url template]}.
 */
public class TwitchServer extends LocalHttpServer {
    public static final String CLIENT_ID = "local-client-id";

    private final String ingestTemplate;
    private final Set<String> tokens = new HashSet<>();
    private final List<String> chat = new ArrayList<>();
    private final List<String> games = new ArrayList<>(Arrays.asList(
            "Just Chatting", "Minecraft", "Fortnite", "Dota 2", "League of Legends", "Music"));
    public final String channelId = "44322889";
    public final String channelName = "localstreamer";
    public volatile String status = "";
    public volatile String game = "";
    public volatile int viewers;
    public volatile boolean denyLogin;
    /** While set, the ingest list is refused. */
    public volatile boolean ingestsDown;

    /** ingestTemplate: the url_template of the one ingest, e.g. "rtmp://127.0.0.1:1935/app/{stream_key}". */
    public TwitchServer(int port, String ingestTemplate) throws IOException {
        super(port);
        this.ingestTemplate = ingestTemplate;
    }

    /** Makes a token valid, as if the authorize page had issued it. */
    public synchronized void addToken(String token) {
        tokens.add(token);
    }

    public synchronized void revokeTokens() {
        tokens.clear();
    }

    public String getStreamKey() {
        return "live_" + channelId + "_localkey";
    }

    /** Adds a chat line in IRC form, sent now. */
    public synchronized void postChat(String nick, String message) {
        chat.add("@badges=;color=#1E90FF;display-name=" + nick + ";tmi-sent-ts=" + System.currentTimeMillis()
                + ";user-id=1 :" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv PRIVMSG #" + channelName + " :" + message);
    }

    private JsonObject channel() {
        JsonObject c = new JsonObject();
        c.addProperty("_id", channelId);
        c.addProperty("display_name", "LocalStreamer");
        c.addProperty("name", channelName);
        c.addProperty("status", status);
        c.addProperty("game", game);
        c.addProperty("email", "streamer@example.com");
        c.addProperty("logo", getBaseUrl() + "/logo.png");
        c.addProperty("url", "https://www.twitch.tv/" + channelName);
        c.addProperty("stream_key", getStreamKey());
        return c;
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        String token = ex.getRequestHeaders().getFirst("Authorization");
        token = token != null && token.startsWith("OAuth ") ? token.substring(6) : null;
        boolean authorized;
        synchronized (this) {
            authorized = token != null && tokens.contains(token);
        }
        if (path.endsWith(".png")) {
            sendPng(ex, 0x6441A5);
        } else if (path.equals("/kraken/oauth2/authorize")) {
            String redirect = query.get("redirect_uri");
            if (!CLIENT_ID.equals(query.get("client_id")) || redirect == null) {
                send(ex, 400, error(400, "invalid client"));
                return;
            }
            // This redirects at once with no sign-in or consent page and accepts any redirect_uri,
            // while Twitch shows a sign-in page and requires the redirect to match the one
            // registered for the client.
            String location;
            if (denyLogin) {
                location = redirect + "?error=access_denied&error_description=The+user+denied+you+access";
            } else {
                String issued = UUID.randomUUID().toString().replace("-", "").substring(0, 30);
                addToken(issued);
                location = redirect + "#access_token=" + issued + "&scope=" + URLEncoder.encode(query.get("scope"), StandardCharsets.UTF_8)
                        + "&token_type=bearer";
            }
            ex.getResponseHeaders().add("Location", location);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else if (path.equals("/kraken/channel") && method.equals("GET")) {
            send(ex, authorized ? 200 : 401, authorized ? channel() : error(401, "invalid oauth token"));
        } else if (path.equals("/kraken/channels/" + channelId) && method.equals("PUT")) {
            if (!authorized) {
                send(ex, 401, error(401, "invalid oauth token"));
                return;
            }
            JsonObject body = readJson(ex).getAsJsonObject("channel");
            // Both status and game must be sent here or the call fails, while the public API lets
            // either be left out.
            status = body.get("status").getAsString();
            game = body.get("game").getAsString();
            send(ex, 200, channel());
        } else if (path.equals("/kraken/ingests") && ingestsDown) {
            send(ex, 400, error(400, "ingests unavailable"));
        } else if (path.equals("/kraken/ingests")) {
            JsonObject ingest = new JsonObject();
            ingest.addProperty("_id", 1);
            ingest.addProperty("availability", 1.0);
            ingest.addProperty("default", true);
            ingest.addProperty("name", "Local");
            ingest.addProperty("url_template", ingestTemplate);
            JsonArray list = new JsonArray();
            list.add(ingest);
            JsonObject result = new JsonObject();
            result.add("ingests", list);
            send(ex, 200, result);
        } else if (path.startsWith("/kraken/streams/")) {
            // Only this route checks Client-ID, while Kraken asks for it on every request.
            if (!CLIENT_ID.equals(ex.getRequestHeaders().getFirst("Client-ID"))) {
                send(ex, 400, error(400, "No client id specified"));
                return;
            }
            JsonObject result = new JsonObject();
            if (path.endsWith("/" + channelId) && viewers > 0) {
                JsonObject stream = new JsonObject();
                stream.addProperty("viewers", viewers);
                stream.add("channel", channel());
                result.add("stream", stream);
            } else {
                result.add("stream", JsonNull.INSTANCE);
            }
            send(ex, 200, result);
        } else if (path.equals("/kraken/search/games")) {
            String q = query.get("query") == null ? "" : query.get("query").toLowerCase();
            JsonArray found = new JsonArray();
            for (String name : games) {
                if (name.toLowerCase().contains(q)) {
                    JsonObject game = new JsonObject();
                    game.addProperty("name", name);
                    found.add(game);
                }
            }
            JsonObject result = new JsonObject();
            result.add("games", found.size() > 0 ? found : JsonNull.INSTANCE);
            send(ex, 200, result);
        } else if (path.equals("/api/rooms/" + channelId + "/recent_messages")) {
            JsonArray lines = new JsonArray();
            synchronized (this) {
                int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 50;
                for (String line : chat.subList(Math.max(0, chat.size() - count), chat.size())) {
                    lines.add(line);
                }
            }
            JsonObject result = new JsonObject();
            result.add("messages", lines);
            result.add("error", JsonNull.INSTANCE);
            send(ex, 200, result);
        } else {
            send(ex, 404, error(404, "Not Found"));
        }
    }

    static JsonObject error(int status, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error", status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : "Bad Request");
        e.addProperty("status", status);
        e.addProperty("message", message);
        return e;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        String template = args.length > 1 ? args[1] : "rtmp://127.0.0.1:1935/app/{stream_key}";
        TwitchServer server = new TwitchServer(port, template);
        System.out.println("Twitch API and chat on " + server.getBaseUrl() + ", client id " + CLIENT_ID);
    }
}
