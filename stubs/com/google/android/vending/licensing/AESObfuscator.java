/*
 * All three constructor arguments are ignored; the library's class derives its AES key from them.
 */
package com.google.android.vending.licensing;

/**
 * Stand-in for the Google Play licensing client's obfuscator (see stubs/ in README.md). The
 * licence server stand-in never answers with anything to store, so nothing is obfuscated.
 */
public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
