/*
 * Static dialog helper that takes resource ids for icon, title and message, and builds and shows
 * the dialog in one call without keeping a reference to it.
 */
package com.wellanix.lib.gf;

import android.app.AlertDialog;
import android.content.Context;

public class UIUtils {

    /**
     * Shows a dialog with one OK button, which only closes it.
     */
    public static void showOkAlert(Context context, int icon, int title, int message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(icon)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
