/*
 * Drives the app inside Robolectric the way a user would. It fakes a mounted card with real disk
 * figures and starts the launcher activity. It then visits each activity that a screen starts
 * next. For each screen, idle waits until the list has loaded, and print walks the visible views
 * and prints their texts, determinate bars and list rows. An alert dialog that is showing is
 * printed and then closed with its positive button. The loop ends when a screen starts nothing.
 */
package com.wellanix.appmanagerprp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * The start: launches the launcher activity in Robolectric as the Android host does, follows
 * each screen it opens, and prints what the screens show. Run it with
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The host's part: a mounted card, and storage figures of this machine's disk.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File disk = new File(".");
        for (File path : new File[]{Environment.getDataDirectory(), Environment.getExternalStorageDirectory()}) {
            // The byte totals are divided by 4096 to give block counts for a 4096-byte block, so a
            // disk of 500 GB registers about 122 million blocks; the int cast keeps disks up to 8
            // TiB in range.
            ShadowStatFs.registerStats(path, (int) (disk.getTotalSpace() / 4096),
                    (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
        }

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Each pass handles one screen, and the intent becomes null once a screen has started no
        // further activity.
        while (intent != null) {
            // The class is loaded by its name, so any activity the app starts can be built without
            // listing it here.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle(activity);
            System.out.println("=== " + screen.getSimpleName() + " ===");
            print(activity.getWindow().getDecorView(), "");
            // Only the most recent dialog is checked, so if a screen shows several dialogs, only
            // the last one is printed and closed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("--- dialog: " + shadowOf((AlertDialog) dialog).getTitle()
                        + ": " + shadowOf((AlertDialog) dialog).getMessage());
                System.out.println("(closed with its button, as the user does)");
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // The click's handlers run on the main looper, so the looper is idled before the
                // next started intent is read.
                idle(activity);
            }
            // Reading the next started activity also removes it from the queue, so each screen
            // that was started is visited once.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    /**
     * Runs the main looper until the screen's loading thread has ended: the app list is loaded
     * once its counter shows a number.
     */
    private static void idle(Activity activity) throws InterruptedException {
        // On a screen without app_count the counter is null, and the method returns after one
        // idle.
        TextView counter = (TextView) activity.findViewById(R.id.app_count);
        // At most 500 rounds of 10 ms, about 5 seconds; after that it returns without failing,
        // even if the counter is still empty.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (counter == null || counter.getText().length() > 0) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with blank text is not a ViewGroup and matches no later branch, so it prints
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            System.out.println(indent + "[bar " + ((ProgressBar) view).getProgress() + " %]");
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println(indent + "rows: " + list.getAdapter().getCount());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "- row " + (i + 1));
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            // Other containers pass the same indent to their children, so only list rows are
            // printed deeper.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
