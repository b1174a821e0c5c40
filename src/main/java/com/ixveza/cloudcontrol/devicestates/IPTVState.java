/*
 * Holds the IPTV state: a presentation ID, a template number, two channel URLs and a mute flag,
 * all required and written back under the keys they were read from. Equality and hashing compare
 * all five fields.
 */
package com.ixveza.cloudcontrol.devicestates;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class IPTVState extends TeosSignageState {
    private final int presentationId;
    private final int template;
    private final String channelURL1;
    private final String channelURL2;
    private final boolean muted;

    /*package*/ IPTVState(JSONObject json) throws JSONException {
        // The arguments are evaluated left to right before the delegated constructor runs, so the
        // first missing key, for example template, ends construction with JSONException.
        this(json.getInt("presentation_id"), json.getInt("template"), json.getString("channel_url_1"),
                json.getString("channel_url_2"), json.getBoolean("muted"));
    }

    private IPTVState(int presentationId, int template, String channelURL1,
                      String channelURL2, boolean muted) {
        super("iptv");
        this.presentationId = presentationId;
        this.template = template;
        this.channelURL1 = channelURL1;
        this.channelURL2 = channelURL2;
        this.muted = muted;
    }

    @Override
    protected void addStateContentsToJSON(JSONObject json) throws JSONException {
        json.put("presentation_id", presentationId);
        json.put("template", template);
        json.put("channel_url_1", channelURL1);
        json.put("channel_url_2", channelURL2);
        json.put("muted", muted);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IPTVState) {
            final IPTVState state = (IPTVState) o;
            // Objects.equals compares the URL strings by content and treats two nulls as equal.
            return this.presentationId == state.presentationId &&
                    this.template == state.template &&
                    Objects.equals(this.channelURL1, state.channelURL1) &&
                    Objects.equals(this.channelURL2, state.channelURL2) &&
                    this.muted == state.muted;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(presentationId, template, channelURL1, channelURL2, muted);
    }
}
