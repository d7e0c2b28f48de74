/*
 * Lists the backup archive. load scans each subfolder of the backup path and keeps those with an
 * app.json, reading the label and date from it. It also loads icon.png, counts and sums the .apk
 * files in the rev folder, and asks the package manager whether the app is installed. The results
 * fill mArchives, sorted by label, which the inner adapter reads by position; onResume reloads and
 * notifies the adapter every time. Tapping a row starts SingleArchiveView with three extras keyed
 * by this app's package name.
 */
package com.wellanix.libs.appmonster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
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

import com.wellanix.libs.appmonster.utils.FileUtils;
import com.wellanix.libs.appmonster.viewholders.ViewHolderArchive;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Scanner;

/**
 * Backup list: one row per app folder under the backup path that holds an app.json.
 */
public class ArchiveView extends Activity implements AdapterView.OnItemClickListener, IJSONUser {

    /**
     * Row data for one app folder; date stays 0 when app.json has no date or can't be read,
     * because optLong and the catch both leave it so.
     */
    static class Archive {
        String path;
        String packageName;
        CharSequence label;
        Drawable icon;
        long date;
        int versions;
        long size;
        boolean installed;
    }

    /**
     * Shared by load and the adapter, both on the main thread; the adapter must be notified after
     * each reload.
     */
    private final ArrayList<Archive> mArchives = new ArrayList<Archive>();
    private ArchiveListAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.archive_view);
        mAdapter = new ArchiveListAdapter(this);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
    }

    /**
     * Read again on each return, so that versions removed meanwhile are counted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        load();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the rows from disk; when the backup folder is missing or unreadable, listFiles
     * gives null and the screen shows zero rows and both counters at 0.
     */
    private void load() {
        mArchives.clear();
        int installed = 0;
        String backupPath = AppMonster.getBackupPath(this);
        File[] dirs = new File(backupPath).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                File json = new File(dir, "app.json");
                if (!json.isFile()) {
                    continue;
                }
                Archive archive = new Archive();
                // The same path that AppMonster hands to SingleArchiveView.
                archive.path = backupPath + "/" + dir.getName();
                archive.packageName = dir.getName();
                // The folder name serves as label until app.json supplies one, and stays when
                // reading fails.
                archive.label = archive.packageName;
                try {
                    // The \A delimiter makes next() return the whole file as one token; an empty
                    // file makes next() throw, which the catch below absorbs.
                    Scanner scanner = new Scanner(json).useDelimiter("\\A");
                    JSONObject appObj = new JSONObject(scanner.next());
                    scanner.close();
                    archive.label = appObj.optString(PARAM_APP_LABEL, archive.packageName);
                    archive.date = appObj.optLong(PARAM_DATE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Null when icon.png is missing or can't be decoded; the row then shows no image.
                archive.icon = Drawable.createFromPath(dir.getPath() + "/icon.png");
                // Kept versions, named .r.apk, also end in .apk and are counted: files of 3 MB and
                // 2 MB give 2 versions and 5.0 MB.
                File[] revs = new File(dir.getPath() + AppMonster.DEFAULT_REV_FOLDER).listFiles();
                if (revs != null) {
                    for (File rev : revs) {
                        if (rev.getName().endsWith(".apk")) {
                            archive.versions++;
                            archive.size += rev.length();
                        }
                    }
                }
                try {
                    // Flags 0 suffice for an existence test; NameNotFoundException leaves
                    // installed false and the counter unchanged.
                    getPackageManager().getPackageInfo(archive.packageName, 0);
                    archive.installed = true;
                    installed++;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not installed now
                }
                mArchives.add(archive);
            }
        }
        // Labels are never null here, since each starts as the folder name and optString returns
        // its fallback when the key is absent.
        Collections.sort(mArchives, new Comparator<Archive>() {
            public int compare(Archive a, Archive b) {
                return a.label.toString().compareToIgnoreCase(b.label.toString());
            }
        });
        ((TextView) findViewById(R.id.archive_count)).setText(String.valueOf(mArchives.size()));
        ((TextView) findViewById(R.id.archive_installed_count)).setText(String.valueOf(installed));
    }

    /**
     * Opens the versions of the tapped app, with the extras that AppMonster puts.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mArchives directly, which holds because the adapter's count and items
        // come from the same list.
        Archive archive = mArchives.get(position);
        Intent intent = new Intent().setClass(this, SingleArchiveView.class);
        // These keys must match what SingleArchiveView reads: the package name followed by .PATH,
        // .LABEL and .PACKAGE_NAME.
        intent.putExtra(getPackageName() + ".PATH", archive.path);
        intent.putExtra(getPackageName() + ".LABEL", archive.label);
        intent.putExtra(getPackageName() + ".PACKAGE_NAME", archive.packageName);
        startActivity(intent);
    }

    /**
     * Reads mArchives in place without copying it, so new data shows only after
     * notifyDataSetChanged.
     */
    class ArchiveListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        ArchiveListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderArchive holder;
            // A new row gets its views looked up once and stored as the tag; recycled rows reuse
            // that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_archive, parent, false);
                holder = new ViewHolderArchive();
                holder.icon = (ImageView) convertView.findViewById(R.id.archive_icon);
                holder.name = (TextView) convertView.findViewById(R.id.archive_name);
                holder.date = (TextView) convertView.findViewById(R.id.apk_date);
                holder.versions = (TextView) convertView.findViewById(R.id.version_count);
                holder.size = (TextView) convertView.findViewById(R.id.app_size);
                holder.state = (TextView) convertView.findViewById(R.id.apk_state);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderArchive) convertView.getTag();
            }
            Archive archive = mArchives.get(position);
            holder.icon.setImageDrawable(archive.icon);
            holder.name.setText(archive.label);
            holder.date.setText(DateFormat.getDateFormat(ArchiveView.this).format(new Date(archive.date)));
            holder.versions.setText(getString(R.string.archieved_versions) + " " + archive.versions);
            holder.size.setText(FileUtils.formatSize(archive.size));
            // Empty text rather than hiding the view, so a recycled row never keeps a previous
            // row's mark.
            holder.state.setText(archive.installed ? getString(R.string.installed_app) : "");
            return convertView;
        }

        public int getCount() {
            return mArchives.size();
        }

        public Object getItem(int position) {
            return mArchives.get(position);
        }

        /**
         * The position doubles as the id, so ids are not stable across reloads.
         */
        public long getItemId(int position) {
            return position;
        }
    }
}
