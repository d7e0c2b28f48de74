/*
 * Starts MainActivity against the licence stub, which refuses every check, and follows the two
 * paths that the refusal count stored under "count" in the default preferences leads to. On a
 * first start the changelog opens and then the app list; when the count already holds 10, the
 * unlicensed dialog opens and sends the user to the store.
 */
package com.wellanix.appmanagerprp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartCountsRefusalShowsChangelogThenOpensList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs the refusal that the stub posts to the main looper, which is what raises the
        // count from 0 to 1.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("count", 0));
        AlertDialog changelog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.changelog_title), shadowOf(changelog).getTitle().toString());
        changelog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppMonsterPro.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startAfterTenRefusalsShowsUnlicensedDialogWhoseBuyOpensStore() {
        // commit writes synchronously, so the count is in place before the activity reads it while
        // it is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("count", 10).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://market.android.com/details?id=com.wellanix.libs.appmonster", store.getDataString());
        assertTrue(activity.isFinishing());
    }
}
