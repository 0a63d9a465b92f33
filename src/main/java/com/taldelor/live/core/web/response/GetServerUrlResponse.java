/*
 * Parses the server_url reply into one address string. getStatiWebServer stays null when the
 * status isn't 200 or the statiWebServer key is missing, and in that second case the status
 * becomes 0.
 */
package com.taldelor.live.core.web.response;

import com.taldelor.live.core.web.http.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetServerUrlResponse extends Response {

    private String statiWebServer;

    /**
     * The address of the socket.io server.
     */
    public String getStatiWebServer() {
        return statiWebServer;
    }

    @Override
    public void parse(JSONObject body) throws JSONException {
        statiWebServer = body.getString("statiWebServer");
    }
}
