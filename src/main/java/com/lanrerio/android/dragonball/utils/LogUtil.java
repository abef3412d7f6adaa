/*
 * Wraps android.util.Log's verbose, debug, info and error calls and an append-to-file logger; each
 * one returns at once when BuildConfig.DEBUG is false, and the class keeps no state apart from the
 * fixed log file path.
 */
package com.lanrerio.android.dragonball.utils;

import android.os.Environment;
import android.util.Log;

import com.lanrerio.android.dragonball.BuildConfig;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug logging. Every call does nothing unless BuildConfig.DEBUG is set.
 */
public class LogUtil {
    /**
     * Resolved once, when the class loads, from the external storage directory; nothing here
     * creates the mygolf folder, and FileWriter fails when that folder is missing.
     */
    private static final String LOG_FILE = Environment.getExternalStorageDirectory() + "/mygolf/log.txt";

    public static void v(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.e(tag, msg);
        }
    }

    /**
     * Appends a timestamped line to mygolf/log.txt on external storage.
     */
    public static synchronized void printLogToFile(String msg) {
        if (!BuildConfig.DEBUG) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode and closed by try-with-resources on each call; the
        // synchronized method keeps lines from concurrent callers from interleaving.
        try (FileWriter writer = new FileWriter(LOG_FILE, true)) {
            writer.write(time + " " + msg + "\n");
        } catch (IOException e) {
            // A failed write, such as a missing folder or no storage permission, is only printed,
            // so the caller never learns of it.
            e.printStackTrace();
        }
    }
}
