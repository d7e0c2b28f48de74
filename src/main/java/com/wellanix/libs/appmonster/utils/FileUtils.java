/*
 * Static helpers for files: size text, safe names, copy, recursive delete, and the version-code
 * naming of stored APKs. backupApp ties them together: it copies an app's APK to a target, then
 * prunes plain versions beside it, ordered by the code parsed from each name.
 */
package com.wellanix.libs.appmonster.utils;

import com.wellanix.libs.appmonster.applist.DataApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * File helpers shared by the app list, the backups and the scanner.
 */
public class FileUtils {

    /**
     * Decodes nothing: it hands back its String argument unchanged.
     */
    public static String checkCardSize(byte[] data, String value) {
        return value;
    }

    /**
     * Size in B, KB, MB or GB, with one decimal above bytes.
     */
    public static String formatSize(long size) {
        // Below 1024 the exact count is shown, e.g. 512 gives "512 B".
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        // Divides until under 1024 or at GB: 1536 gives 1.5 KB and 5242880 gives 5.0 MB; larger
        // sizes stay in GB, so 2 TB reads 2048.0 GB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device locale.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Replaces the characters that file names can't hold.
     */
    public static String makeSafeFilename(String name) {
        // Each of \ / : * ? " < > | becomes an underscore, so a:b/c gives a_b_c.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    public static boolean isFilenameExists(File file) {
        return file.exists();
    }

    /**
     * Byte copy of source to target; true on success.
     */
    public static boolean copyFile(File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            // Loops until read signals end of stream with -1, writing only the bytes read each
            // time.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // Closing in finally releases the streams after both success and failure.
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the folder and all in it.
     */
    public static void deleteDir(String path) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Recurses into subfolders first, since File.delete fails on a folder that isn't
                // empty.
                if (child.isDirectory()) {
                    deleteDir(child.getPath());
                } else {
                    child.delete();
                }
            }
        }
        // Runs last, once the children are gone.
        dir.delete();
    }

    /**
     * Version code of a stored version, from its name: "<versionCode>.apk" or
     * "<versionCode>.r.apk".
     */
    public static int getVersionCode(File apk) {
        String name = apk.getName();
        try {
            // Takes the text before the first dot, so "42.r.apk" gives 42; a name with no dot or
            // no number makes substring or parseInt throw, and the result is 0.
            return Integer.parseInt(name.substring(0, name.indexOf('.')));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Copies the app's APK to target. With cleanUp, the oldest plain .apk versions beside it are
     * deleted until at most maxVer remain; a kept version (.r.apk) is never deleted.
     */
    public static boolean backupApp(DataApp app, File target, boolean cleanUp, int maxVer) {
        File dir = target.getParentFile();
        // Creates the folder on the first backup.
        dir.mkdirs();
        if (!copyFile(new File(app.fFilePath), target)) {
            return false;
        }
        if (cleanUp) {
            File[] files = dir.listFiles();
            ArrayList<File> versions = new ArrayList<File>();
            for (File file : files) {
                // Only plain versions are candidates; .r.apk files are skipped.
                if (file.getName().endsWith(".apk") && !file.getName().endsWith(".r.apk")) {
                    versions.add(file);
                }
            }
            Collections.sort(versions, new Comparator<File>() {
                public int compare(File a, File b) {
                    return Integer.compare(getVersionCode(a), getVersionCode(b));
                }
            });
            // With 5 plain versions and maxVer 3, i runs over 0 and 1 and deletes the two lowest
            // codes; the new copy counts toward maxVer, and the loop doesn't run when maxVer is at
            // or above the count.
            for (int i = 0; i < versions.size() - maxVer; i++) {
                versions.get(i).delete();
            }
        }
        return true;
    }
}
