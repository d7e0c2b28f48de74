/*
 * Subclasses set prefs inside configure, which onCreate calls before inflating that resource, so
 * prefs must hold a valid xml resource id by then.
 */
package com.wellanix.lib.gf;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen built from the xml resource that configure() puts in prefs.
 */
public abstract class SelfSetPreferences extends PreferenceActivity {
    protected int prefs;

    protected abstract void configure();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configure();
        addPreferencesFromResource(prefs);
    }
}
