/*
 * Checks AppList against two packages installed in the Robolectric package manager. It builds
 * entries from package names, adds them, sorts them by several modes, replaces a duplicate, counts
 * apps on SD and filters them by a search.
 */
package com.wellanix.appmanagerprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.wellanix.libs.appmonster.applist.AppList;
import com.wellanix.libs.appmonster.applist.DataApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    @Test
    public void ordersFilterCountsAndReplacement() throws Exception {
        Host.install("com.example.alpha", "Alpha", 3, 4096, true);
        PackageInfo beta = Host.install("com.example.beta", "beta", 7, 1024, false);
        // Beta is installed again with the external-storage flag, which makes it the one app
        // counted on SD.
        beta.applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(beta);
        AppList list = AppList.getInstance(RuntimeEnvironment.getApplication());
        // AppList is a shared instance, so it is emptied and its sort order reset before the test,
        // so that no state from an earlier test carries over.
        list.clear();
        list.setLastSortOrder(0);

        DataApp alpha = list.generateApp("com.example.alpha");
        assertEquals("com.example.alpha.Main", alpha.fClassName);
        assertEquals(0, alpha.fApp2SD);
        assertNull(list.generateApp("com.example.missing"));
        list.addApp(alpha);
        list.addApp(list.generateApp("com.example.beta"));
        // A null entry is accepted without adding a row; row 1 is beta, which was installed
        // without a launch entry, so it has no class name.
        list.addApp(null);
        assertNull(list.get(1).fClassName);

        list.sort(1);
        assertEquals("Alpha", list.get(0).fLabel);
        list.sort(4);
        assertEquals("beta", list.get(0).fLabel);
        // Giving alpha a backup state moves beta ahead of it under sort mode 3.
        alpha.fTmpBackupState = 1;
        list.sort(3);
        assertEquals("beta", list.get(0).fLabel);
        list.sort(0);
        assertEquals("Alpha", list.get(0).fLabel);

        // Adding beta a second time replaces its row, so the count stays at 2.
        list.addApp(list.generateApp("com.example.beta"));
        assertEquals(2, list.getCount());
        assertEquals(1, list.getCountOnSD());
        // The search ignores case, so ALP keeps only Alpha, and the SD count follows the filter
        // from 1 down to 0.
        list.search("ALP");
        assertEquals(1, list.getCount());
        assertEquals(0, list.getCountOnSD());
        list.search("");
        assertEquals(2, list.getCount());
    }
}
