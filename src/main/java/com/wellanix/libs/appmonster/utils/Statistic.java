/*
 * Wraps Flurry analytics in one lazily created, shared instance whose calls all do nothing while
 * mIsFlurryOn is false. start and end open and close a session for a Context.
 */
package com.wellanix.libs.appmonster.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class Statistic {

    private boolean mIsFlurryOn = true;
	private String mFlurryKey = "YOUR_FLURRY_API_KEY";
    private Statistic() {}
	
	private static Statistic sInstance;
	private static final Object sLock = new Object();
	
	public static Statistic getInstance() {
		// Locking makes concurrent first calls share a single instance.
		synchronized(sLock) {
			if (null == sInstance) {
				sInstance = new Statistic();
			}
			return sInstance;
		}
	}
	
	public void start(Context context) {
        if (mIsFlurryOn) {
            FlurryAgent.onStartSession(context, mFlurryKey);
        }
	}
	
	public void end(Context context) {
        if (mIsFlurryOn) {
            FlurryAgent.onEndSession(context);
        }
	}
	
	public void log(String main) {
        if (mIsFlurryOn) {
            FlurryAgent.logEvent(main);
        }
	}
	
	public void log(String main, String sub) {
        if (mIsFlurryOn) {
            // The single sub value goes under the key "param", so log("dir_finder", "data") sends
            // {param=data}.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("param", sub);
            FlurryAgent.logEvent(main, params);
        }
	}
	
	public void log(String main, HashMap<String, String> params) {
        if (mIsFlurryOn) {
            FlurryAgent.logEvent(main, params);
        }
	}
}
