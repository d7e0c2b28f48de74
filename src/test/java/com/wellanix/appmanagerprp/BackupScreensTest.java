/*
 * Tests the backup screens and the automatic backup on install under Robolectric. store writes
 * backup folders directly, as the app lays them out: version files under rev, named by version
 * code with an optional .r mark for kept versions, plus app.json with a label and a date. The
 * tests open ArchiveView from the list menu and SingleArchiveView from a row tap, each time
 * building the started intent into an activity. They then check the counts, the rows, the intents
 * started, the files renamed or deleted and the notifications posted after a package-added
 * broadcast.
 */
package com.wellanix.appmanagerprp;

import static com.wellanix.appmanagerprp.Host.await;
import static com.wellanix.appmanagerprp.Host.choose;
import static com.wellanix.appmanagerprp.Host.rows;
import static com.wellanix.appmanagerprp.Host.tap;
import static com.wellanix.appmanagerprp.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.wellanix.libs.appmonster.ArchiveView;
import com.wellanix.libs.appmonster.SingleArchiveView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class BackupScreensTest {

    @Before
    public void setUp() throws Exception {
        Host.mountStorage();
        Host.install("com.example.alpha", "Alpha", 3, 100, true);
    }

    /** Stores a backup as AppMonster writes it, with a version of 1024 bytes per code. */
    private static void store(String packageName, String label, String... versions) throws Exception {
        // Each version file is 1024 bytes, so two versions show as 2.0 KB, and the fixed
        // PARAM_DATE gives every stored app the same date on screen.
        String dir = Host.backupPath() + "/" + packageName;
        for (String version : versions) {
            Host.write(new File(dir + "/rev/" + version), 1024);
        }
        FileWriter json = new FileWriter(dir + "/app.json");
        json.write(new JSONObject().put("PARAM_APP_LABEL", label).put("PARAM_DATE", 1699963200000L).toString());
        json.close();
    }

    /** Opens the backup list from the app list's menu. */
    private static ArchiveView openBackupList() throws Exception {
        AppMonsterPro list = Host.openList();
        Host.menu(list, R.string.menu_archive);
        // The menu only records the started intent, so the test builds the backup screen itself
        // from that intent.
        return Robolectric.buildActivity(ArchiveView.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    @Test
    public void backupListShowsStoredAppsWithCountsAndOpensVersions() throws Exception {
        store("com.example.alpha", "Alpha", "2.apk", "3.r.apk");
        store("com.example.gone", "Gone", "1.apk");
        // A folder without app.json is left out of the list, so only 2 apps are counted, and only
        // Alpha is installed, so the installed count is 1.
        new File(Host.backupPath() + "/com.example.nojson/rev").mkdirs();

        ArchiveView archives = openBackupList();
        assertEquals("2", text(archives, R.id.archive_count));
        assertEquals("1", text(archives, R.id.archive_installed_count));
        ListView list = (ListView) archives.findViewById(R.id.list);
        // Each row shows the label, the number of versions, the total size, the date and the
        // installed mark, with the fields joined by |.
        assertEquals("Alpha|Versions: 2|2.0 KB|11/14/23|Installed|\nGone|Versions: 1|1.0 KB|11/14/23||\n", rows(list));

        tap(list, 0);
        Intent versions = shadowOf(archives).getNextStartedActivity();
        assertEquals(SingleArchiveView.class.getName(), versions.getComponent().getClassName());
        assertEquals(Host.backupPath() + "/com.example.alpha", versions.getStringExtra("com.wellanix.appmanagerprp.PATH"));
        assertEquals("Alpha", versions.getCharSequenceExtra("com.wellanix.appmanagerprp.LABEL").toString());
        assertEquals("com.example.alpha", versions.getStringExtra("com.wellanix.appmanagerprp.PACKAGE_NAME"));
    }

    @Test
    public void versionsCanBeInstalledKeptAndRemoved() throws Exception {
        store("com.example.alpha", "Alpha", "2.apk", "3.apk");
        ArchiveView archives = openBackupList();
        tap((ListView) archives.findViewById(R.id.list), 0);
        SingleArchiveView view = Robolectric.buildActivity(SingleArchiveView.class,
                shadowOf(archives).getNextStartedActivity()).setup().get();
        ListView versions = (ListView) view.findViewById(R.id.version_list_view);
        // The version date is read from the files rather than from app.json, so the test takes it
        // from field 2 of the first row instead of fixing it.
        String date = rows(versions).split("\\|")[2];
        assertEquals("Alpha", text(view, R.id.archive_name));
        assertEquals("Version: 1.3", text(view, R.id.installed_version));
        assertEquals("Code: 3", text(view, R.id.installed_versioncode));
        // Versions are listed with the highest code first, and 3.apk is marked Installed because
        // it matches the installed code 3.
        assertEquals("3.apk|3|" + date + "|1.0 KB|Installed||\n2.apk|2|" + date + "|1.0 KB|||\n", rows(versions));

        tap(versions, 0);
        // Choice 0 installs the version: it starts ACTION_VIEW on a file URI of the apk in the
        // backup.
        choose(0);
        Intent install = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + new File(Host.backupPath(), "com.example.alpha/rev/3.apk"), install.getDataString());

        tap(versions, 1);
        // Choice 2 keeps the version by renaming 2.apk to 2.r.apk, and the row then shows Kept.
        choose(2);
        String rev = Host.backupPath() + "/com.example.alpha/rev/";
        assertTrue(new File(rev + "2.r.apk").exists());
        assertTrue(rows(versions).endsWith("\n2.r.apk|2|" + date + "|1.0 KB||Kept|\n"));

        tap(versions, 1);
        choose(1);
        // Choice 1 deletes only after its confirmation, which leaves a single row.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(rev + "2.r.apk").exists());
        assertEquals(1, versions.getAdapter().getCount());

        // From here on, an intent that no activity resolves fails, so the install choice shows the
        // error dialog.
        shadowOf(view.getApplication()).checkActivities(true);
        tap(versions, 0);
        choose(0);
        assertEquals("No app on this device can open it.", shadowOf(Host.latestDialog()).getMessage().toString());
    }

    @Test
    public void packageAddedBroadcastBacksTheAppUpAndNotifies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Notices after automatic backups appear only while this preference is set.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_notify_backup_succes", true).commit();
        Host.install("com.example.gamma", "Gamma", 5, 100, true);

        // The backup after the broadcast runs in the background, so the test waits for the
        // notification before checking the files.
        Host.deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.gamma")));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Backup of \"Gamma\"", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(context.getString(R.string.not_autoback_text_posi), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        String dir = Host.backupPath() + "/com.example.gamma";
        assertTrue(new File(dir + "/icon.png").exists());
        assertTrue(new File(dir + "/rev/5.apk").exists());
        Scanner json = new Scanner(new File(dir + "/app.json")).useDelimiter("\\A");
        assertEquals("Gamma", new JSONObject(json.next()).getString("PARAM_APP_LABEL"));
        json.close();

        // An icon that is no bitmap fails the backup, and the notice says so.
        Host.install("com.example.delta", "Delta", 1, 100, true);
        // A ColorDrawable is set as the unbadged icon for delta.
        shadowOf(context.getPackageManager()).setUnbadgedApplicationIcon("com.example.delta", new ColorDrawable(Color.RED));
        Host.deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.delta")));
        await(() -> shadowOf(manager).getAllNotifications().size() == 2);
        // The texts of all notifications are joined, so the check does not depend on the order in
        // which they are listed.
        String texts = "";
        for (Notification each : shadowOf(manager).getAllNotifications()) {
            texts += each.extras.getCharSequence(Notification.EXTRA_TEXT) + "\n";
        }
        assertTrue(texts, texts.contains(context.getString(R.string.not_autoback_text_nega)));
    }
}
