/*
 * Plain holder of a file's name, path and icon, all public and unset until filled.
 */
package com.wellanix.libs.appmonster.objects;

import android.graphics.drawable.Drawable;

/**
 * One APK file found on external storage.
 */
public class DataApk {
    public String fName;
    public String fPath;
    public Drawable fIcon;
}
