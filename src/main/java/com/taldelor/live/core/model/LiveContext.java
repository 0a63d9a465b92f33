/*
 * Immutable holder of the recordingStatus integer that GetLiveContextResponse reads from the
 * live_context reply.
 */
package com.taldelor.live.core.model;

/**
 * A room's live state: recording status 1 while the live is on, 0 while it is off.
 */
public class LiveContext {

    private final int recordingStatus;

    public LiveContext(int recordingStatus) {
        this.recordingStatus = recordingStatus;
    }

    public int getRecordingStatus() {
        return recordingStatus;
    }
}
