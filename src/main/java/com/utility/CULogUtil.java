/*
 * Writes the library's ad lifecycle logs, one line each with its arguments, to android.util.Log.
 */
package com.utility;

import android.util.Log;

/**
 * Each method formats its arguments with String.format into one message and sends it to
 * android.util.Log under TAG. Only LogCrash logs at error level; every other method logs at debug
 * level.
 */
public class CULogUtil {
    private static final String TAG = "CULog";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void LogCrash(String where, Exception e) {
        // Passing e as the third argument makes android.util.Log print the exception's stack trace
        // after the message, and where only names the place in the text.
        Log.e(TAG, String.format("Crash in %s", where), e);
    }

    public static void LogOpenAdSuccess(String id, int level) {
        Log.d(TAG, String.format("OpenAd success id %s level %d", id, level));
    }

    public static void LogOpenAdFailed(String id, int level) {
        Log.d(TAG, String.format("OpenAd failed id %s level %d", id, level));
    }

    public static void LogOpenAdClick(String id, int level, String place) {
        // LogOpenAdClick("u1", 2, "home") logs "OpenAd click id u1 level 2 place home". A null
        // String argument prints as "null" through %s.
        Log.d(TAG, String.format("OpenAd click id %s level %d place %s", id, level, place));
    }

    public static void LogOpenAdImpressions(String id, int level, String place) {
        Log.d(TAG, String.format("OpenAd impression id %s level %d place %s", id, level, place));
    }

    public static void LogManuallyRetry(String id, int level, String reason) {
        Log.d(TAG, String.format("Manual retry id %s level %d reason %s", id, level, reason));
    }

    public static void LogFullScreenAdLastTryTime(String id, int level, String from, long ms) {
        // The message reads ms as time already gone by, so the caller passes a difference between
        // two clock readings, not a clock reading itself.
        Log.d(TAG, String.format("Last try id %s level %d from %s %d ms ago", id, level, from, ms));
    }

    public static void LogFullScreenAdShowTimeElapse(String id, int level, String place, long ms) {
        Log.d(TAG, String.format("Show id %s level %d place %s %d ms after last try", id, level, place, ms));
    }
}
