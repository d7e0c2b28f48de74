/*
 * Finds every file ending in .apk on mounted external storage and lists it with its name, path and
 * icon. The search runs on a worker thread, skipping the app's backup folder and any path
 * containing ".trash". When it finishes, the results are posted back to the UI thread, where they
 * are sorted by name and counted. The static ready flag gates what the adapter returns, and the
 * volatile abort flag, set on cancel or onStop, cuts the icon loading short. Tapping a row offers
 * to open the archive in the system package installer or to delete it.
 */
package com.wellanix.libs.appmonster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellanix.lib.gf.UIUtils;
import com.wellanix.libs.appmonster.objects.DataApk;
import com.wellanix.libs.appmonster.utils.Statistic;
import com.wellanix.libs.appmonster.viewholders.ViewHolderApk;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists every .apk on external storage. The scan runs on a worker thread. It fills this screen's
 * fApkList, which the adapter reads only after ready is set.
 */
public class SDScanner extends Activity implements AdapterView.OnItemClickListener, Runnable {
	/* item id for menu */
	private static final int MENU_ITEM_BACK_TO_MAIN = Menu.FIRST;
	/**
	 * The worker fills this list, and after that the UI thread sorts it and removes entries from
	 * it; the worker clears it again at the start of each scan.
	 */
	protected ArrayList<DataApk> fApkList;
	/**
	 * Static, so it is shared across instances; each FileFinder overwrites it with the storage
	 * root it walks.
	 */
	private static File root;
	/**
	 * Static, so every instance of this screen shares one flag; while it is false the adapter
	 * reports no rows and calcSpace does nothing.
	 */
	public static boolean ready = false;
	private ProgressDialog loadAppsDialog;
	/**
	 * Stays null until the first scan has posted its results, which lets onStart tell whether a
	 * list is already on screen.
	 */
	private ApkListAdapter fApkListAdapter;
	/**
	 * Written on the UI thread and polled by this screen's scan thread. Setting it stops the scan
	 * between files.
	 */
	volatile boolean abort = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.apkinstaller);

		// 100 is only the starting capacity; the list grows past it.
		fApkList = new ArrayList<DataApk>(100);

		scanForApk();
	}

	private void scanForApk() {
		ListView app_list_view = (ListView) findViewById(R.id.apk_list_view);

		// A read-only card is scanned too; if the card is not mounted, no thread starts and the
		// empty view stays visible.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				|| Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {

			findViewById(R.id.empty).setVisibility(View.GONE);
			app_list_view.setOnItemClickListener(this);

			// The dialog must exist before the thread starts, because the posted result dismisses
			// it.
			showProgressDialog();
			ready = false;
			// Both flags are reset so that an abort left over from an earlier scan does not stop
			// this one at once.
			abort = false;

			new Thread(this).start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ready = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Statistic.getInstance().end(this);
		ready = false;
		// A running scan stops between files, but run still posts whatever was found so far.
		setAbort();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Statistic.getInstance().start(this);
		// onStop cleared ready. A list that the scan has already shown is ready again.
		if (fApkListAdapter != null)
			ready = true;
	}

	public void setAbort() {
		abort = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void calcSpace() {
		if (ready) {
			TextView appCount = (TextView) findViewById(R.id.apk_count);
			// The label text and the size are joined by a space, e.g. 12 entries show the label
			// followed by " 12".
			appCount.setText(getResources().getText(R.string.apk_count) + " " + String.valueOf(fApkList.size()));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		// Row positions map straight to list indexes, matching getItemId.
		final DataApk app = fApkList.get(position);
		if (app == null)
			return;

		new AlertDialog.Builder(this).setTitle(app.fName).setNegativeButton(R.string.context_menu_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setItems(R.array.installer_context_dialog_items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + app.fPath));

					final ComponentName c = new ComponentName("com.android.packageinstaller",
							"com.android.packageinstaller.PackageInstallerActivity");

					intent.setComponent(c);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException | SecurityException e) {
						UIUtils.showOkAlert(SDScanner.this, android.R.drawable.ic_dialog_alert, R.string.error, R.string.no_app_to_open);
					}
					break;
				}
				// Index 1: asks for confirmation, then deletes the file.
				case 1: {
					new AlertDialog.Builder(SDScanner.this)
							.setTitle(app.fName)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.really_remove)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									try {
										File file_to_delete = new File(app.fPath);
										// The row and the count change only when delete returns
										// true; any exception is swallowed and the list stays as
										// it was.
										if (file_to_delete.delete()) {
											fApkList.remove(app);
											fApkListAdapter.notifyDataSetChanged();
											calcSpace();
										}
									} catch (Exception e) {
									}
								}
							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
					break;
				}
				}
			}
		}).show();
	}

	/**
	 * Runs on the worker thread started by scanForApk.
	 */
	public void run() {
		if (fApkList != null)
			fApkList.clear();

		// The constructor does the whole walk and the loading on this thread before returning; the
		// object itself is not kept.
		new FileFinder(Environment.getExternalStorageDirectory().getPath(), getPackageManager(), this);

		runOnUiThread(new Runnable() {
			public void run() {
				// ready must be true before setAdapter, or getCount returns 0 and sort does
				// nothing.
				ready = true;

				loadAppsDialog.dismiss();

				fApkListAdapter = new ApkListAdapter(SDScanner.this);

				ListView app_list_view = (ListView) findViewById(R.id.apk_list_view);

				/* Create a ListAdapter for our list view */
				app_list_view.setAdapter(fApkListAdapter);
				// Sorting after setAdapter is fine because the notifyDataSetChanged below redraws
				// the rows in their new order.
				fApkListAdapter.sort();

				fApkListAdapter.notifyDataSetChanged();

				calcSpace();
			}
		});
	}

	private void showProgressDialog() {
		DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				setAbort();

			}
		};

		// Indeterminate and cancelable; cancelling (e.g. pressing back) only sets abort, and the
		// partial list is still shown afterwards.
		loadAppsDialog = ProgressDialog.show(this, "", getResources().getText(R.string.load_apks), true, true,
				oncancellistener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_ITEM_BACK_TO_MAIN, 3, getResources().getText(R.string.inst_menu_back_to_main)).setIcon(
				getResources().getDrawable(android.R.drawable.ic_menu_revert));

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case MENU_ITEM_BACK_TO_MAIN: {
			finish();
			break;
		}
		default:
			break;
		}
		// Returns false even when the back item was handled.
		return false;
	}

	/**
	 * Reads the enclosing screen's fApkList directly instead of keeping its own copy.
	 */
	class ApkListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Comparator<DataApk> fNameComp;

		public ApkListAdapter(Context context) {
			super();
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void sort() {
			// A no-op while not ready; any exception thrown by the sort is ignored.
			if (SDScanner.ready)
				try {
					Collections.sort(fApkList, getNameComp());
				} catch (Exception e) {
				}
		}

		/**
		 * Built on first use and cached. It compares names lowercased, so "alpha.apk" sorts before
		 * "Zebra.apk".
		 */
		private Comparator<DataApk> getNameComp() {
			if (fNameComp == null)
				fNameComp = new Comparator<DataApk>() {
					public int compare(DataApk object1, DataApk object2) {
						return object1.fName.toString().toLowerCase().compareTo(object2.fName.toString().toLowerCase());
					}
				};
			return fNameComp;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls to findViewById() on each row.
			ViewHolderApk holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (!SDScanner.ready)
				return null;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_apk, parent, false);

				holder = new ViewHolderApk();
				holder.icon = (ImageView) convertView.findViewById(R.id.apk_icon);
				holder.name = (TextView) convertView.findViewById(R.id.apk_name);
				holder.path = (TextView) convertView.findViewById(R.id.apk_path);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView and
				// the ImageView.
				holder = (ViewHolderApk) convertView.getTag();
			}

			final DataApk apk = fApkList.get(position);

			// Bind the data efficiently with the holder
			holder.icon.setImageDrawable(apk.fIcon);
			holder.name.setText(apk.fName);
			holder.path.setText(apk.fPath);
			return convertView;
		}

		public int getCount() {
			// Zero rows while not ready, so the list shows empty until the scan's results are
			// posted.
			if (!SDScanner.ready)
				return 0;

			return fApkList.size();
		}

		public Object getItem(int position) {
			if (!SDScanner.ready)
				return null;
			return fApkList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * The constructor runs the whole search synchronously on whatever thread creates it.
	 */
	class FileFinder {
		private ArrayList<File> fFileList;
		private String mBackupPath;

		public FileFinder(String root_path, PackageManager pm, Context c) {
			SDScanner.root = new File(root_path);
			fFileList = new ArrayList<File>(100);

			// The filter adds "/" to each directory path before comparing it with this, so
			// "/sdcard/backup" is skipped when this is "/sdcard/backup/".
			mBackupPath = AppMonster.getBackupPath(c);

			// Collects every matching path first; abort is checked only in the loading loop below,
			// not during the walk.
			treeWalk(SDScanner.root);
			final int count = fFileList.size();

			for (int i = 0; i < count && !abort; i++) {
				final File one = fFileList.get(i);

				DataApk app = new DataApk();

				app.fName = one.getName();
				app.fPath = one.getPath();

				PackageInfo package_info = null;
				try {
					package_info = pm.getPackageArchiveInfo(app.fPath, 0);

					// Pointing both source dirs at the archive lets getResourcesForApplication
					// read resources from a package that is not installed.
					package_info.applicationInfo.sourceDir = app.fPath;
					package_info.applicationInfo.publicSourceDir = app.fPath;

					// Get the details from the package
					Resources pRes = pm.getResourcesForApplication(package_info.applicationInfo);

					app.fIcon = pRes.getDrawable(package_info.applicationInfo.icon);
					app.fIcon = new ScaleDrawable(app.fIcon, Gravity.NO_GRAVITY, 40, 40).getDrawable();
				} catch (Exception e) {
					try {
						app.fIcon = pm.getApplicationIcon(package_info.applicationInfo);
					} catch (Exception e2) {
						try {
							app.fIcon = package_info.applicationInfo.loadIcon(pm);
						} catch (Exception e3) {
							e.printStackTrace();
						}
						e.printStackTrace();
					}
					e.printStackTrace();
				}

				// Checked again so that a file which was loading when abort was set is not added.
				if (abort)
					break;

				fApkList.add(app);
			}

		}

		/**
		 * Recursive depth-first walk; files come back in listFiles order, which is why the adapter
		 * sorts the list afterwards.
		 */
		public final void treeWalk(File root) {
			final File[] list = root.listFiles(filter);
			// listFiles returns null for an unreadable directory or on an I/O error, so that
			// branch is skipped.
			if (list == null)
				return;
			final int len = list.length;
			if (len < 1)
				return;
			for (int i = 0; i < len; i++) {
				final File one = list[i];

				if (one.isDirectory()) {
					treeWalk(one);
				} else {
					fFileList.add(one);
				}
			}
		}

		private FileFilter filter = new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) {
					// The ".trash" test is case-insensitive and applies anywhere in the path.
					if ((file.getPath() + "/").equals(mBackupPath) || file.getPath().toLowerCase().contains(".trash"))
						return false;
					return true;
				}
				// Only this suffix test is case-sensitive, so "Game.APK" is not listed.
				if (file.getName().endsWith(".apk"))
					return true;
				return false;
			}
		};
	}

}
