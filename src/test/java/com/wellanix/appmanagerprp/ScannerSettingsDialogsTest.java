/*
 * Drives the scanner, the settings, the folder picker and two dialog classes through the screens a
 * user would reach, on a freshly emptied card from setUp. Screens opened from the app list are
 * built from the intent the menu started, so they receive exactly what the list sent. Work done on
 * worker threads is waited for with await before asserting. Texts are compared as shown, with list
 * rows flattened by Host.rows into name|path| lines.
 */
package com.wellanix.appmanagerprp;

import static com.wellanix.appmanagerprp.Host.await;
import static com.wellanix.appmanagerprp.Host.choose;
import static com.wellanix.appmanagerprp.Host.rows;
import static com.wellanix.appmanagerprp.Host.tap;
import static com.wellanix.appmanagerprp.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.wellanix.lib.gf.RateDialog;
import com.wellanix.lib.gf.SimpleInfoDialog;
import com.wellanix.libs.appmonster.DirSelectorOldStyle;
import com.wellanix.libs.appmonster.SDScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScannerSettingsDialogsTest {

    @Before
    public void setUp() {
        Host.mountStorage();
    }

    @Test
    public void scannerListsApksOfTheCardAndRemovesOne() throws Exception {
        // Of these five files only A.apk and b.apk are expected: the text file is no APK, and the
        // scanner leaves out the ones under .Trash and under appmonster2/backup.
        Host.write(Host.external("Download/b.apk"), 10);
        Host.write(Host.external("apps/old/A.apk"), 10);
        Host.write(Host.external("apps/notes.txt"), 10);
        Host.write(Host.external(".Trash/c.apk"), 10);
        Host.write(Host.external("appmonster2/backup/com.example.alpha/rev/1.apk"), 10);

        AppMonsterPro list = Host.openList();
        Host.menu(list, R.string.menu_scansd);
        ActivityController<SDScanner> screen = Robolectric.buildActivity(SDScanner.class, shadowOf(list).getNextStartedActivity()).setup();
        SDScanner scanner = screen.get();
        // The test treats a non-empty count text as the end of the scan.
        await(() -> text(scanner, R.id.apk_count).length() > 0);

        assertEquals("APK files: 2", text(scanner, R.id.apk_count));
        ListView apks = (ListView) scanner.findViewById(R.id.apk_list_view);
        String found = "A.apk|" + Host.external("apps/old/A.apk") + "|\nb.apk|" + Host.external("Download/b.apk") + "|\n";
        assertEquals(found, rows(apks));
        // Back from another screen, the finished list is still shown.
        screen.pause().stop().restart().resume();
        assertEquals(found, rows(apks));

        // A device without that installer says so.
        shadowOf(scanner.getApplication()).checkActivities(true);
        // With checkActivities(true), starting an activity that nothing resolves fails, so item 0
        // of the row's dialog ends in the message asserted below.
        tap(apks, 0);
        choose(0);
        assertEquals("No app on this device can open it.", shadowOf(Host.latestDialog()).getMessage().toString());

        tap(apks, 0);
        // Item 1 removes the file once the confirmation is pressed, and the count shown drops from
        // 2 to 1.
        choose(1);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Host.external("apps/old/A.apk").exists());
        assertEquals("APK files: 1", text(scanner, R.id.apk_count));
    }

    @Test
    public void settingsOpenFromTheMenuWithEachKey() throws Exception {
        AppMonsterPro list = Host.openList();
        Host.menu(list, R.string.menu_prefs);
        Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(list).getNextStartedActivity()).setup().get();

        for (String key : new String[]{"pref_auto_backup", "pref_cleanup_versions", "pref_os_backup", "pref_notify_app2sd",
                "pref_notify_backup_succes", "pref_save_sortorder", "pref_ask_on_uninstall"}) {
            // The class is compared by simple name, so any class named CheckBoxPreference passes,
            // but a subclass with another name does not.
            assertTrue(key, settings.findPreference(key).getClass().getSimpleName().equals("CheckBoxPreference"));
        }
        assertTrue(settings.findPreference("pref_backup_path") instanceof EditTextPreference);
        ListPreference maxVersions = (ListPreference) settings.findPreference("pref_max_versions");
        // With no value stored, pref_max_versions reads 5, the list's default.
        assertEquals("5", maxVersions.getValue());
        Preference osPath = settings.findPreference("pref_os_backup_path");
        assertEquals(DirSelectorOldStyle.class.getName(), osPath.getIntent().getComponent().getClassName());
    }

    @Test
    public void folderPickerWalksSearchesAndSetsThePath() throws Exception {
        Host.external("Music").mkdirs();
        // The picker gets the same intent the settings row starts, so it opens as it does from the
        // settings.
        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        DirSelectorOldStyle picker = Robolectric.buildActivity(DirSelectorOldStyle.class,
                settings.findPreference("pref_os_backup_path").getIntent()).setup().get();
        ListView dirs = (ListView) picker.findViewById(R.id.dir_list_view);
        // The title shows the canonical card path, which can differ from the absolute one that
        // mountStorage set.
        String card = Host.external("").getCanonicalPath();
        assertEquals("Folder: " + card, text(picker, R.id.current_dir_title));
        // Music is the only folder on the emptied card, so it is the single row.
        assertEquals("Music|\n", rows(dirs));

        tap(dirs, 0);
        assertEquals("Folder: " + card + "/Music", text(picker, R.id.current_dir_title));
        picker.findViewById(R.id.button_back).performClick();
        assertEquals("Folder: " + card, text(picker, R.id.current_dir_title));

        picker.findViewById(R.id.button_search).performClick();
        // The search shows a ProgressDialog first; it has answered once the newest dialog is of
        // another kind and is showing.
        await(() -> !(Host.latestDialog() instanceof ProgressDialog) && Host.latestDialog().isShowing());
        assertEquals("No backup folder was found.", shadowOf(Host.latestDialog()).getMessage().toString());
        Host.press(DialogInterface.BUTTON_POSITIVE);

        // With this folder present the same search succeeds, and Set then stores the found path
        // once the confirmation is pressed.
        Host.external("appmonster2/old_style_backup").mkdirs();
        picker.findViewById(R.id.button_search).performClick();
        await(() -> !(Host.latestDialog() instanceof ProgressDialog) && Host.latestDialog().isShowing());
        assertEquals("The backup folder was found.", shadowOf(Host.latestDialog()).getMessage().toString());
        Host.press(DialogInterface.BUTTON_POSITIVE);

        picker.findViewById(R.id.button_set).performClick();
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(card + "/appmonster2/old_style_backup",
                PreferenceManager.getDefaultSharedPreferences(picker).getString("pref_os_backup_path", null));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void rateDialogShowsOnTheCountedStartAndEachButtonStoresItsChoice() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With 2 as the last argument, the first show() stays hidden and the second opens the
        // dialog.
        RateDialog rate = new RateDialog(activity, "market://details?id=com.wellanix.appmanagerprp", 60000L, 2);
        rate.show();
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        rate.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Remind stores the current time and closes the dialog; a show() right after it stays
        // hidden.
        dialog.findViewById(R.id.btn_remind).performClick();
        assertTrue(prefs.getLong("prefs_last_remind", 0) > 0);
        assertFalse(dialog.isShowing());
        rate.show();
        assertFalse(dialog.isShowing());

        // testShow opens the dialog again so that each remaining button can be tried in turn.
        rate.testShow();
        dialog.findViewById(R.id.btn_never).performClick();
        assertFalse(prefs.getBoolean("prefs_rate_on", true));

        // prefs_rate_on is set back to true, so the next assert shows the rate button clearing it
        // rather than passing on the value left by never.
        prefs.edit().putBoolean("prefs_rate_on", true).commit();
        rate.testShow();
        dialog.findViewById(R.id.btn_rate).performClick();
        assertFalse(prefs.getBoolean("prefs_rate_on", true));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        // Without a store app the tap only closes the dialog.
        shadowOf(activity.getApplication()).checkActivities(true);
        rate.testShow();
        dialog.findViewById(R.id.btn_rate).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void simpleInfoDialogShowsItsTitleAndMessage() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Each builder call returns the dialog so the calls chain, and show() makes it the newest
        // AlertDialog.
        new SimpleInfoDialog(activity).setIcon(R.drawable.icon_pro).setTitle(R.string.changelog_title)
                .setMessage(R.string.changelog_message).show();
        ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.changelog_title), shown.getTitle().toString());
        assertEquals(activity.getString(R.string.changelog_message), shown.getMessage().toString());
    }
}
