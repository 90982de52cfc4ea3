/*
 * Holds the backend base addresses as mutable statics. It reads per-user values from the private
 * config preferences file, which BookPathUtil.storeProgress and AppTestBase.signIn also write.
 */
package com.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The backend's addresses and the values kept per user. The addresses point at the backend
 * stand-in on this machine; a run or a test may point them elsewhere.
 */
public class ConfigClass {

    public static String BASE_URL = "http://localhost:8765/";
    /**
     * Computed once when the class loads, so a later change to BASE_URL does not reach it; set
     * both together.
     */
    public static String IMAGE_BASE_URL = BASE_URL + "images/";
    public static final String PREFS = "config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The 0..1 position that BookPathUtil.storeProgress kept for the book; 0 when none.
     */
    public static float getSavedPosition(Context context, String bookId) {
        return prefs(context).getFloat("position_" + bookId, 0f);
    }

    /**
     * Any non-empty session counts as signed in; a session never stored reads as the empty string.
     */
    public static boolean isLoggedIn(Context context) {
        return !getSession(context).isEmpty();
    }

    public static String getSession(Context context) {
        return prefs(context).getString("session", "");
    }

    public static boolean isListenFlagEnabled(Context context) {
        return prefs(context).getBoolean("listen_flag", false);
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
