/*
 * Abstract base for the entry screen. onCreate sets the spinner window feature, the main layout
 * and the title from getAppNameResId, then creates a shared progress dialog and a Handler for
 * subclasses. Subclasses call checkFirstRun when ready; it uses the first_run preference to choose
 * between showing the change log once and going straight to startAppList.
 */
package com.wellanix.libs.appmonster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;

/**
 * Entry screen of the classes chain: shows the app's name, the change log on the first run, and
 * then hands over to the app list.
 */
abstract public class MainActivity extends Activity {
    protected ProgressDialog progressDialog;
    protected Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses switch the title bar's spinner on and off with
        // setProgressBarIndeterminateVisibility.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Must follow requestWindowFeature, which Android rejects once content has been set.
        setContentView(R.layout.main);
        ((TextView) findViewById(R.id.title)).setText(getAppNameResId());
        progressDialog = new ProgressDialog(this);
        // Created on the UI thread, so work posted through it runs there.
        mHandler = new Handler();
    }

    /**
     * Reuses the one dialog made in onCreate; message is a string resource id.
     */
    protected void showProgressDialog(int message) {
        progressDialog.setMessage(getText(message));
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    /**
     * The first run shows the change log and opens the app list once it is closed; later runs
     * open the list straight away. Either way this screen then finishes.
     */
    protected void checkFirstRun() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("first_run", true)) {
            startAppList();
            finish();
            return;
        }
        // Cleared before the dialog shows, so the log appears only once even if the app is left
        // without closing it.
        prefs.edit().putBoolean("first_run", false).commit();
        AlertDialog changelog = new AlertDialog.Builder(this)
                .setTitle(R.string.changelog_title)
                .setMessage(R.string.changelog_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // Listening for dismiss rather than the button click means leaving with back also opens
        // the list.
        changelog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                startAppList();
                finish();
            }
        });
        changelog.show();
    }

    protected abstract void startAppList();

    protected abstract int getAppNameResId();
}
