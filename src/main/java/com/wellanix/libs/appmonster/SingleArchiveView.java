/*
 * Shows the stored versions of one backed-up app. onCreate reads the path and package name from
 * the extras, shows the icon, label and installed version, and keeps the installed version code in
 * mInstalledCode for the row marks. load then lists the .apk files in the rev folder, sorted by
 * the code in their names, newest first. Tapping a row opens a menu to install, delete, or toggle
 * the kept state by renaming; delete and rename both end in refresh, which reloads and notifies
 * the adapter.
 */
package com.wellanix.libs.appmonster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellanix.lib.gf.UIUtils;
import com.wellanix.libs.appmonster.utils.FileUtils;
import com.wellanix.libs.appmonster.viewholders.ViewHolderVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The stored versions of one backed-up app, newest first, from the extras PATH, LABEL and
 * PACKAGE_NAME, each keyed with the running app's package name as prefix.
 */
public class SingleArchiveView extends Activity implements AdapterView.OnItemClickListener {

    /**
     * One stored APK: code comes from the file name, and name from the APK's own versionName when
     * it can be read, otherwise from the file name.
     */
    static class Version {
        File file;
        String name;
        int code;
    }

    private final ArrayList<Version> mVersions = new ArrayList<Version>();
    private String mPath;
    /**
     * Stays -1 when the package is not installed, so no row matches it.
     */
    private int mInstalledCode = -1;
    private VersionListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_archive_view);
        String key = getPackageName();
        mPath = getIntent().getStringExtra(key + ".PATH");
        String packageName = getIntent().getStringExtra(key + ".PACKAGE_NAME");

        ((ImageView) findViewById(R.id.archive_icon)).setImageDrawable(Drawable.createFromPath(mPath + "/icon.png"));
        ((TextView) findViewById(R.id.archive_name)).setText(getIntent().getCharSequenceExtra(key + ".LABEL"));
        TextView version = (TextView) findViewById(R.id.installed_version);
        TextView code = (TextView) findViewById(R.id.installed_versioncode);
        try {
            // Flags 0 still give versionName and versionCode, which is all that is used here.
            PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
            mInstalledCode = pi.versionCode;
            version.setText(getString(R.string.s_version_name) + " " + pi.versionName);
            code.setText(getString(R.string.s_version_code) + " " + pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // Only the name field is set; the code field keeps the layout's text.
            version.setText(R.string.not_yet);
        }

        load();
        mAdapter = new VersionListAdapter(this);
        ListView list = (ListView) findViewById(R.id.version_list_view);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
    }

    /**
     * Only names ending in .apk are taken, which includes kept .r.apk files; a missing folder
     * leaves the list empty.
     */
    private void load() {
        mVersions.clear();
        File[] files = new File(mPath + AppMonster.DEFAULT_REV_FOLDER).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().endsWith(".apk")) {
                    continue;
                }
                Version version = new Version();
                version.file = file;
                version.code = FileUtils.getVersionCode(file);
                // Parses the archive's manifest; null when the file is not a readable package, and
                // then the file name is shown instead.
                PackageInfo info = getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
                version.name = info != null && info.versionName != null ? info.versionName : file.getName();
                mVersions.add(version);
            }
        }
        // Descending by code, e.g. 42.apk, 41.r.apk, 40.apk; names without a leading number get 0
        // and end up last.
        Collections.sort(mVersions, new Comparator<Version>() {
            public int compare(Version a, Version b) {
                return Integer.compare(b.code, a.code);
            }
        });
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // final so the nested listeners can reach it after this method returns.
        final Version version = mVersions.get(position);
        new AlertDialog.Builder(this).setTitle(version.name)
                .setItems(R.array.s_context_dialog_items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The indices must match the item order in R.array.s_context_dialog_items:
                        // 0 installs, 1 removes, 2 toggles the keep mark.
                        switch (which) {
                            case 0: {
                                // A file URI to the stored APK, sent to the installer activity
                                // named explicitly below.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + version.file.getPath()));
                                intent.setComponent(new ComponentName("com.android.packageinstaller",
                                        "com.android.packageinstaller.PackageInstallerActivity"));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException | SecurityException e) {
                                    UIUtils.showOkAlert(SingleArchiveView.this, android.R.drawable.ic_dialog_alert, R.string.error, R.string.no_app_to_open);
                                }
                                break;
                            }
                            case 1:
                                new AlertDialog.Builder(SingleArchiveView.this)
                                        .setTitle(version.name)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage(R.string.really_remove)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The list reloads only when the delete succeeds;
                                                // otherwise nothing changes.
                                                if (version.file.delete()) {
                                                    refresh();
                                                }
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null)
                                        .show();
                                break;
                            case 2: {
                                // A kept version is <code>.r.apk, which the clean-up never deletes.
                                String name = version.file.getName().endsWith(".r.apk") ? ".apk" : ".r.apk";
                                // The new name is rebuilt from the parsed code, so 42.apk becomes
                                // 42.r.apk and back; refresh rereads the folder, so the list shows
                                // whatever name the file ends up with.
                                version.file.renameTo(new File(version.file.getParent(), version.code + name));
                                refresh();
                                break;
                            }
                        }
                    }
                }).show();
    }

    /**
     * Shared by delete and rename so that the list mirrors the folder after either.
     */
    private void refresh() {
        load();
        mAdapter.notifyDataSetChanged();
    }

    class VersionListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        VersionListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Date and size are read from the file each time a row is drawn, not cached in Version.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderVersion holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_version, parent, false);
                holder = new ViewHolderVersion();
                holder.name = (TextView) convertView.findViewById(R.id.version_name);
                holder.code = (TextView) convertView.findViewById(R.id.version_code);
                holder.date = (TextView) convertView.findViewById(R.id.version_date);
                holder.size = (TextView) convertView.findViewById(R.id.version_size);
                holder.installedMark = (TextView) convertView.findViewById(R.id.version_installed);
                holder.keepMark = (TextView) convertView.findViewById(R.id.version_keepmark);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderVersion) convertView.getTag();
            }
            Version version = mVersions.get(position);
            holder.name.setText(version.name);
            holder.code.setText(String.valueOf(version.code));
            holder.date.setText(DateFormat.getDateFormat(SingleArchiveView.this).format(new Date(version.file.lastModified())));
            holder.size.setText(FileUtils.formatSize(version.file.length()));
            // Marks the row whose name code equals the installed version code.
            holder.installedMark.setText(version.code == mInstalledCode ? getString(R.string.installed_app) : "");
            // Kept versions are told apart only by the .r.apk suffix.
            holder.keepMark.setText(version.file.getName().endsWith(".r.apk") ? getString(R.string.version_keepmark) : "");
            return convertView;
        }

        public int getCount() {
            return mVersions.size();
        }

        public Object getItem(int position) {
            return mVersions.get(position);
        }

        public long getItemId(int position) {
            return position;
        }
    }
}
