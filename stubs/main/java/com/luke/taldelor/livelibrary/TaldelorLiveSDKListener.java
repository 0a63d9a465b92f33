package com.luke.taldelor.livelibrary;

/**
 * Stand-in for the native live player SDK's listener (see TaldelorLivePlayerSDK).
 */
public interface TaldelorLiveSDKListener {

    void onTaldelorLiveInterruptDone();

    void onTaldelorLiveStop();

    void onTaldelorLivePlay(TaldelorNotLivePlayingException e);

    void onTaldelorLivePause(TaldelorNotLivePlayingException e);

    void onTaldelorLiveDataSourceLoaded(TaldelorLiveError e);
}
