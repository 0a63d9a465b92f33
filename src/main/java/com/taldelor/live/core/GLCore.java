/*
 * Builds one GLRoomSession from the server address, room id and token at construction, and
 * getSession always returns that same session.
 */
package com.taldelor.live.core;

/**
 * Entry point of the SDK: holds the session of the room that the app opened.
 */
public class GLCore {

    private final GLRoomSession session;

    public GLCore(String serverUrl, String roomId, String accessToken) {
        session = new GLRoomSession(serverUrl, roomId, accessToken);
    }

    public GLRoomSession getSession() {
        return session;
    }
}
