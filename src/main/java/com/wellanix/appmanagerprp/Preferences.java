/*
 * Settings screen that loads its entries from R.xml.preferences and brackets each visible period
 * with Statistic start and end calls.
 */
package com.wellanix.appmanagerprp;

import com.wellanix.lib.gf.SelfSetPreferences;
import com.wellanix.libs.appmonster.utils.Statistic;

public class Preferences extends SelfSetPreferences {
    protected void configure() {
        prefs = R.xml.preferences;
    }
    protected void onStart() {
        super.onStart();
        // Paired with the end call in onStop for each visible period.
        Statistic.getInstance().start(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        Statistic.getInstance().end(this);
    }
}
