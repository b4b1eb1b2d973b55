/*
 * Static debug, warning and error logging for the SDK, each passed straight to android.util.Log
 * under the caller's tag.
 */
package com.epson.lwprint.sdk;

import android.util.Log;

/**
 * The SDK's log output, written to android.util.Log.
 */
public final class LWPrintLogger {

    /**
     * The class holds only static methods and is never instantiated.
     */
    private LWPrintLogger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
