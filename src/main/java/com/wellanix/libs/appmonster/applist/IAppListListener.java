/*
 * Callbacks from AppList: one per generated entry, one when loading ends, and one per list change.
 */
package com.wellanix.libs.appmonster.applist;

/**
 * Hears of the app list's loading and changes. Calls may come from the loader thread.
 */
public interface IAppListListener {
    void onAppGenerated(DataApp app);

    void onReady();

    void onDataChanged();
}
