/*
 * Both constructor arguments are ignored; the library's policy caches server replies in
 * preferences through them.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Google Play licensing client's policy (see stubs/ in README.md). The licence
 * server stand-in always refuses, so there is no server answer for it to manage.
 */
public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
