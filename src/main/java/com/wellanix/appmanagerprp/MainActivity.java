/*
 * Gates app startup on a license check. onCreate builds a LicenseChecker with a server-managed
 * policy whose stored data is tied to a salt, the package name and the device ID. It then either
 * starts a check or goes straight to checkFirstRun, depending on when the last allowed check
 * happened. MyLicenseCheckerCallback receives the result and updates the "last" timestamp and the
 * "count" failure tally in the default shared preferences. On the UI thread it then hides the
 * progress indicator and either continues with checkFirstRun or shows dialog 0 or 1, which
 * onCreateDialog builds.
 */
package com.wellanix.appmanagerprp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.wellanix.libs.appmonster.IJSONUser;
import com.wellanix.libs.appmonster.utils.FileUtils;
import com.wellanix.libs.appmonster.utils.StorageOptions;

public class MainActivity extends com.wellanix.libs.appmonster.MainActivity implements IJSONUser {
    /**
     * Created once in onCreate and reused by every doCheck. Its methods do their UI work through
     * runOnUiThread.
     */
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Encoded license public key (placeholder)
        byte[] encodedPublicKey = new byte[392];
        // Obfuscator salt (placeholder)
        byte[] SALT = new byte[]{
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        // The resulting string is passed to LicenseChecker as its public key.
        String base64EncodedPublicKey = FileUtils.checkCardSize(encodedPublicKey, "KEY_PLACEHOLDER");
        // Together with the salt and package name, the device ID ties the policy's stored license
        // data to this device and app.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        mChecker = new LicenseChecker(
                this, new ServerManagedPolicy(this,
                new AESObfuscator(SALT, getPackageName(), android_id)),
                base64EncodedPublicKey
        );
        StorageOptions.determineStorageOptions();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "last" holds the time in milliseconds of the most recent allowed check. The default of 0
        // means no check has been allowed yet, so the first launch always checks.
        long last = prefs.getLong("last", 0);
        if (last == 0) {
            doCheck();
        } else {
            // Re-check the license once a week
            if (System.currentTimeMillis() - last > 604800000) {
                doCheck();
            } else {
                checkFirstRun();
            }
        }
    }

    @Override
    protected void startAppList() {
        // Opens this edition's app-list screen when the parent activity asks for it.
        startActivity(new Intent().setClass(this, AppMonsterPro.class));
    }

    /**
     * Each method first returns if the activity is finishing, so no preferences or dialogs touch a
     * closing activity. allow clears the failure tally; dontAllow and applicationError add to it.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow(int policyReason) {
            if (isFinishing()) {
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor edit = prefs.edit();
            // Storing the current time restarts the seven-day window, and resetting count to 0
            // clears earlier failures.
            edit.putLong("last", System.currentTimeMillis());
            edit.putInt("count", 0);
            edit.commit();
            runOnUiThread(new Runnable() {
                public void run() {
                    setProgressBarIndeterminateVisibility(false);
                    progressDialog.dismiss();
                    checkFirstRun();
                }
            });
        }

        public void dontAllow(int policyReason) {
            if (isFinishing()) {
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // count tallies denials and errors since the last allowed check, and applicationError
            // adds to the same key.
            int count = prefs.getInt("count", 0);
            count++;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("count", count);
            edit.commit();
            // Up to ten failures in a row still let the app continue. Counts 1 to 10 go on to
            // checkFirstRun, while the 11th shows the unlicensed dialog (id 0).
            if (count > 10) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                        progressDialog.dismiss();
                        showDialog(0);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                        progressDialog.dismiss();
                        checkFirstRun();
                    }
                });
            }
        }

        public void applicationError(int errorCode) {
            if (isFinishing()) {
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            int count = prefs.getInt("count", 0);
            count++;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("count", count);
            edit.commit();
            // Shares the tally with dontAllow, but the 11th failure shows the error dialog (id 1)
            // instead.
            if (count > 10) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                        progressDialog.dismiss();
                        showDialog(1);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        setProgressBarIndeterminateVisibility(false);
                        progressDialog.dismiss();
                        checkFirstRun();
                    }
                });
            }
        }
    }

    /**
     * Shows a spinner and a progress dialog, which every callback path dismisses. The result comes
     * back through mLicenseCheckerCallback.
     */
    private void doCheck() {
        setProgressBarIndeterminateVisibility(true);
        showProgressDialog(R.string.checking_license);
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    protected Dialog onCreateDialog(int id) {
        // Posted to the handler, so the progress UI is hidden after this method returns and the
        // dialog has been built.
        mHandler.post(new Runnable() {
            public void run() {
                setProgressBarIndeterminateVisibility(false);
                progressDialog.dismiss();
            }
        });
        AlertDialog dialog = null;
        switch (id) {
            case 0:
                // Id 0 comes from dontAllow. Every button and a cancel end the activity; the buy
                // button first opens the store page.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.unlicensed_dialog_title)
                        .setMessage(R.string.unlicensed_dialog_body)
                        .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("http://market.android.com/details?id=com.wellanix.libs.appmonster"));
                                startActivity(marketIntent);
                                finish();
                            }
                        }).setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).create();
                break;
            case 1:
                // Id 1 comes from applicationError. It offers only quit, and cancelling also
                // finishes the activity.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.application_error_dialog_title)
                        .setMessage(R.string.application_error_dialog_body)
                        .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).create();
                break;
        }
        // Any id other than 0 or 1 returns null.
        return dialog;
    }

    @Override
    protected int getAppNameResId() {
        // Supplies the parent activity with this edition's app name.
        return R.string.app_name_pro;
    }
}
