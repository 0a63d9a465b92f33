/*
 * Parses the live_context reply with getInt on recordingStatus. getLiveContext stays null unless
 * the status is 200 and that key holds a numeric value.
 */
package com.taldelor.live.core.web.response;

import com.taldelor.live.core.model.LiveContext;
import com.taldelor.live.core.web.http.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLiveContextResponse extends Response {

    private LiveContext liveContext;

    public LiveContext getLiveContext() {
        return liveContext;
    }

    @Override
    public void parse(JSONObject body) throws JSONException {
        liveContext = new LiveContext(body.getInt("recordingStatus"));
    }
}
