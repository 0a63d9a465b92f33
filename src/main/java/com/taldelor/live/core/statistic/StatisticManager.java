/*
 * Process-wide singleton that turns load timings and playback figures into debug log lines tagged
 * with its class name. beginLoadTimeStatistic stamps the current time under the key "type url".
 * endLoadTimeStatistic removes that stamp and logs the elapsed milliseconds.
 */
package com.taldelor.live.core.statistic;

import com.taldelor.live.core.utils.TaldelorLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the player's statistics: how long each stream address took to load, and the stream's
 * figures while it plays.
 */
public class StatisticManager {

    private static final String TAG = StatisticManager.class.getName();
    private static final StatisticManager instance = new StatisticManager();

    // start times of the loads in progress, by type and address
    private final Map<String, Long> loadBegins = new HashMap<>();

    public static StatisticManager getInstance() {
        return instance;
    }

    public synchronized void beginLoadTimeStatistic(int type, String url) {
        loadBegins.put(type + " " + url, System.currentTimeMillis());
    }

    public synchronized void endLoadTimeStatistic(int type, String url, boolean success) {
        Long begin = loadBegins.remove(type + " " + url);
        TaldelorLog.d(TAG, "load time type " + type + " url " + url + " success " + success
                + (begin == null ? "" : " time " + (System.currentTimeMillis() - begin) + " ms"));
    }

    public void sendPlayerStatistic(long bitrate, long delay, long blockCount, int interval) {
        TaldelorLog.d(TAG, "player statistic bitrate " + bitrate + " kbit/s delay " + delay
                + " ms blocks " + blockCount + " interval " + interval + " ms");
    }
}
