/*
 * Data holder filled by AppList.generateApp, with public fields read by the list and the backup
 * code, plus helpers that build intents and check for stored versions.
 */
package com.wellanix.libs.appmonster.applist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import com.wellanix.libs.appmonster.AppMonster;

import java.io.File;
import java.io.FilenameFilter;

/**
 * One installed app as the list shows it.
 */
public class DataApp {
    public CharSequence fLabel;
    public String fPackageName;
    public String fVersionName;
    public int fVersionCode;
    public Drawable fIcon;
    /** The APK's public source path. */
    public String fFilePath;
    /** Launchable activity, null when the app has none. */
    public String fClassName;
    /** Copy-protected: the public APK path differs from the source path. */
    public boolean fProtected;
    /** 2 when installed on external storage, 3 when it could move there, else 0. */
    public int fApp2SD;
    /** One of its activities is an AdMob ad activity. */
    public boolean fAdMob;
    public long fSize;
    public String fSizeText;
    public long fLastModDate;
    public String fLastModDateStr;
    /**
     * Set by AppMonsterPro.storeLoad, which only sets it while it is 0, and compared ascending in
     * sort order 3.
     */
    public int fTmpBackupState;

    /**
     * A market: URI pointing at this package's store page.
     */
    public String getMarketURIString() {
        return "market://details?id=" + fPackageName;
    }

    /**
     * The system's app details screen for this package.
     */
    public Intent getDetailsIntent() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + fPackageName));
    }

    /**
     * True when its rev/ folder under the backup path holds an APK.
     */
    public boolean hasBackups(Context context) {
        // Same path layout AppMonsterPro uses: backup path, package folder, then the rev folder.
        File rev = new File(AppMonster.getBackupPath(context) + "/" + fPackageName + AppMonster.DEFAULT_REV_FOLDER);
        String[] apks = rev.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".apk");
            }
        });
        // list returns null when the folder is missing or unreadable, which gives false.
        return apks != null && apks.length > 0;
    }
}
