/*
 * Rebuilds the shared static list paths with the storage roots available at the time of the call:
 * the primary external directory when its state is mounted, then each SECONDARY_STORAGE entry that
 * is an existing directory.
 */
package com.wellanix.libs.appmonster.utils;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Paths of the mounted storages: the primary external storage and any other mounted card.
 */
public class StorageOptions {
    public static ArrayList<String> paths = new ArrayList<String>();

    public static void determineStorageOptions() {
        // Clearing first means each call replaces the earlier result instead of adding to it.
        paths.clear();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            paths.add(Environment.getExternalStorageDirectory().getPath());
        }
        // Other cards are listed in SECONDARY_STORAGE, separated by ':'.
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(":")) {
                // The primary path may also appear in SECONDARY_STORAGE, so the contains check
                // keeps every path listed once.
                if (new File(path).isDirectory() && !paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
    }
}
