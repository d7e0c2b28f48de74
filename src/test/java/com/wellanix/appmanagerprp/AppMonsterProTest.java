/*
 * Tests the main app-list screen end to end under Robolectric through the Host helpers. Each test
 * mounts storage and installs Alpha (code 3, 4096 bytes) and beta (code 7, 1024 bytes, no launch
 * entry). The test then opens the list and works it like a user, through clicks, dialog choices,
 * menus and broadcasts. Background work is awaited by polling a condition. Results are read back
 * from row text, counters, started intents, dialogs, toasts and files under the backup path.
 */
package com.wellanix.appmanagerprp;

import static com.wellanix.appmanagerprp.Host.await;
import static com.wellanix.appmanagerprp.Host.choose;
import static com.wellanix.appmanagerprp.Host.install;
import static com.wellanix.appmanagerprp.Host.openList;
import static com.wellanix.appmanagerprp.Host.rows;
import static com.wellanix.appmanagerprp.Host.tap;
import static com.wellanix.appmanagerprp.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.wellanix.libs.appmonster.SingleArchiveView;
import com.wellanix.libs.appmonster.applist.AppList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppMonsterProTest {

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before the packages are installed and before any screen opens,
        // because the list and the backups read it.
        Host.mountStorage();
        install("com.example.alpha", "Alpha", 3, 4096, true);
        install("com.example.beta", "beta", 7, 1024, false);
    }

    private static ListView listView(AppMonsterPro list) {
        return (ListView) list.findViewById(R.id.app_list_view);
    }

    @Test
    public void listShowsRowsCountersAndStorageBars() throws Exception {
        // A file for alpha's installed code 3, even in its kept form (.r.apk), makes alpha's row
        // report Exists before any backup has been made.
        Host.write(new File(Host.backupPath() + "/com.example.alpha/rev/3.r.apk"), 1);
        AppMonsterPro list = openList();

        assertEquals("App Manager Pro", text(list, R.id.tv_bar_title));
        // Newest first; the app itself is installed too.
        String rows = rows(listView(list));
        assertTrue(rows, rows.startsWith("App Manager Pro|1.0|"));
        // A row's fields are joined with |, one line per row, and a blank field shows as a space;
        // rows are ordered newest first, so alpha, the oldest, comes last.
        assertTrue(rows, rows.endsWith("\nbeta|1.7|1.0 KB|11/21/23| | | | |\nAlpha|1.3|4.0 KB|11/17/23|Exists| | | |\n"));
        assertEquals("3", text(list, R.id.app_count));
        // None of the three apps carries the external-storage flag, so the SD counter is 0.
        assertEquals(" / 0", text(list, R.id.app_count_2sd));
        assertEquals(75, ((ProgressBar) list.findViewById(R.id.pb_1)).getProgress());
        assertEquals("3.9 MB / 1000.0 KB", text(list, R.id.pb_2_tv_2));
    }

    @Test
    public void sortButtonSortsAndSavedOrderIsRestoredAtNextStart() throws Exception {
        AppMonsterPro list = openList();
        list.findViewById(R.id.iv_bar_sort).performClick();
        // The sort choices appear only after the main looper has run the click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        choose(0);
        await(() -> rows(listView(list)).startsWith("Alpha|"));
        // The chosen order is also saved as pref_sortorder, which is what the next screen reads.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(list).getInt("pref_sortorder", -1));

        // The next start begins with another order, as a new process holds none of this one.
        AppList.getInstance(list).setLastSortOrder(2);
        // The shared AppList now holds order 2, so Alpha coming first here shows that the new
        // screen restores the saved preference.
        AppMonsterPro next = openList();
        assertTrue(rows(listView(next)).startsWith("Alpha|"));
    }

    @Test
    public void searchButtonFiltersIgnoresEmptyQueryAndClears() throws Exception {
        AppMonsterPro list = openList();
        ImageView search = (ImageView) list.findViewById(R.id.iv_bar_search);
        search.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        EditText field = (EditText) popup.getContentView().findViewById(R.id.et_search);

        // A search with an empty field leaves the popup open and filters nothing.
        popup.getContentView().findViewById(R.id.iv_search).performClick();
        assertTrue(popup.isShowing());

        field.setText("BET");
        popup.getContentView().findViewById(R.id.iv_search).performClick();
        assertFalse(popup.isShowing());
        // The query BET keeps only beta, shown as a count of 1, and the query also becomes the bar
        // title.
        await(() -> text(list, R.id.app_count).equals("1"));
        assertEquals("BET", text(list, R.id.tv_bar_title));
        assertTrue(rows(listView(list)).startsWith("beta|"));
        // A newly opened list screen counts all 3 apps, so the filter does not carry over to
        // another screen.
        assertEquals("3", text(openList(), R.id.app_count));

        // A click on the search button while a filter is active clears it and restores the count
        // and the title.
        search.performClick();
        assertEquals("3", text(list, R.id.app_count));
        assertEquals("App Manager Pro", text(list, R.id.tv_bar_title));
    }

    @Test
    public void packageInstalledOrRemovedWhileOpenAddsOrDropsItsRow() throws Exception {
        AppMonsterPro list = openList();
        PackageInfo system = install("com.example.system", "Updated", 2, 100, true);
        // The package is installed again with FLAG_SYSTEM, so the list leaves out its row after
        // the broadcast, and only gamma raises the count from 3 to 4.
        system.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(list.getPackageManager()).installPackage(system);
        install("com.example.gamma", "Gamma", 1, 100, true);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.system")));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.gamma")));
        await(() -> rows(listView(list)).contains("Gamma|"));
        assertFalse(rows(listView(list)).contains("Updated|"));
        assertEquals("4", text(list, R.id.app_count));

        // The package is removed from the package manager before the broadcast, so the list finds
        // it gone when it handles the broadcast.
        shadowOf(list.getPackageManager()).removePackage("com.example.gamma");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gamma")));
        await(() -> !rows(listView(list)).contains("Gamma|"));
    }

    @Test
    public void appDialogLaunchesOpensMarketDetailsAndShares() throws Exception {
        AppMonsterPro list = openList();
        // Row 2 is Alpha, after the app itself and beta; in the app dialog, choice 0 launches, 3
        // opens the market page, 4 opens the system details and 5 shares.
        tap(listView(list), 2);
        choose(0);
        Intent launch = shadowOf(list).getNextStartedActivity();
        assertEquals("com.example.alpha.Main", launch.getComponent().getClassName());

        tap(listView(list), 2);
        choose(3);
        assertEquals("market://details?id=com.example.alpha", shadowOf(list).getNextStartedActivity().getDataString());

        tap(listView(list), 2);
        choose(4);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());

        tap(listView(list), 2);
        choose(5);
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Alpha\nVersion: 1.3 (4.0 KB)\n"));

        // With checkActivities on, starting an intent that no activity resolves fails, so the
        // market choice and choice 1 show the app's error dialog instead.
        shadowOf(list.getApplication()).checkActivities(true);
        tap(listView(list), 2);
        choose(3);
        assertEquals("No app on this device can open it.", shadowOf(Host.latestDialog()).getMessage().toString());

        tap(listView(list), 2);
        choose(1);
        assertEquals("No app on this device can open it.", shadowOf(Host.latestDialog()).getMessage().toString());
    }

    @Test
    public void appWithoutLaunchEntryAsksToRemoveArchiveOnUninstall() throws Exception {
        AppMonsterPro list = openList();
        // With pref_ask_on_uninstall set, an uninstall first asks whether to delete the app's
        // backups too.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putBoolean("pref_ask_on_uninstall", true).commit();
        // Going up two parents from rev/7.apk gives beta's backup folder, which the positive
        // answer must delete.
        File archive = Host.write(new File(Host.backupPath() + "/com.example.beta/rev/7.apk"), 10).getParentFile().getParentFile();
        tap(listView(list), 1);
        // Beta has no launch entry, so its dialog has 6 entries, and choice 0 is the uninstall
        // rather than a launch.
        assertEquals(6, Host.latestDialog().getListView().getAdapter().getCount());
        choose(0);
        assertEquals(list.getString(R.string.q_remove_archive_also), shadowOf(Host.latestDialog()).getMessage().toString());
        Host.press(DialogInterface.BUTTON_POSITIVE);

        await(() -> !archive.exists());
        // Both the folder deletion and the uninstall request are awaited; the uninstall is started
        // for a result, with ACTION_DELETE and the bare package name as its data.
        await(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
        Intent uninstall = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("com.example.beta", uninstall.getDataString());
    }

    @Test
    public void appDialogBacksUpAndShowsVersionsOnlyWhenThereAreBackups() throws Exception {
        AppMonsterPro list = openList();
        tap(listView(list), 2);
        // With no backups yet, choice 6 shows a message instead of opening the versions screen.
        choose(6);
        assertEquals(list.getString(R.string.dialog_app_has_no_backups), shadowOf(Host.latestDialog()).getMessage().toString());

        tap(listView(list), 2);
        // Choice 2 backs alpha up in the background and writes rev/3.apk, icon.png and app.json;
        // the row then changes from blank to Saved.
        choose(2);
        await(() -> "Alpha backed up.".equals(ShadowToast.getTextOfLatestToast()));
        String dir = Host.backupPath() + "/com.example.alpha";
        assertTrue(new File(dir + "/rev/3.apk").exists());
        assertTrue(new File(dir + "/icon.png").exists());
        assertTrue(new File(dir + "/app.json").exists());
        assertTrue(rows(listView(list)).endsWith("\nAlpha|1.3|4.0 KB|11/17/23|Saved| | | |\n"));

        tap(listView(list), 2);
        choose(6);
        Intent versions = shadowOf(list).getNextStartedActivity();
        assertEquals(SingleArchiveView.class.getName(), versions.getComponent().getClassName());
        // The versions screen gets the app's backup folder and its package name as extras.
        assertEquals(dir, versions.getStringExtra("com.wellanix.appmanagerprp.PATH"));
        assertEquals("com.example.alpha", versions.getStringExtra("com.wellanix.appmanagerprp.PACKAGE_NAME"));
    }

    @Test
    public void backupAllShowsProgressMarksRowsCopiesFlatAndCleansOldVersions() throws Exception {
        AppMonsterPro list = openList();
        // pref_os_backup also copies each apk flat into old_style_backup, named by label and
        // version. Version cleanup with a maximum of 2 keeps the two newest plain versions.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putBoolean("pref_os_backup", true)
                .putBoolean("pref_cleanup_versions", true)
                .putString("pref_max_versions", "2").commit();
        String rev = Host.backupPath() + "/com.example.alpha/rev/";
        Host.write(new File(rev + "1.apk"), 1);
        Host.write(new File(rev + "2.apk"), 1);
        // Traced: the backup adds 3.apk; with a maximum of 2, it keeps 3.apk and 2.apk and deletes
        // 1.apk, while the kept 0.r.apk stays.
        Host.write(new File(rev + "0.r.apk"), 1);

        Host.menu(list, R.string.menu_backup_all);
        // The progress dialog is the latest dialog right after the menu action, and the test waits
        // until the backup closes it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        await(() -> !progress.isShowing());

        String rows = rows(listView(list));
        assertTrue(rows, rows.endsWith("\nbeta|1.7|1.0 KB|11/21/23|Saved| | | |\nAlpha|1.3|4.0 KB|11/17/23|Saved| | | |\n"));
        assertTrue(new File(rev + "3.apk").exists());
        assertTrue(new File(rev + "2.apk").exists());
        assertTrue(new File(rev + "0.r.apk").exists());
        assertFalse(new File(rev + "1.apk").exists());
        assertTrue(new File(Host.external("appmonster2/old_style_backup"), "Alpha 1.3.apk").exists());

        // A backup folder that can't be made closes the progress and says so.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putString("pref_backup_path", Host.write(Host.external("file"), 1).getPath() + "/backup").commit();
        Host.menu(list, R.string.menu_backup_all);
        assertFalse(progress.isShowing());
        assertEquals(list.getString(R.string.sd_not_accessible), shadowOf(Host.latestDialog()).getMessage().toString());
    }

    @Test
    public void readOnlyCardDisablesBackupAllButNotBackupsOrScan() throws Exception {
        AppMonsterPro list = openList();
        // The card turns read-only after the screen is open, and the menu is created and prepared
        // again, so it reads the new state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        assertFalse(menu.getItem(0).isEnabled());
        assertEquals(list.getString(R.string.menu_backup_all), menu.getItem(0).getTitle().toString());
        assertTrue(menu.getItem(1).isEnabled());
        assertTrue(menu.getItem(2).isEnabled());
    }

    @Test
    public void exportSharesTheWholeListAndAboutShowsTheAppName() throws Exception {
        AppMonsterPro list = openList();
        Host.menu(list, R.string.menu_export);
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject counts all 3 apps. The body orders apps by label, Alpha, then App Manager
        // Pro, then beta, rather than in the date order of the rows.
        assertEquals("My apps (3)", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Alpha\n") && body.indexOf("App Manager Pro\n") < body.indexOf("beta\n"));

        Host.menu(list, R.string.menu_info);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("App Manager Pro", ((android.widget.TextView) about.findViewById(R.id.name_view)).getText().toString());
    }
}
