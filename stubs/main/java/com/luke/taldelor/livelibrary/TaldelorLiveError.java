package com.luke.taldelor.livelibrary;

/**
 * Stand-in for the native live player SDK's load error (see TaldelorLivePlayerSDK).
 */
public class TaldelorLiveError extends Exception {

    public TaldelorLiveError(String message) {
        super(message);
    }
}
