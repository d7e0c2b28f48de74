/*
 * Unlike the library's interface, this one declares no ERROR_ code constants.
 */
package com.google.android.vending.licensing;

/**
 * Stand-in for the Google Play licensing client's callback (see stubs/ in README.md): the answer
 * that LicenseChecker.checkAccess hands back.
 */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
