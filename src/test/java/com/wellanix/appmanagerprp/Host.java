/*
 * Gives the Robolectric tests a prepared device and ways to drive its screens. mountStorage and
 * install set up the card, storage sizes and packages before a screen opens, and menu, tap, choose
 * and press then drive that screen. Each of these steps idles the main looper afterwards, and
 * await keeps idling until a condition holds, so answers from worker threads arrive before the
 * test asserts. text and rows read back what is shown, with each list row flattened into its texts
 * joined by bars.
 */
package com.wellanix.appmanagerprp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wellanix.libs.appmonster.AppMonster;
import com.wellanix.libs.appmonster.utils.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * The host's part for the tests: storage, installed packages, and the main looper run until a
 * screen's worker threads have answered.
 */
final class Host {

    /**
     * Mounts an empty card, always at the same folder since AppMonster keeps the default backup
     * path of its first start, and gives both storages 1000 blocks with 250 free.
     */
    static void mountStorage() {
        File card = new File("target/sdcard").getAbsoluteFile();
        // Deleting the folder first means each test starts with an empty card, since files from an
        // earlier test would otherwise still be scanned.
        FileUtils.deleteDir(card.getPath());
        card.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250);
    }

    static File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    static File write(File file, int size) throws IOException {
        // The file must have a parent folder, because a bare name gives a null parent here.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Content is size zero bytes, so only the length matters; an existing file is overwritten.
        out.write(new byte[size]);
        out.close();
        return file;
    }

    /**
     * Installs a package whose APK of the given size lies on disk, dated versionCode days after
     * 14 Nov 2023 noon UTC; launchable gives it a launcher activity.
     */
    static PackageInfo install(String packageName, String label, int versionCode, int size, boolean launchable)
            throws IOException {
        File apk = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), packageName + ".apk"), size);
        // Example: versionCode 3 gives 1699963200000 + 3 × 86400000 = 1700222400000; the day
        // length is a long literal, so the product is computed as a long and cannot overflow int.
        apk.setLastModified(1699963200000L + versionCode * 86400000L);
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.versionCode = versionCode;
        pi.versionName = "1." + versionCode;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.sourceDir = apk.getPath();
        pi.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setUnbadgedApplicationIcon(packageName,
                new BitmapDrawable(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            // The activity is added before its filter is attached, so a launcher query for
            // ACTION_MAIN with CATEGORY_LAUNCHER resolves to packageName.Main; without launchable
            // the package has no launcher entry.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        return pi;
    }

    /**
     * Delivers a broadcast to the receivers that the manifest declares for it, as Android does
     * (Robolectric registers them without their data schemes).
     */
    static void deliver(Intent intent) throws Exception {
        // Each matching receiver is created fresh by reflection, so it needs a public no-argument
        // constructor, and onReceive runs at once on the calling thread; with no match nothing is
        // delivered.
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance())
                    .onReceive(RuntimeEnvironment.getApplication(), intent);
        }
    }

    /** Runs the main looper until the condition holds, as worker threads post their answers. */
    static void await(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of idling plus a 10 ms sleep, so the wait lasts a little over 10
        // seconds before the test fails.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked right after idling and before sleeping, so one that already
            // holds returns without delay.
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Opens the app list as the launcher does and waits until loading has ended. */
    static AppMonsterPro openList() throws Exception {
        final AppMonsterPro activity = Robolectric.buildActivity(AppMonsterPro.class).setup().get();
        // The end of loading is taken to be the moment the app count text is no longer empty.
        await(() -> text(activity, R.id.app_count).length() > 0);
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of a list's rows, one line each. */
    static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row for each position. Example: a
            // row with the texts A.apk and /x gives A.apk|/x| followed by a newline.
            texts(list.getAdapter().getView(i, null, list), rows);
            rows.append('\n');
        }
        return rows.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            // TextView is tested before ViewGroup; other views add nothing, and children are
            // walked depth first in layout order.
            out.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Opens the options menu and selects the item with that title. */
    static void menu(Activity activity, int title) {
        RoboMenu menu = new RoboMenu(activity);
        // Create and then prepare run on a fresh menu, as the framework calls them, so any item
        // changed by prepare is seen as the user would see it.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are matched by their shown title, not by id; the first match is selected and
            // no match fails the test.
            if (item.getTitle().toString().equals(activity.getString(title))) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        fail("no menu item " + activity.getString(title));
    }

    /** Taps a list row. */
    static void tap(ListView list, int position) {
        // The row view is built fresh and the position is also passed as the item id; idling
        // afterwards runs whatever the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the newest item dialog. */
    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the newest dialog. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String backupPath() {
        return AppMonster.getBackupPath(RuntimeEnvironment.getApplication());
    }
}
