/*
 * Drives a YouTube live broadcast through the YouTube Data API: it sets up the broadcast, binds
 * its RTMP ingest stream, and polls viewers and chat through one shared manager. The private
 * constructor builds the OAuth credential, and initClient must then build the service; until it
 * does, loadChannelInfo, createDefaultBroadcast, createBroadcast and createIngestUrl throw
 * IllegalArgumentException. createDefaultBroadcast inserts a broadcast and stores broadcastId,
 * videoId, streamId and liveChatId. createBroadcast and createIngestUrl require those IDs and
 * throw while broadcastId is empty, and reloadStatus uses them for polling. Results are written
 * into inherited fields such as url, streamName, viewerCount, chatMessages and chatMessageCount.
 */
package com.dravelor.livestreaming.videoeditor.youtube;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoLiveStreamingDetails;

import com.dravelor.livestreaming.videoeditor.R;
import com.dravelor.livestreaming.videoeditor.BaseApplication;
import com.dravelor.livestreaming.videoeditor.encoder.Encoder;
import com.dravelor.livestreaming.videoeditor.encoder.StreamAddress;
import com.dravelor.livestreaming.videoeditor.prefs.SettingsStore;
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
 * Singleton that drives one YouTube live broadcast. Its status holds the concurrent viewer count,
 * chatMessages collects chat messages, and chatMessageCount holds how many have
 * been collected.
 */
public class YouTubeLiveManager extends Encoder {

    /**
     * Single shared instance; createInstance replaces it with a fresh one, so broadcast IDs and
     * chat state held by the old one are not carried over.
     */
    private static YouTubeLiveManager sInstance;

    /**
     * OAuth scopes; the constructor requests all three on the credential.
     */
    public static final String[] SCOPES = {"https://www.googleapis.com/auth/userinfo.profile",
            "https://www.googleapis.com/auth/youtube.force-ssl",
            "https://www.googleapis.com/auth/youtube"};

    /**
     * Null until initClient builds it; the public API methods throw IllegalArgumentException while
     * it is null, and the two polling helpers catch the exception a null service causes.
     */
    private YouTube youTubeService;
    private String channelThumbnailUrl;
    /**
     * ID of the stream bound to the default broadcast; createIngestUrl updates this stream rather
     * than creating a new one.
     */
    private String streamId;
    /**
     * Chat ID of the default broadcast, used for every chat poll.
     */
    private String liveChatId;
    /**
     * Last successfully fetched chat page; its nextPageToken is sent on the next poll.
     */
    private ChatPage chatPage;
    private GoogleAccountCredential credential;

    /**
     * Set by createDefaultBroadcast; while it is null or empty, createBroadcast and
     * createIngestUrl refuse to run.
     */
    private String broadcastId;
    /**
     * Parsed from the broadcast's embed HTML; while null, fetchConcurrentViewers makes no request
     * and reports 0.
     */
    private String videoId;

    /**
     * Builds the OAuth2 credential from the application context with all SCOPES and exponential
     * back-off for retries; no account is selected here.
     */
    private YouTubeLiveManager() {
        credential = GoogleAccountCredential.usingOAuth2(BaseApplication.getContext(),
               Arrays.asList(SCOPES));
        credential.setBackOff(new ExponentialBackOff());
    }

    /**
     * Returns the default-size thumbnail URL, or null as soon as the snippet, its thumbnails or
     * the default thumbnail is missing.
     */
    private String extractThumbnailUrl(LiveBroadcastSnippet snippet) {
        if (snippet != null) {
            ThumbnailDetails thumbnails = snippet.getThumbnails();
            if (thumbnails != null) {
                Thumbnail thumbnail = thumbnails.getDefault();
                if (thumbnail != null) {
                    return thumbnail.getUrl();
                }
            }
        }
        return null;
    }

