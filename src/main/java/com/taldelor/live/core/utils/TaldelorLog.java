/*
 * Forwards debug messages unchanged to android.util.Log.d.
 */
package com.taldelor.live.core.utils;

import android.util.Log;

public final class TaldelorLog {

    private TaldelorLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
