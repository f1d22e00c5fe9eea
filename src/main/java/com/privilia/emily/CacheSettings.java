package com.privilia.emily;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Whether the audio cache is on (the app's default preferences, key "cache_enabled", on unless
 * set) and the folder that holds its files.
 */
public class CacheSettings {
    private static volatile boolean enabled = true;
    private static volatile String directory = "";

    static void load(Context context) {
        enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cache_enabled", true);
        directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    static boolean isEnabled() {
        return enabled;
    }

    static String getDirectory() {
        return directory;
    }
}
