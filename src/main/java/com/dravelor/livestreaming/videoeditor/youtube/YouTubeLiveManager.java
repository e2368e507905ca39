package com.dravelor.livestreaming.videoeditor.youtube;

import android.content.Context;
import android.text.TextUtils;

import b.c.c.a.b.a0.e_2;
import b.c.c.a.e.k;
import b.c.c.a.e.l;
import b.c.c.b.a.c.a0;
import b.c.c.b.a.c.a1;
import b.c.c.b.a.c.b0;
import b.c.c.b.a.c.b_2;
import b.c.c.b.a.c.c1;
import b.c.c.b.a.c.c_2;
import b.c.c.b.a.c.d0;
import b.c.c.b.a.c.d1;
import b.c.c.b.a.c.f0;
import b.c.c.b.a.c.f1;
import b.c.c.b.a.c.i0;
import b.c.c.b.a.c.j;
import b.c.c.b.a.c.k1;
import b.c.c.b.a.c.l1;
import b.c.c.b.a.c.n;
import b.c.c.b.a.c.t0;
import b.c.c.b.a.c.x0;
import b.c.c.b.a.c.z;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.BaseApplication;
import com.dravelor.livestreaming.videoeditor.encoder.Encoder;
import com.dravelor.livestreaming.videoeditor.encoder.StreamAddress;
import com.dravelor.livestreaming.videoeditor.util.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Singleton that drives one YouTube live broadcast. It reuses the Encoder fields: bitrate holds
 * the concurrent viewer count, addresses collects chat messages, and frameRate holds how many have
 * been collected.
 */
public class YouTubeLiveManager extends Encoder {

    private static YouTubeLiveManager sInstance;

    /**
     * OAuth scopes requested for the credential. Changing them changes what the signed-in account
     * must grant.
     */
    public static final String[] SCOPES = {"https://www.googleapis.com/auth/userinfo.profile",
            "https://www.googleapis.com/auth/youtube.force-ssl",
            "https://www.googleapis.com/auth/youtube"};

    private b.c.c.b.a.a_2 youTubeService;
    private String channelId;
    private String streamId;
    private String liveChatId;
    private ChatPage chatPage;
    private b.c.c.a.a.c.a.b.a.a_2 credential;

    private String broadcastId;
    private String videoId;

    /**
     * Private so instances come only from createInstance; the credential is built once from the
     * application context with SCOPES.
     */
    private YouTubeLiveManager() {
        credential = b.c.c.a.a.c.a.b.a.a_2.g(BaseApplication.getContext(),
               Arrays.asList(SCOPES));
        credential.e(new l());
    }

    /**
     * Walks the nested getters and returns null as soon as any level is null.
     */
    private String extractChatId(b0 broadcast) {
        if (broadcast != null) {
            d1 snippet = broadcast.p();
            if (snippet != null) {
                c1 element = snippet.o();
                if (element != null) {
                    return element.o();
                }
            }
        }
        return null;
    }

    private String extractVideoIdFromEmbed(a0 contentDetails) {
        if (contentDetails != null) {
            a1 monitorStream = contentDetails.p();
            if (monitorStream != null) {
                String html = monitorStream.o();
                Logger.log("embedHtml = " + html);
                if (html != null && html.contains("src")) {
                    int srcIndex = html.indexOf("src=");
                    int qIndex = html.indexOf("?");
                    Logger.log("srcIndex:" + srcIndex + ",tailIndex:" + qIndex);
                    try {
                        // Throws when "?" is missing or comes before "src="; the catch turns that
                        // into a null result.
                        String sub = html.substring(srcIndex, qIndex);
                        Logger.log("URL:" + sub);
                        try {
                            String url = sub.replace("src=\\", "").replace("\"", "").replace("?", "");
                            Logger.log("Real URL:" + url);
                            if (!TextUtils.isEmpty(url)) {
                                int tailIndex = url.lastIndexOf("/");
                                if (tailIndex != -1) {
                                    int headIndex = tailIndex + 1;
                                    String videoId = url.substring(headIndex);
                                    Logger.log("videoId:" + videoId);
                                    return videoId;
                                }
                            }
                        } catch (Exception e) {

                        }
                    } catch (Exception e) {

                    }
                }
            }
        }
        return null;
    }

