/*
 * Parses the video_urls reply. getRtmpUrl is null unless the status is 200 and the body holds an
 * rtmpUrl key.
 */
package com.taldelor.live.core.web.response;

import com.taldelor.live.core.web.http.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoUrlsResponse extends Response {

    private String rtmpUrl;

    /**
     * The address of the room's live stream.
     */
    public String getRtmpUrl() {
        return rtmpUrl;
    }

    @Override
    public void parse(JSONObject body) throws JSONException {
        rtmpUrl = body.getString("rtmpUrl");
    }
}
