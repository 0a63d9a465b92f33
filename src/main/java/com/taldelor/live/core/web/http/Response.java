/*
 * Base reply holding the HTTP status, which stays 0 until set. GLRoomSession calls parse only on
 * status 200, and subclasses override it to read their fields, while this base version reads
 * nothing.
 */
package com.taldelor.live.core.web.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of a room API request: the HTTP status, and the body read by the subclass. A request
 * that fails gets a status other than 200.
 */
public class Response {

    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Reads the JSON body of a reply with status 200.
     */
    public void parse(JSONObject body) throws JSONException {
    }
}
