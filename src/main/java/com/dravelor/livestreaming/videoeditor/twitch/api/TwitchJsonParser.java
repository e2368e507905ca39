/*
 * Turns Twitch JSON replies into app values: game names, channel info, the first available ingest
 * URL template, recent chat lines and the viewer count. Every method accepts a null input, but
 * they answer differently for it: null for game names, channel info and ingest URL, an empty list
 * for chat, and 0 for viewers. Chat lines are raw tagged IRC text, parsed by string search.
 */
package com.dravelor.livestreaming.videoeditor.twitch.api;

import android.text.TextUtils;

import com.dravelor.livestreaming.videoeditor.encoder.StreamAddress;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitchJsonParser {
    /**
     * Returns null, not an empty list, when the reply or its "games" array is missing or empty, so
     * callers must check for both. Entries without a non-empty "name" are skipped, so the result
     * can still be empty.
     */
    public static ArrayList<String> parseGameNames(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        JSONArray listJson = jsonObject.optJSONArray("games");
        if (listJson == null || listJson.length() <= 0) {
            return null;
        }
        int size = listJson.length();
        ArrayList<String> result = new ArrayList();
        for (int i = 0; i < size; i++) {
            JSONObject element = listJson.optJSONObject(i);
            if (element != null && !TextUtils.isEmpty(element.optString("name"))) {
                result.add(element.optString("name"));
            }
        }
        return result;
    }

    public static ChannelInfo parseChannelInfo(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        // optString gives "" for a missing key, so absent fields become empty strings rather than
        // null.
        return new ChannelInfo(obj.optString("_id"), obj.optString("display_name"), obj.optString("name"), obj.optString("game"), obj.optString("email"), obj.optString("logo"), obj.optString("url"), obj.optString("stream_key"));
    }

    /**
     * Returns the first ingest, in array order, whose "availability" is exactly 1. A missing or
     * different availability skips the entry, and null comes back when none qualifies.
     */
    public static String parseIngestUrl(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        JSONArray listJson = obj.optJSONArray("ingests");
        if (listJson == null || listJson.length() <= 0) {
            return null;
        }
        int size = listJson.length();
        for (int i = 0; i < size; i++) {
            JSONObject ingestObj = listJson.optJSONObject(i);
            if (ingestObj != null && ingestObj.optInt("availability") == 1) {
                return ingestObj.optString("url_template");
            }
        }
        return null;
    }

    /**
     * Keeps only lines sent at or after afterTime. A line without a readable send time counts as
     * sent now, so it passes whenever afterTime is not in the future.
     */
    public static ArrayList<StreamAddress> parseChatMessages(JSONObject obj, long afterTime) {
        String msgPf = " #";
        ArrayList<StreamAddress> result = new ArrayList();
        if (obj != null) {
            try {
                // getJSONArray throws when "messages" is missing; the catch below then leaves the
                // result empty.
                JSONArray listJson = obj.getJSONArray("messages");
                if (listJson != null) {
                    for (int i = 0; i < listJson.length(); i++) {
                        String line = listJson.optString(i);
                        if (!TextUtils.isEmpty(line)) {
                            // The send time comes from the tmi-sent-ts tag; without it the current time is used.
                            long time;
                            // 13 is the length of ";tmi-sent-ts=". For "@a=b;tmi-sent-ts=123;c=d
                            // ..." the index is 4, so the value starts at 17 and runs to the ';'
                            // at 20, giving 123. An index of 0 is treated the same as no tag.
                            int index = line.indexOf(";tmi-sent-ts=");
                            if (index <= 0) {
                                time = System.currentTimeMillis();
                            } else {
                                // If the tag is the last one, with no ';' after it, the current
                                // time is used.
                                int timeIndex = line.indexOf(";", index + 13);
                                if (timeIndex <= 0) {
                                    time = System.currentTimeMillis();
                                } else {
                                    try {
                                        time = Long.parseLong(line.substring(index + 13, timeIndex));
                                    } catch (Exception e) {
                                        time = System.currentTimeMillis();
                                    }
                                }
                            }
                            if (time >= afterTime) {
                                // The part after " #" is "<channel> :<message>". Tags may hold
                                // '#' (color=#1E90FF) but no space. From
                                // "@tags :ann!ann@host PRIVMSG #chan :hi" the client is the prefix
                                // nick "ann" and the message is "hi". Lines with an empty client,
                                // channel or message are dropped.
                                int msgInd = line.indexOf(msgPf);
                                if (msgInd > 0) {
                                    // Steps back from " #" to the " :" that opens the prefix, and
                                    // +2 skips it. The nick then runs to the next space and is cut
                                    // at '!'.
                                    int nickInd = line.lastIndexOf(" :", msgInd) + 2;
                                    String client = line.substring(nickInd, line.indexOf(' ', nickInd)).split("!")[0];
                                    // +2 skips " #", leaving for example "chan :hi".
                                    line = line.substring(msgInd + 2);
                                    // splitIndex > 0 requires a non-empty channel name before "
                                    // :".
                                    int splitIndex = line.indexOf(" :");
                                    if (splitIndex > 0) {
                                        String message = line.substring(splitIndex + 2);
                                        if (!(TextUtils.isEmpty(client) || TextUtils.isEmpty(message))) {
                                            result.add(new StreamAddress(client, message));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads stream.viewers. A null reply, a missing or non-object "stream", or a missing "viewers"
     * field all give 0.
     */
    public static int parseViewerCount(JSONObject obj) {
        if (obj != null) {
            obj = obj.optJSONObject("stream");
            if (obj != null) {
                return obj.optInt("viewers");
            }
        }
        return 0;
    }
}
