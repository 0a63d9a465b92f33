package com.luke.taldelor.livelibrary;

/**
 * Stand-in for the native live player SDK's exception (see TaldelorLivePlayerSDK).
 */
public class TaldelorNotLivePlayingException extends Exception {
}