    /**
     * Replaces any existing instance, dropping its broadcast, stream and chat state.
     */
    public static void createInstance() {
        sInstance = new YouTubeLiveManager();
    }

    /**
     * Creates the instance lazily on first use.
     */
    public static YouTubeLiveManager getInstance() {
        if (sInstance == null) {
            createInstance();
        }
        return sInstance;
    }

    /**
     * One page of chat messages plus the token for requesting the next page.
     */
    private class ChatPage {
        String nextPageToken;
        List<f0> messages;
    }

    // Get live chat details
    private ChatPage fetchChatPage(String chatId, String nextPageToken) {
        try {
            b.c.c.b.a.a_2.d_2.a_3 request = youTubeService.n().a(chatId, "snippet, authorDetails");
            request.A(nextPageToken);
            // Field mask: a message field that is not listed here comes back unset.
            i0 messageList = request.z("items(authorDetails(channelId,displayName,isChatModerator,isChatOwner,isChatSponsor,profileImageUrl),snippet(displayMessage,superChatDetails,publishedAt)),nextPageToken,pollingIntervalMillis")
                    .l();
            if (messageList != null) {
                ChatPage chatPage = new ChatPage();
                if (messageList.q() != null) {
                    messageList.q().o().intValue();
                }
                chatPage.messages = messageList.o();
                chatPage.nextPageToken = messageList.p();
                messageList.r().longValue();
                return chatPage;
            }
        } catch (Throwable t) {
            System.err.println("Throwable: " + t.getMessage());
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0 when there is no videoId, no item or the request fails, so 0 also means unknown.
     * BigInteger.intValue keeps only the low 32 bits.
     */
    private int fetchConcurrentViewers() {
        int result = 0;
        if (videoId != null) {
            try {
                b.c.c.b.a.a_2.f.a_3 list = youTubeService.p().a("liveStreamingDetails");
                list.z(videoId);
                k1 response = list.l();
                if (response != null && response.o() != null && response.o().size() > 0) {
                    f1 video = response.o().get(0);
                    if (video != null) {
                        l1 details = video.o();
                        if (details != null) {
                            BigInteger num = details.o();
                            if (num != null) {
                                result = num.intValue();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Requires initClient. Uses only the first non-null channel and points url at that channel's
     * live page.
     */
    public void loadChannelInfo() throws IOException {
        if (youTubeService == null) {
            throw new IllegalArgumentException("Need init first!!!");
        }
        b.c.c.b.a.a_2.b_2.a_3 list = youTubeService.l().a("snippet");
        list.z(true);
        j response = list.l();
        if (response != null) {
            List<c_2> items = response.o();
            if (items != null && items.size() > 0) {
                for (c_2 channel : items) {
                    if (channel != null) {
                        url = "https://www.youtube.com/channel/" + channel.o() + "/live";
                        n brand = channel.p();
                        if (brand != null) {
                            channelId = brand.o().o().o();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Must run before any other API method; those throw IllegalArgumentException while
     * youTubeService is null.
     */
    public void initClient(Context context) {
        youTubeService = new b.c.c.b.a.a_2.a_3(new e_2(), new b.c.c.a.c.j.a_2(), credential).i(context.getString(R.string.app_name)).h();
    }

    public b.c.c.a.a.c.a.b.a.a_2 getCredential() {
        return credential;
    }

    /**
     * Requires initClient. Sets broadcastId, streamId and liveChatId, which the later create
     * methods and encode rely on. The snippet time is now plus 5 s (5 * 1000 ms).
     */
    public void createDefaultBroadcast() throws IOException {
        if (youTubeService == null) {
            throw new IllegalArgumentException("Need init first!!!");
        }
        // create dateTimeFormat
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long plus5Seconds = System.currentTimeMillis() + 5 * 1000;
        Date illegalDate = new Date();
        illegalDate.setTime(plus5Seconds);

        b0 snippet = new b0();
        snippet.t(new k(illegalDate));
        snippet.u("Hello");
        snippet.s(true);
        z broadcast = new z();
        broadcast.w(snippet);

        z liveBroadcast = youTubeService.m().a("id,snippet,status,contentDetails", broadcast).l();
        broadcastId = liveBroadcast.p();

        // If the video id cannot be parsed from the embed HTML, the broadcast id is used in the
        // watch URL instead.
        videoId = extractVideoIdFromEmbed(liveBroadcast.o());
        if (videoId != null) {
            url = "https://www.youtube.com/watch?v=" + videoId;
        } else {
            url = "https://www.youtube.com/watch?v=" + broadcastId;
        }

        liveBroadcast.r().o();

        streamId = liveBroadcast.o().o();

        liveChatId = liveBroadcast.q().o();

        String chatId = extractChatId(liveBroadcast.q());
        setName(chatId);
    }

    /**
     * Updates the broadcast made by createDefaultBroadcast, identified by broadcastId, rather than
     * creating a new one. The privacy string is sent as given.
     */
    public void createBroadcast(String title, String description, String privacy) throws IOException {
        if (youTubeService == null) {
            throw new IllegalArgumentException("Need init first!!!");
        }
        if (TextUtils.isEmpty(broadcastId)) {
            throw new IllegalArgumentException("Need get default first!!!");
        }
        b0 snippet = new b0();
        snippet.u(title);
        snippet.t(new k("1970-01-01T00:00:00.0Z"));
        snippet.r(description);
        a0 contentDetails = new a0();
        contentDetails.r(false);
        contentDetails.s(true);
        contentDetails.t(false);
        contentDetails.v(true);
        a1 monitorStream = new a1();
        monitorStream.q(0L);
        monitorStream.r(true);
        contentDetails.u(monitorStream);
        contentDetails.w(false);
        d0 status = new d0();
        status.q(privacy);
        z broadcast = new z();
        broadcast.u(broadcastId);
        broadcast.v("youtube#liveBroadcast");
        broadcast.w(snippet);
        broadcast.x(status);
        broadcast.t(contentDetails);

        youTubeService.m().b("snippet,status,contentDetails", broadcast).l();
    }

    /**
     * Updates the stream bound to the default broadcast (streamId) with rtmp ingestion. Joins two
     * response values with "/", stores the result in streamName and returns it.
     */
    public String createIngestUrl(String title, String name) throws IOException {
        if (youTubeService == null) {
            throw new IllegalArgumentException("Need init first!!!");
        }
        if (TextUtils.isEmpty(broadcastId)) {
            throw new IllegalArgumentException("Need get default first!!!");
        }

        x0 cdn = new x0();
        cdn.p(title);
        b_2 ingestionInfo = new b_2();
        ingestionInfo.q(name);
        ingestionInfo.r("rtmp");
        t0 liveStream = new t0();
        liveStream.s(streamId);
        liveStream.t("youtube#liveStream");
        liveStream.u(cdn);
        liveStream.r(ingestionInfo);

        liveStream = youTubeService.o().a("snippet,cdn", liveStream).l();

        streamName = liveStream.o().o().o() + "/" + liveStream.o().o().p();
        return streamName;
    }

    /**
     * One polling step: reads the viewer count, then fetches the next chat page. Messages
     * accumulate in addresses across calls and are never cleared here, so frameRate is a running
     * total.
     */
    @Override
    protected void encode() {
        bitrate = fetchConcurrentViewers(); // concurrentViewers
        // On the first call, or after a failed fetch, no page token is sent.
        if (chatPage == null) {
            chatPage = fetchChatPage(liveChatId, null);
        } else {
            chatPage = fetchChatPage(liveChatId, chatPage.nextPageToken);
        }
        if (addresses == null) addresses = new ArrayList<>();
        if (chatPage != null) {
            List<f0> messages = chatPage.messages;
            if (messages != null && messages.size() > 0) {
                for (f0 message : chatPage.messages) {
                    if (message != null) {
                        // Messages lacking either a non-empty first value or a non-empty second
                        // value are skipped.
                        if (message.o() != null && !TextUtils.isEmpty(message.o().o())
                                && message.p() != null && !TextUtils.isEmpty(message.p().o())) {
                            addresses.add(new StreamAddress(message.o().o(), message.p().o()));
                        }
                    }
                }
            }
        }
        frameRate = addresses.size();
        Logger.log("reloadStatus " + bitrate + ", " + frameRate);
    }

    public String getChannelId() {
        return channelId;
    }
}
