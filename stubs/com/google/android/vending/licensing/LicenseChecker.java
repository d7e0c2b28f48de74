/*
 * The constructor ignores every argument; the library's checker uses the public key to verify
 * signed server replies.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Play licensing client and its licence server (see stubs/ in README.md).
 * There is no server to ask here, so every check is refused: checkAccess always answers the
 * callback's dontAllow, later on the main thread as a server reply would arrive.
 */
public class LicenseChecker {
    /** The reason handed to dontAllow: the app is not licensed. */
    private static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }
}