    private String extractVideoIdFromEmbed(LiveBroadcastContentDetails contentDetails) {
        if (contentDetails != null) {
            MonitorStreamInfo monitorStream = contentDetails.getMonitorStream();
            if (monitorStream != null) {
                String html = monitorStream.getEmbedHtml();
                Logger.log("embedHtml = " + html);
                // contains("src") does not guarantee "src=" exists; if indexOf returns -1, or "?"
                // is absent or comes before "src=", substring throws and the catch below turns
                // that into a null result.
                if (html != null && html.contains("src")) {
                    int srcIndex = html.indexOf("src=");
                    int qIndex = html.indexOf("?");
                    Logger.log("srcIndex:" + srcIndex + ",tailIndex:" + qIndex);
                    try {
                        String sub = html.substring(srcIndex, qIndex);
                        Logger.log("URL:" + sub);
                        try {
                            // Any "src=" text left after this step sits before the last slash, so
                            // it does not affect the ID taken below.
                            String url = sub.replace("src=\\", "").replace("\"", "").replace("?", "");
                            Logger.log("Real URL:" + url);
                            if (!TextUtils.isEmpty(url)) {
                                // The ID is everything after the last slash, so a URL ending in a
                                // slash yields an empty string rather than null.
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
     * Replaces any existing instance; callers still holding the old one keep its state while
     * getInstance returns the new one.
     */
    public static void createInstance() {
        sInstance = new YouTubeLiveManager();
    }

    /**
     * Creates the instance on first use and returns that same one until createInstance runs again.
     */
    public static YouTubeLiveManager getInstance() {
        if (sInstance == null) {
            createInstance();
        }
        return sInstance;
    }

    /**
     * One fetched chat page: the token for the following request and this page's messages.
     */
    private class ChatPage {
        String nextPageToken;
        List<LiveChatMessage> messages;
    }

    // Get live chat details
    private ChatPage fetchChatPage(String chatId, String nextPageToken) {
        // Requests only the fields named in setFields, passing the previous page's token (null for
        // the first page). Any failure, including a null service, is printed and yields null,
        // which reloadStatus treats as a poll with no new messages.
        try {
            YouTube.LiveChatMessages.List request = youTubeService.liveChatMessages().list(chatId, Arrays.asList("snippet", "authorDetails"));
            request.setPageToken(nextPageToken);
            LiveChatMessageListResponse messageList = request.setFields("items(authorDetails(channelId,displayName,isChatModerator,isChatOwner,isChatSponsor,profileImageUrl),snippet(displayMessage,superChatDetails,publishedAt)),nextPageToken,pollingIntervalMillis")
                    .execute();
            if (messageList != null) {
                ChatPage chatPage = new ChatPage();
                if (messageList.getPageInfo() != null) {
                    messageList.getPageInfo().getTotalResults().intValue();
                }
                chatPage.messages = messageList.getItems();
                chatPage.nextPageToken = messageList.getNextPageToken();
                messageList.getPollingIntervalMillis().longValue();
                return chatPage;
            }
        } catch (Throwable t) {
            System.err.println("Throwable: " + t.getMessage());
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the videos endpoint for the liveStreamingDetails of videoId and returns its concurrent
     * viewer count. It returns 0 when videoId is null, the list is empty, a field is missing or
     * the request throws. intValue keeps only the low 32 bits of the BigInteger.
     */
    private int fetchConcurrentViewers() {
        int result = 0;
        if (videoId != null) {
            try {
                YouTube.Videos.List list = youTubeService.videos().list(Arrays.asList("liveStreamingDetails"));
                list.setId(Arrays.asList(videoId));
                VideoListResponse response = list.execute();
                if (response != null && response.getItems() != null && response.getItems().size() > 0) {
                    Video video = response.getItems().get(0);
                    if (video != null) {
                        VideoLiveStreamingDetails details = video.getLiveStreamingDetails();
                        if (details != null) {
                            BigInteger num = details.getConcurrentViewers();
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
     * Lists the signed-in user's own channels and uses the first non-null one: url becomes that
     * channel's live page and channelThumbnailUrl its default thumbnail. IOException from the
     * request reaches the caller.
     */
    public void loadChannelInfo() throws IOException {
        if (youTubeService == null) {
            throw new IllegalArgumentException("Need init first!!!");
        }
        YouTube.Channels.List list = youTubeService.channels().list(Arrays.asList("snippet"));
        list.setMine(true);
        ChannelListResponse response = list.execute();
        if (response != null) {
            List<Channel> items = response.getItems();
            if (items != null && items.size() > 0) {
                for (Channel channel : items) {
                    if (channel != null) {
                        url = "https://www.youtube.com/channel/" + channel.getId() + "/live";
                        ChannelSnippet snippet = channel.getSnippet();
                        if (snippet != null) {
                            channelThumbnailUrl = snippet.getThumbnails().getDefault().getUrl();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the service on the shared credential, named by the app_name string. The root URL
     * comes from the youtube_root_url setting and falls back to the library's default root; this
     * must run before any other API call.
     */
    public void initClient(Context context) {
        youTubeService = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential).setApplicationName(context.getString(R.string.app_name))
                .setRootUrl(SettingsStore.INSTANCE.getString("youtube_root_url", YouTube.DEFAULT_ROOT_URL)).build();
    }

    /**
     * Returns the same credential object the service was built with, so settings applied to it
     * affect later requests.
     */
    public GoogleAccountCredential getCredential() {
        return credential;
    }

    /**
     * Inserts a broadcast titled "Hello", marked as default and scheduled five seconds from now,
     * then records its IDs, watch URL and thumbnail for the later calls.
     */
    public void createDefaultBroadcast() throws IOException {
        if (youTubeService == null) {
            throw new IllegalArgumentException("Need init first!!!");
        }
        // create dateTimeFormat
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 5 * 1000 ms; e.g. a current time of 1,000,000 ms gives a scheduled start of 1,005,000
        // ms.
        long plus5Seconds = System.currentTimeMillis() + 5 * 1000;
        Date startDate = new Date();
        startDate.setTime(plus5Seconds);

        LiveBroadcastSnippet snippet = new LiveBroadcastSnippet();
        snippet.setScheduledStartTime(new DateTime(startDate));
        snippet.setTitle("Hello");
        snippet.setIsDefaultBroadcast(true);
        LiveBroadcast broadcast = new LiveBroadcast();
        broadcast.setSnippet(snippet);

        // The response asks for id, snippet, status and contentDetails so that the embed HTML,
        // bound stream ID and chat ID are available below.
        LiveBroadcast liveBroadcast = youTubeService.liveBroadcasts().insert(Arrays.asList("id", "snippet", "status", "contentDetails"), broadcast).execute();
        broadcastId = liveBroadcast.getId();

        // When no video ID can be parsed, the watch URL falls back to the broadcast ID.
        videoId = extractVideoIdFromEmbed(liveBroadcast.getContentDetails());
        if (videoId != null) {
            url = "https://www.youtube.com/watch?v=" + videoId;
        } else {
            url = "https://www.youtube.com/watch?v=" + broadcastId;
        }

        liveBroadcast.getStatus().getLifeCycleStatus();

        // Read without null checks, so the response must contain contentDetails and snippet or a
        // NullPointerException reaches the caller.
        streamId = liveBroadcast.getContentDetails().getBoundStreamId();

        liveChatId = liveBroadcast.getSnippet().getLiveChatId();

        // Passes the broadcast's default thumbnail URL, or null, to the inherited setName.
        setName(extractThumbnailUrl(liveBroadcast.getSnippet()));
    }

    /**
     * Updates the broadcast made by createDefaultBroadcast in place, under the same ID, with the
     * given title, description and privacy. DVR, record-from-start and the monitor stream are
     * switched on; low latency, encryption and the starting slate are off.
     */
    public void createBroadcast(String title, String description, String privacy) throws IOException {
        if (youTubeService == null) {
            throw new IllegalArgumentException("Need init first!!!");
        }
        if (TextUtils.isEmpty(broadcastId)) {
            throw new IllegalArgumentException("Need get default first!!!");
        }
        LiveBroadcastSnippet snippet = new LiveBroadcastSnippet();
        snippet.setTitle(title);
        snippet.setScheduledStartTime(new DateTime("1970-01-01T00:00:00.0Z"));
        snippet.setDescription(description);
        LiveBroadcastContentDetails contentDetails = new LiveBroadcastContentDetails();
        contentDetails.setEnableContentEncryption(false);
        contentDetails.setEnableDvr(true);
        contentDetails.setEnableLowLatency(false);
        contentDetails.setRecordFromStart(true);
        MonitorStreamInfo monitorStream = new MonitorStreamInfo();
        monitorStream.setBroadcastStreamDelayMs(0L);
        monitorStream.setEnableMonitorStream(true);
        contentDetails.setMonitorStream(monitorStream);
        contentDetails.setStartWithSlate(false);
        LiveBroadcastStatus status = new LiveBroadcastStatus();
        // The privacy string is sent unchanged; YouTubeSettings offers "public", "private" and
        // "unlisted".
        status.setPrivacyStatus(privacy);
        LiveBroadcast broadcast = new LiveBroadcast();
        broadcast.setId(broadcastId);
        broadcast.setKind("youtube#liveBroadcast");
        broadcast.setSnippet(snippet);
        broadcast.setStatus(status);
        broadcast.setContentDetails(contentDetails);

        // The response is discarded, so none of this object's fields change.
        youTubeService.liveBroadcasts().update(Arrays.asList("snippet", "status", "contentDetails"), broadcast).execute();
    }

    public String createIngestUrl(String title, String format) throws IOException {
        if (youTubeService == null) {
            throw new IllegalArgumentException("Need init first!!!");
        }
        if (TextUtils.isEmpty(broadcastId)) {
            throw new IllegalArgumentException("Need get default first!!!");
        }

        LiveStreamSnippet snippet = new LiveStreamSnippet();
        snippet.setTitle(title);
        CdnSettings cdn = new CdnSettings();
        cdn.setFormat(format);
        cdn.setIngestionType("rtmp");
        LiveStream liveStream = new LiveStream();
        liveStream.setId(streamId);
        liveStream.setKind("youtube#liveStream");
        liveStream.setSnippet(snippet);
        liveStream.setCdn(cdn);

        liveStream = youTubeService.liveStreams().update(Arrays.asList("snippet", "cdn"), liveStream).execute();

        streamName = liveStream.getCdn().getIngestionInfo().getIngestionAddress() + "/" + liveStream.getCdn().getIngestionInfo().getStreamName();
        return streamName;
    }

    /**
     * One polling step: reads the viewer count, then fetches the next chat page. Messages
     * accumulate in chatMessages across calls and are never cleared here, so chatMessageCount is a running
     * total.
     */
    @Override
    protected void reloadStatus() {
        // Read first on every poll; 0 when the count cannot be fetched.
        viewerCount = fetchConcurrentViewers();
        // On the first call, or until a fetch succeeds, no page token is sent. A later failed
        // fetch keeps the last token and adds no messages, so the next call resumes from it.
        if (chatPage == null) {
            chatPage = fetchChatPage(liveChatId, null);
        } else {
            ChatPage nextPage = fetchChatPage(liveChatId, chatPage.nextPageToken);
            if (nextPage != null) {
                chatPage = nextPage;
            } else {
                // Drops the previous page's messages so the loop below does not add them a second
                // time, while the old token is kept for the retry.
                chatPage.messages = null;
            }
        }
        // Created here if absent so that the count below works even when no page was ever fetched.
        if (chatMessages == null) chatMessages = new ArrayList<>();
        if (chatPage != null) {
            List<LiveChatMessage> messages = chatPage.messages;
            if (messages != null && messages.size() > 0) {
                for (LiveChatMessage message : chatPage.messages) {
                    if (message != null) {
                        // Messages with no author name or no display text are skipped; each kept
                        // one becomes a StreamAddress holding the author's name and the text.
                        if (message.getAuthorDetails() != null && !TextUtils.isEmpty(message.getAuthorDetails().getDisplayName())
                                && message.getSnippet() != null && !TextUtils.isEmpty(message.getSnippet().getDisplayMessage())) {
                            chatMessages.add(new StreamAddress(message.getAuthorDetails().getDisplayName(), message.getSnippet().getDisplayMessage()));
                        }
                    }
                }
            }
        }
        chatMessageCount = chatMessages.size();
        Logger.log("reloadStatus " + viewerCount + ", " + chatMessageCount);
    }

    /**
     * Null until loadChannelInfo finds a channel with a snippet.
     */
    public String getChannelThumbnailUrl() {
        return channelThumbnailUrl;
    }
}
