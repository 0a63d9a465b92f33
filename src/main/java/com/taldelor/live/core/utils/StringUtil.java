/*
 * Static UTF-8 helpers: isEmpty treats null and zero-length strings alike, and getBytes and
 * getString convert with UTF-8 whatever the platform default charset is.
 */
package com.taldelor.live.core.utils;

import java.nio.charset.StandardCharsets;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String getString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
