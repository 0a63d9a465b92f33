/*
 * Runs the room API's three GET queries and hands the filled Response back on the main thread.
 * Each public query method pairs a path with an empty Response subclass. get builds the URL from
 * the server address, room id, path and token, and stores the HTTP status. On 200 it lets the
 * subclass parse the JSON body, then posts the callback through the main-looper Handler. Any
 * exception on the way leaves status 0.
 */
package com.taldelor.live.core;

import android.os.Handler;
import android.os.Looper;

import com.taldelor.live.core.utils.StringUtil;
import com.taldelor.live.core.web.http.Response;
import com.taldelor.live.core.web.response.GetLiveContextResponse;
import com.taldelor.live.core.web.response.GetServerUrlResponse;
import com.taldelor.live.core.web.response.GetVideoUrlsResponse;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One room on the platform's server. Requests run on a thread of their own; their callbacks run on
 * the main looper.
 */
public class GLRoomSession {

    private final String serverUrl;
    private final String roomId;
    private final String accessToken;
    private final Handler handler = new Handler(Looper.getMainLooper());

    GLRoomSession(String serverUrl, String roomId, String accessToken) {
        this.serverUrl = serverUrl;
        this.roomId = roomId;
        this.accessToken = accessToken;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void getLiveContext(ApiCallback<GetLiveContextResponse> callback) {
        get("live_context", new GetLiveContextResponse(), callback);
    }

    public void getServerUrl(ApiCallback<GetServerUrlResponse> callback) {
        get("server_url", new GetServerUrlResponse(), callback);
    }

    public void getVideoUrls(ApiCallback<GetVideoUrlsResponse> callback) {
        get("video_urls", new GetVideoUrlsResponse(), callback);
    }

    /**
     * Each call gets a new thread named GLRoomSession and its own Response object, so concurrent
     * queries share no reply state.
     */
    private void get(final String path, final Response response, final ApiCallback<?> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(serverUrl + "/room/" + URLEncoder.encode(roomId, "UTF-8") + "/" + path
                            + "?token=" + URLEncoder.encode(accessToken, "UTF-8"));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    try {
                        response.setStatus(connection.getResponseCode());
                        if (response.getStatus() == 200) {
                            try (InputStream in = connection.getInputStream()) {
                                // A JSONException from a missing key lands in the catch below and
                                // overwrites the stored 200 with 0, leaving the subclass field
                                // null.
                                response.parse(new JSONObject(StringUtil.getString(in.readAllBytes())));
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // no connection or an unreadable body
                    response.setStatus(0);
                }
                // The post follows both success and failure, so every request is answered exactly
                // once for any Exception.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCallback(response);
                    }
                });
            }
        }, "GLRoomSession").start();
    }
}
