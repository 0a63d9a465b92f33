/*
 * Every callback carries the room id. Errors arrive as a bare integer code, and live changes
 * arrive as a GLPlayer.LiveState value.
 */
package com.taldelor.live.player;

/**
 * What the app hears from {@link GLPlayer}. Callbacks run on the main thread.
 */
public interface PlayerListener {

    void onPlayerStart(String roomId);

    void onPlayerReconnect(String roomId);

    void onPlayerError(String roomId, int error);

    void onPlayerDisconnect(String roomId);

    void onLiveStateChange(String roomId, GLPlayer.LiveState state);
}
