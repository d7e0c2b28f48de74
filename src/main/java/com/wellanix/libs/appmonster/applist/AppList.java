/*
 * Holds the installed non-system apps in a process-wide singleton. mAll has every entry, and
 * mShown has those whose label contains the current filter, ordered by the comparator for
 * mSortOrder. load builds entries through generateApp but only passes them to the listener, which
 * has to hand them back through addApp. Changes to the lists run under the instance lock and are
 * reported through onDataChanged after the lock is released.
 */
package com.wellanix.libs.appmonster.applist;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateFormat;

import com.wellanix.libs.appmonster.PackageAddedReceiver;
import com.wellanix.libs.appmonster.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The installed apps, one list per process: all of them, and those shown after a search, in the
 * current sort order.
 */
public class AppList {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static AppList sInstance;

    private Context mContext;
    private IAppListListener mListener;
    private final List<DataApp> mAll = new ArrayList<DataApp>();
    private final List<DataApp> mShown = new ArrayList<DataApp>();
    /** 0 name, 1 size, 2 date, 3 backup state, 4 App2SD: the order of R.array.menu_sort. */
    private int mSortOrder;
    private String mFilter = "";

    public static synchronized AppList getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppList();
        }
        // Replaced on every call by the application context, so the singleton holds no activity.
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public void setListener(IAppListListener listener) {
        mListener = listener;
    }

    /**
     * Hands each installed app that generateApp gives an entry to onAppGenerated, then calls onReady.
     * Runs on the calling thread and adds nothing itself.
     */
    public void load() {
        PackageManager pm = mContext.getPackageManager();
        // Flags 0 are enough here, since generateApp queries each package again with its
        // activities.
        for (PackageInfo pi : pm.getInstalledPackages(0)) {
            DataApp app = generateApp(pi.packageName);
            if (app != null && mListener != null) {
                mListener.onAppGenerated(app);
            }
        }
        if (mListener != null) {
            mListener.onReady();
        }
    }

    /**
     * The entry of an installed package, null when there is none or it is a system app.
     */
    public DataApp generateApp(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi;
        try {
            // GET_ACTIVITIES fills pi.activities for the ad check below.
            pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        ApplicationInfo ai = pi.applicationInfo;
        // System apps get no entry, so they never reach the lists.
        if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return null;
        }
        DataApp app = new DataApp();
        app.fPackageName = pi.packageName;
        app.fLabel = ai.loadLabel(pm);
        app.fVersionName = pi.versionName;
        app.fVersionCode = pi.versionCode;
        app.fIcon = ai.loadIcon(pm);
        app.fFilePath = ai.publicSourceDir;
        app.fProtected = ai.publicSourceDir != null && !ai.publicSourceDir.equals(ai.sourceDir);
        Intent launch = pm.getLaunchIntentForPackage(packageName);
        if (launch != null) {
            app.fClassName = launch.getComponent().getClassName();
        }
        if (pi.activities != null) {
            for (ActivityInfo activity : pi.activities) {
                if (activity.name.startsWith("com.google.ads")) {
                    app.fAdMob = true;
                }
            }
        }
        // Size and date are those of the APK file; both stay 0 when the path is null, which
        // formats as "0 B".
        if (app.fFilePath != null) {
            File apk = new File(app.fFilePath);
            app.fSize = apk.length();
            app.fLastModDate = apk.lastModified();
        }
        app.fSizeText = FileUtils.formatSize(app.fSize);
        app.fLastModDateStr = DateFormat.getDateFormat(mContext).format(new Date(app.fLastModDate));
        app.fApp2SD = readApp2SD(packageName);
        return app;
    }

    private int readApp2SD(String packageName) {
        // Below Froyo, 0 is returned without calling canBeMoved.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            return 0;
        }
        int state = PackageAddedReceiver.canBeMoved(mContext, packageName);
        // A result of 1 is reported as 0; every other value passes through unchanged.
        return state == 1 ? 0 : state;
    }

    /**
     * Adds the app in the current order and filter, in place of an entry of the same package.
     */
    public void addApp(DataApp app) {
        if (app == null) {
            return;
        }
        synchronized (this) {
            // Removing first keeps a package from appearing twice when an update adds it again.
            removeEntries(app.fPackageName);
            mAll.add(app);
            if (matches(app)) {
                // binarySearch needs mShown sorted by this same comparator; a miss returns
                // -(insertion point) - 1, so -3 inserts at index 2.
                int pos = Collections.binarySearch(mShown, app, comparator());
                mShown.add(pos < 0 ? -pos - 1 : pos, app);
            }
        }
        changed();
    }

    public void remove(String packageName) {
        synchronized (this) {
            removeEntries(packageName);
        }
        changed();
    }

    private void removeEntries(String packageName) {
        // Walks backwards so that a removal doesn't shift indices still to be checked.
        for (List<DataApp> list : Arrays.asList(mAll, mShown)) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).fPackageName.equals(packageName)) {
                    list.remove(i);
                }
            }
        }
    }

    public void sort(int order) {
        synchronized (this) {
            mSortOrder = order;
            // Only mShown is sorted; mAll keeps insertion order, and search sorts whatever it
            // selects.
            Collections.sort(mShown, comparator());
        }
        changed();
    }

    /**
     * Shows the apps whose label holds text, case ignored; "" shows all.
     */
    public void search(String text) {
        synchronized (this) {
            mFilter = text.toLowerCase();
            mShown.clear();
            for (DataApp app : mAll) {
                if (matches(app)) {
                    mShown.add(app);
                }
            }
            Collections.sort(mShown, comparator());
        }
        changed();
    }

    private boolean matches(DataApp app) {
        return app.fLabel.toString().toLowerCase().contains(mFilter);
    }

    private Comparator<DataApp> comparator() {
        // Copies the order so that a later change to mSortOrder doesn't alter a comparator already
        // in use.
        final int order = mSortOrder;
        return new Comparator<DataApp>() {
            public int compare(DataApp a, DataApp b) {
                int c = 0;
                switch (order) {
                    // Size, date and App2SD sort descending and backup state ascending; ties, and
                    // order 0, fall back to label ignoring case. At order 1, 5 MB comes before 2
                    // MB, and two equal sizes go by name.
                    case 1: c = Long.compare(b.fSize, a.fSize); break;
                    case 2: c = Long.compare(b.fLastModDate, a.fLastModDate); break;
                    case 3: c = Integer.compare(a.fTmpBackupState, b.fTmpBackupState); break;
                    case 4: c = Integer.compare(b.fApp2SD, a.fApp2SD); break;
                }
                return c != 0 ? c : a.fLabel.toString().compareToIgnoreCase(b.fLabel.toString());
            }
        };
    }

    /**
     * Sets the order without sorting or notifying; mShown keeps its old order until sort or search
     * runs.
     */
    public void setLastSortOrder(int order) {
        mSortOrder = order;
    }

    public int getSortOrder() {
        return mSortOrder;
    }

    public synchronized int getCount() {
        return mShown.size();
    }

    public synchronized DataApp get(int i) {
        return mShown.get(i);
    }

    /**
     * Returns mShown itself, not a copy.
     */
    public List<DataApp> getList() {
        return mShown;
    }

    public synchronized int getCountOnSD() {
        return count(2);
    }

    public synchronized int getCountApp2SD() {
        return count(3);
    }

    /**
     * Counts among shown apps only, so a search changes both counters.
     */
    private int count(int app2sd) {
        int n = 0;
        for (DataApp app : mShown) {
            if (app.fApp2SD == app2sd) {
                n++;
            }
        }
        return n;
    }

    /**
     * Reads every app's App2SD state again.
     */
    public void refreshApp2SD() {
        List<DataApp> apps;
        synchronized (this) {
            // Copies under the lock, then reads each state outside it, since each read asks the
            // package manager.
            apps = new ArrayList<DataApp>(mAll);
        }
        for (DataApp app : apps) {
            app.fApp2SD = readApp2SD(app.fPackageName);
        }
        changed();
    }

    public synchronized void clear() {
        mAll.clear();
        mShown.clear();
        // The sort order and the listener stay as they were.
        mFilter = "";
    }

    /**
     * Called after the lock is released, so listener code never runs while holding it.
     */
    private void changed() {
        if (mListener != null) {
            mListener.onDataChanged();
        }
    }
}
