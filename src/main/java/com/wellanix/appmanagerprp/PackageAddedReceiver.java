/*
 * Handles a package-added broadcast for this edition. It sets the parent's icon, context and
 * target activity, then passes the data URI's scheme-specific part to handleApp, unless two stored
 * preference flags add up to more than zero.
 */
package com.wellanix.appmanagerprp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PackageAddedReceiver extends com.wellanix.libs.appmonster.PackageAddedReceiver {
    public void onReceive(Context context, Intent intent) {
        mIcon = R.drawable.icon_pro;
        mContext = context;
        mIntent = AppMonsterPro.class;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long noShowFlag = prefs.getLong("0x0301", 0);
        long noShowDisabledFlag = prefs.getLong("0x0302", 0);
        // Both flags default to 0, so with nothing stored the test passes (0 + 0 <= 0). A positive
        // value in either, with the other at 0, skips handling.
        if (noShowFlag + noShowDisabledFlag <= 0) {
            // The scheme-specific part is the data URI with its scheme removed.
            handleApp(intent.getData().getEncodedSchemeSpecificPart());
        }
    }
}
