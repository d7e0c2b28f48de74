/*
 * Supplies the pro build's name, icon and screens to the shared AppMonster base, and marks listed
 * apps whose current version is already backed up. storeLoad builds each expected backup file name
 * from the backup path, the package, the rev folder and the version code. It only raises a state
 * that is still 0, so a state set elsewhere is kept. The re-sort through AppList then reports the
 * change to its listener.
 */
package com.wellanix.appmanagerprp;

import android.content.Intent;

import com.wellanix.libs.appmonster.AppMonster;
import com.wellanix.libs.appmonster.ArchiveView;
import com.wellanix.libs.appmonster.applist.AppList;
import com.wellanix.libs.appmonster.applist.DataApp;

import java.io.File;

/**
 * Pro app list screen, opened by the entry screen.
 */
public class AppMonsterPro extends AppMonster {

    @Override
    protected int getAppNameResId() {
        return R.string.app_name_pro;
    }

    @Override
    protected int getAppIconResId() {
        return R.drawable.icon_pro;
    }

    @Override
    public void prepareLoad() {
    }

    /**
     * Marks each listed app whose current version is already stored as BACKUP_STATE_EXISTS,
     * then sorts again so that the rows and counters refresh.
     * @return whether the backup folder exists.
     */
    @Override
    public boolean storeLoad() {
        AppList appList = AppList.getInstance(this);
        String backupPath = getBackupPath(this);
        // Only the shown list is walked, so under an active search only matching apps are checked.
        for (DataApp app : appList.getList()) {
            // For version code 12 of package p this gives <backup>/p<rev folder>/12, then tried
            // with .apk and .r.apk, the plain and kept names SingleArchiveView reads.
            String rev = backupPath + "/" + app.fPackageName + DEFAULT_REV_FOLDER + "/" + app.fVersionCode;
            if (app.fTmpBackupState == 0
                    && (new File(rev + ".apk").exists() || new File(rev + ".r.apk").exists())) {
                app.fTmpBackupState = BACKUP_STATE_EXISTS;
            }
        }
        appList.sort(appList.getSortOrder());
        return new File(backupPath).exists();
    }

    @Override
    protected void startBackupList() {
        startActivity(new Intent().setClass(this, ArchiveView.class));
    }

    @Override
    protected void showPreferences() {
        startActivity(new Intent().setClass(this, Preferences.class));
    }
}
