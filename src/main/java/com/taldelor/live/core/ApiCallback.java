/*
 * GLRoomSession calls onCallback once per request, passing the Response it filled.
 */
package com.taldelor.live.core;

import com.taldelor.live.core.web.http.Response;

/**
 * Receives the reply of a room API request on the main thread.
 */
public interface ApiCallback<T extends Response> {

    void onCallback(Response response);

}
