/*
 * Shows the installed apps in a list, keeps that list in step with package install and removal
 * broadcasts, and backs apps up to external storage one at a time or all together. Loading runs
 * through the shared AppList on a worker thread. AppList's listener callbacks, the package
 * receiver and the backup worker all post messages to `handler` through the sendMessageToHandler
 * overloads, keyed by the MSG_ constants. The handler then edits the list, redraws the static
 * adapter and recomputes the storage figures. Each backup writes a per-package folder holding
 * rev/<versionCode>.apk, icon.png and app.json, and counts those three steps to decide between
 * done and failed. Subclasses supply the app name and icon, the stored-list restore, and the
 * backup-list and preferences screens.
 */
package com.wellanix.libs.appmonster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellanix.lib.gf.AboutDialog;
import com.wellanix.lib.gf.UIUtils;
import com.wellanix.libs.appmonster.applist.AppList;
import com.wellanix.libs.appmonster.applist.DataApp;
import com.wellanix.libs.appmonster.applist.IAppListListener;
import com.wellanix.libs.appmonster.utils.FileUtils;
import com.wellanix.libs.appmonster.utils.IPopupSearcher;
import com.wellanix.libs.appmonster.utils.Statistic;
import com.wellanix.libs.appmonster.utils.UIParts;
import com.wellanix.libs.appmonster.viewholders.ViewHolderApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity of the classes chain.
 */
abstract public class AppMonster 
        extends Activity
        implements 
        	  AdapterView.OnItemClickListener, 
        	  IAppListListener,
        	  IJSONUser,
        	  IPopupSearcher
{
    public static final String LOG_TAG = "-------------------> ";
    /**
     * Request code for UninstallerActivity.
     */
    protected static final int RQ_APP_REMOVED = 1;
    /**
     * Request code for added application (not used).
     */
    protected static final int RQ_APP_ADDED = 2;
    /**
     * Request code for the application details screen.
     */
    protected static final int RQ_APP_2SD = 3;
    /**
     * Start progress bar.
     */
    private static final int PROGRESS_DIALOG = 0;
    /**
     * Application list.
     */
    private AppList mAppList;
    /**
     * AppList package receiver.
     */
    public PackageReceiver packageReceiver;
    
    /**
     * Dialog showing overall backup progress.
     */
    private ProgressDialog progressBackupDialog;
    /**
     * Handler messages for application lifecycle.
     */
    /**
     * New app installed, add to list.
     */
    private static final int MSG_APP_INSTALLED = 1;
    /**
     * App removed, remove from list.
     */
    private static final int MSG_APP_REMOVED = 2;
    /**
     * App list has been loaded.
     */
    private static final int MSG_APPLIST_READY = 3;
    /**
     * App list changed, now refresh UI.
     */
    private static final int MSG_APPLIST_CHANGED = 6;
    /**
     * App list change order dialog.
     */
    private static final int MSG_SORT_APPLIST = 5;
    /**
     * Backup process ended.
     */
    private static final int MSG_BACKUP_DONE = 4;
    /**
     * App info is complete, add to list.
     */
    private static final int MSG_APP_GENERATED = 7;
    /**
     * Backup process step completed, increment progress.
     */
    private static final int MSG_BACKUP_PROGRESS = 8;
    /**
     * Handler.
     */
    public final Handler handler = new Handler() {

        // Handles every message posted through sendMessageToHandler. A Handler built with no
        // arguments is bound to the thread that creates it, so list edits and adapter refreshes
        // here run on the activity's main thread and never race with drawing. getData never
        // returns null on a Message, so the package name is simply null for every message except
        // MSG_APP_INSTALLED and MSG_APP_REMOVED, the only ones that put ATTR_PKG_NAME into the
        // bundle.
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String packageName = null;
            if(data != null)
                packageName = data.getString(ATTR_PKG_NAME);
            switch (msg.what) {
                case MSG_APP_REMOVED:
                    mAppList.remove(packageName);
                    break;
                case MSG_APPLIST_READY:
                    // Posted from onReady once AppList.load has finished. The subclass restores
                    // its stored list state at this point, after the installed apps are known.
                    storeLoad();
                    break;
                // arg1 is the number of apps handled so far (i+1). It counts up to the max set
                // from the app count in doBackupAll.
                case MSG_BACKUP_PROGRESS:
                	// The dialog only exists once onCreateDialog has built it for PROGRESS_DIALOG,
                	// and the null check covers a progress message that arrives before that.
                	if(progressBackupDialog!=null)
                		progressBackupDialog.setProgress(msg.arg1);
                	break;
                case MSG_BACKUP_DONE:
                	// Closes the dialog that doBackupAll opened. arg1 holds the saved count but is
                	// not read here. The worker has already set fTmpBackupState on the shared
                	// DataApp objects, so the notify below redraws each row's backup mark, and
                	// calcSpace picks up the space the new archives took.
                	progressBackupDialog.dismiss();
                	fAppListAdapter.notifyDataSetChanged();
                	
                	calcSpace();
                	break;
                case MSG_APPLIST_CHANGED:
					// Posted from onDataChanged. The adapter redraws from AppList, and calcSpace
					// refreshes the storage bars and the app counters.
					fAppListAdapter.notifyDataSetChanged();
					
					calcSpace();
					break;
                case MSG_SORT_APPLIST: {
					// Devices below Froyo get their own item array. The tapped index goes straight
					// to AppList.sort and into pref_sortorder, so each array must list its options
					// in the index order that AppList.sort expects.
					int menu = R.array.menu_sort;
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
						menu = R.array.menu_sort_u8;
					}
					new AlertDialog.Builder(AppMonster.this)
							.setTitle(R.string.sort_title)
							.setItems(menu,	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Statistic.getInstance().log("app_menu", "sort");
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppMonster.this);
									// The index is saved only while the save-order preference is
									// on. onCreate reads it back through setLastSortOrder on the
									// next start, and the list is sorted right away whether or not
									// it was saved.
									if(prefs.getBoolean("pref_save_sortorder", false) == true){
										SharedPreferences.Editor edit = prefs.edit();
										edit.putInt("pref_sortorder", which);
										edit.commit();
									}
									mAppList.sort(which);
								}
							}).show();
					break;
				}
                case MSG_APP_INSTALLED:
                	// Builds the DataApp for the newly installed package here on the main thread,
                	// appends it and redraws, so the new app shows up without a reload.
                	DataApp app = mAppList.generateApp(packageName);
					mAppList.addApp(app);
					fAppListAdapter.notifyDataSetChanged();
                	break;
                case MSG_APP_GENERATED:
                	// msg.obj carries a DataApp that AppList reported through onAppGenerated. Each
                	// one is added and redrawn as soon as it arrives, so the list fills in step by
                	// step while loading runs.
                	mAppList.addApp( (DataApp)msg.obj);
					fAppListAdapter.notifyDataSetChanged();
                	break;
            }
        }

    };

    /**
     * Receiver for system messages.
     */
    class PackageReceiver extends BroadcastReceiver {

        /**
         * Subscribe to packages events.
         */
        void registerReceiver() {
            // Subscribes to install and removal broadcasts. These broadcasts carry a package: URI,
            // and an IntentFilter with actions but no data scheme does not match intents that
            // carry data, so addDataScheme is needed for anything to arrive.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            AppMonster.this.registerReceiver(this, filter);
        }
        
        /**
         * Unsubscribe from packages events.
         */
        void unregisterReceiver(){
        	// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
        	// not registered. The catch lets onDestroy call this without checking state first.
        	try{
        		AppMonster.this.unregisterReceiver(this);
        	}catch(Exception exc){
        		// Receiver was not registered
        	}
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The broadcast data has the form package:<name>, and the scheme-specific part is the
            // bare name. For example, package:com.example.app gives com.example.app.
            String packageName = intent.getData().getEncodedSchemeSpecificPart();

            // onReceive already runs on the main thread. It still goes through the handler so that
            // package changes follow the same path as every other list update.
            updatePackageList( action, packageName );            
        }

        private void updatePackageList( String actionStr, String pkgName )
        {
            // Any action other than the two subscribed ones is ignored. The comparison ignores
            // case, and each branch wraps the name in a new Bundle under ATTR_PKG_NAME for the
            // handler to read.
            if( Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase( actionStr ) )
            {
            	Bundle data = new Bundle();
                data.putString(ATTR_PKG_NAME, pkgName );
                AppMonster.this.sendMessageToHandler(MSG_APP_INSTALLED, data);
            }
            else if( Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase( actionStr ))
            {
            	Bundle data = new Bundle();
                data.putString(ATTR_PKG_NAME, pkgName );
                AppMonster.this.sendMessageToHandler(MSG_APP_REMOVED, data);
            }
        }

    }

    /**
     * Bundle key shared by the receiver, which writes it, and handleMessage, which reads it.
     */
    private static final String ATTR_PKG_NAME = "PackageName";
    /**
     * Static, so the handler, the worker threads and the inner classes all reach the same adapter.
     * Each onCreate replaces it with one bound to the new activity.
     */
    private static AppListAdapter fAppListAdapter;

    /**
     * Subfolder inside each package's backup folder that holds one apk per version code, for
     * example <backup>/com.example.app/rev/12.apk.
     */
    public static final String DEFAULT_REV_FOLDER = "/rev";
    protected static final String DEFAULT_BACKUP_DIRS  = "/appmonster2/backup/";
    protected static final String DEFAULT_OS_BACKUP_DIRS  = "/appmonster2/old_style_backup/";
    /**
     * Resolved once when the class loads, from the external storage root. If the root is /sdcard,
     * this gives /sdcard/appmonster2/backup/. It is the first-run default and the fallback in
     * getBackupPath.
     */
    protected static final String DEFAULT_BACKUP_PATH = Environment.getExternalStorageDirectory().getPath() + DEFAULT_BACKUP_DIRS;
    protected static final String DEFAULT_OS_BACKUP_PATH  = Environment.getExternalStorageDirectory().getPath() + DEFAULT_OS_BACKUP_DIRS;
    /**
     * Values of DataApp.fTmpBackupState that the adapter reads. DONE shows a yellow mark, FAILED a
     * red one and EXISTS a green one, and any other value, such as an app never backed up, shows
     * blank. EXISTS is protected so that subclasses can set it.
     */
    private static final int BACKUP_STATE_DONE = 1; 
    private static final int BACKUP_STATE_FAILED = 2; 
    protected static final int BACKUP_STATE_EXISTS = 3; 
    
    /**
     * Item ids given to menu.add and matched in onOptionsItemSelected. An item's place in the menu
     * comes from the separate order argument in onCreateOptionsMenu, not from these values.
     */
    private static final int MENU_ITEM_BACKUP = 4;
    private static final int MENU_ITEM_INFO = 6; 
    private static final int MENU_ITEM_INSTALL = 5;
    private static final int MENU_ITEM_EXPORT = 9;
    private static final int MENU_ITEM_PREFS = 8;
    private static final int MENU_ITEM_HELP = 7;
    private static final int MENU_ITEM_SCAN_SD = 10;
    
    /**
     * The order of steps matters here. Default preferences are written before anything reads them,
     * the AppList listener is set before loading starts, and the adapter exists before bindUI
     * attaches it to the ListView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires window features to be requested before setContentView, and throws
        // if they come after it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.applist);
        setDefaults();
        ((TextView)findViewById(R.id.tv_bar_title)).setText(getAppNameResId());

        // AppList is a shared instance. Setting this activity as its listener routes
        // onAppGenerated, onReady and onDataChanged into this activity's handler.
        mAppList = AppList.getInstance( this );
        mAppList.setListener(this);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppMonster.this);
        // Restores the saved sort order, falling back to index 2 when none was ever stored.
        if(prefs.getBoolean("pref_save_sortorder", true)==true){
        	mAppList.setLastSortOrder(prefs.getInt("pref_sortorder", 2));
        }

        // A broadcast that arrives now is handled on the main thread only after onCreate returns,
        // by which time the adapter below has been set.
        packageReceiver = new PackageReceiver();
        packageReceiver.registerReceiver();
        fAppListAdapter = new AppListAdapter(this);

        bindUI();

        /*
         * Load apps
         */
        mAppList.clear();
        // Loading runs off the main thread so the screen stays responsive. Results come back as
        // MSG_APP_GENERATED and finally MSG_APPLIST_READY through the listener callbacks.
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				 mAppList.load();
			}
		}).start();
    }

    /**
     * Set default preferences first run flag.
     */
	private void setDefaults() {
		// Default values
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A runs value of 0 means preferences were never set up. This block writes every default
		// once and sets runs to 1, so later starts keep the user's changes.
		int runs = prefs.getInt("runs", 0);
		if(runs == 0){
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("runs", 1);
			edit.putString("pref_os_backup_path", DEFAULT_OS_BACKUP_PATH);
			edit.putBoolean("pref_os_backup", false);
			edit.putBoolean("pref_notify_app2sd", true);
			edit.putBoolean("pref_notify_backup_succes", false);
			edit.putBoolean("pref_save_sortorder", true);
			edit.putBoolean("pref_auto_backup", true);
			edit.putString("pref_backup_path", DEFAULT_BACKUP_PATH);
			// Stored as a string because the backup code parses it with Integer.valueOf, so the
			// value must stay a whole number.
			edit.putString("pref_max_versions", "5");
			edit.putInt("pref_ver_code", 222);
			edit.commit();
		}
	}
    
	@Override
	protected void onStart() {
		super.onStart();
        // Begins a statistics session that onStop closes with end.
        Statistic.getInstance().start(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppMonster.this);
        // Logs a snapshot of the current settings at every start. Booleans are sent as "true" or
        // "false", and a string preference that was never set is sent as an empty string.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pref_notify_app2sd", String.valueOf(prefs.getBoolean("pref_notify_app2sd", false)));
        params.put("pref_notify_backup_succes", String.valueOf(prefs.getBoolean("pref_notify_backup_succes", false)));
        params.put("pref_auto_backup", String.valueOf(prefs.getBoolean("pref_auto_backup", false)));
        params.put("pref_cleanup_versions", String.valueOf(prefs.getBoolean("pref_cleanup_versions", false)));
        params.put("pref_os_backup", String.valueOf(prefs.getBoolean("pref_os_backup", false)));
        params.put("pref_ask_on_uninstall", String.valueOf(prefs.getBoolean("pref_ask_on_uninstall", false)));
        params.put("pref_backup_path", prefs.getString("pref_backup_path", ""));
        params.put("pref_max_versions", prefs.getString("pref_max_versions", ""));
        params.put("pref_os_backup_path", prefs.getString("pref_os_backup_path", ""));
        Statistic.getInstance().log("settings", params);
	}

	@Override
	public void onStop() {
		super.onStop();
		Statistic.getInstance().end(this);
	}

	/**
	 * Protected so that subclasses can extend the wiring. List taps go to onItemClick, the sort
	 * icon posts MSG_SORT_APPLIST, and the search icon toggles between opening the search popup
	 * and clearing the current search.
	 */
	protected void bindUI(){
        ListView app_list_view = (ListView) findViewById(R.id.app_list_view);
        app_list_view.setAdapter(fAppListAdapter);
        app_list_view.setOnItemClickListener(this);
        
		ImageView sort = (ImageView)findViewById(R.id.iv_bar_sort);
		sort.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendMessageToHandler(MSG_SORT_APPLIST);
			}
		});
		
		final TextView title = (TextView)findViewById(R.id.tv_bar_title);
		final ImageView search = (ImageView)findViewById(R.id.iv_bar_search);
		// The tag holds the search state as a Boolean, with false meaning no search is active.
		// search() sets it to true and the clear branch below sets it back to false.
		search.setTag(false);
		
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When a search is active, a tap restores the search icon and the app title,
				// clears the filter and redraws. Otherwise it opens the popup, which reports the
				// entered text back through search() because this activity implements
				// IPopupSearcher.
				if((Boolean)search.getTag() == true){
					search.setImageResource(R.drawable.btn_search);
					title.setText(getAppNameResId());
					search.setTag(false);
					// Passing an empty string to AppList.search is how this code clears the
					// filter. After that, the adapter and the counters are refreshed to match.
					mAppList.search("");
					fAppListAdapter.notifyDataSetChanged();
					calcSpace();
				}else{
					Statistic.getInstance().log("app_menu", "search");
					UIParts.showSearchPopup(AppMonster.this, R.layout.search_popup, AppMonster.this);
				}
			}
		});
    }
	
	/**
	 * Search text value. 
	 * @param value Search string.
	 */
	@Override
	public void search(String value){
		// Called back by the search popup. It flips the icon's tag to true and shows the delete
		// icon, so the next tap on the icon takes the clearing branch in bindUI, and it puts the
		// query in the title bar.
		final TextView title = (TextView)findViewById(R.id.tv_bar_title);
		final ImageView search = (ImageView)findViewById(R.id.iv_bar_search);
		
		search.setTag(true);
		search.setImageResource(android.R.drawable.ic_delete);
		title.setText(value);
		mAppList.search(value);
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate. The wrapper swallows the exception thrown
        // when the receiver is not registered.
        packageReceiver.unregisterReceiver();
        Log.d("outoutout", "onDestroy");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Fills both storage bars with the percent used and a "total / free" text, then shows the
     * total, on-SD and App2SD app counts. For example, a block size of 4096 with 1,000,000 blocks,
     * 250,000 of them available, gives a total of 4,096,000,000 and free of 1,024,000,000, so the
     * bar reads 100 × 3,072,000,000 / 4,096,000,000 = 75.
     */
    protected void calcSpace() {
        StatFs stat;

        //------------Internal------------
        stat = new StatFs(Environment.getDataDirectory().getPath());
        // The StatFs getters return int. Storing them in long variables makes the products below
        // use long arithmetic, so sizes of several gigabytes do not overflow.
        long block = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();

        long intA = block * totalBlocks;
        long intF = block * availableBlocks;

        ((ProgressBar) findViewById(R.id.pb_1)).setProgress((int) (100 * (intA - intF) / intA));
        ((TextView) findViewById(R.id.pb_1_tv_2)).setText(
                new StringBuilder().append( FileUtils.formatSize( intA ) ).append( " / " ).append( FileUtils.formatSize( intF ) ).toString());
        //-----------External--------------
        if( !Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) &&
                !Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED_READ_ONLY ))
        {
           ((ProgressBar) findViewById(R.id.pb_2)).setProgress(0);
           ((TextView) findViewById(R.id.pb_2_tv_2)).setText("- / -");
        }
        else
        {
            // Reached only when external storage is mounted, either writable or read-only. In any
            // other state the bar is set to 0 and the text to "- / -".
            stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            block = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();
            availableBlocks = stat.getAvailableBlocks();

            long extA = block * totalBlocks;
            long extF = block * availableBlocks;

            ((ProgressBar) findViewById(R.id.pb_2)).setProgress((int) (100 * (extA - extF) / extA));
            ((TextView) findViewById(R.id.pb_2_tv_2)).setText(
                            new StringBuilder().append( FileUtils.formatSize( extA ) ).append( " / " ).append( FileUtils.formatSize( extF ) ).toString());
        }
        
        //-----------Applications----------
        int onSD = mAppList.getCountOnSD();
        // The on-SD count is shown on its own and the App2SD count is shown after it with a " / "
        // prefix.
        int app2SD = mAppList.getCountApp2SD();
        
        ((TextView) findViewById(R.id.app_count)).setText(String.valueOf(mAppList.getCount()));
        ((TextView) findViewById(R.id.app_count_onsd)).setText(String.valueOf(onSD));
        ((TextView) findViewById(R.id.app_count_2sd)).setText(" / " + String.valueOf(app2SD));
    }

    @Override
    public void onAppGenerated(DataApp app) {
        // Wraps the DataApp in msg.obj so that the list change happens on the handler's thread.
        sendMessageToHandler(MSG_APP_GENERATED, app);
    }

    @Override
    public void onReady() {
        // Signals that loading is complete, which triggers storeLoad in the handler.
        sendMessageToHandler(MSG_APPLIST_READY);
    }

    @Override
    public void onDataChanged() {
    	sendMessageToHandler(MSG_APPLIST_CHANGED);
    }

    /**
     * Show dialog to uninstall application.
     * @param packageName package to uninstall.
     */
    private void startUninstallActivity( String packageName )
    {
        // The result returns under RQ_APP_REMOVED, and onActivityResult only recalculates space.
        // The actual list removal comes from the package-removed broadcast.
        Intent intent = new Intent( Intent.ACTION_DELETE, Uri.parse( packageName ) );
        // Targets the system package installer's uninstaller screen directly. If that component
        // cannot be started, the exception is caught below and an alert is shown instead.
        ComponentName c = new ComponentName( "com.android.packageinstaller",
                "com.android.packageinstaller.UninstallerActivity" );
        intent.setComponent( c );
        try {
            startActivityForResult( intent, RQ_APP_REMOVED );
        } catch (ActivityNotFoundException | SecurityException e) {
            // Also called from a worker thread, so the alert is shown on the main thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    UIUtils.showOkAlert(AppMonster.this, android.R.drawable.ic_dialog_alert, R.string.error, R.string.no_app_to_open);
                }
            });
        }
    }
    /**
     * Show app context dialog.
     */
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int pos, long id )
    {
        // pos indexes AppList in the same way getView does, so a tap always maps to the row shown
        // under the current sort and search.
        final DataApp app = mAppList.get( pos );
        if( app != null )
        {
            int dialogItems = R.array.app_context_dialog_items;
            // Apps without a launchable class get an item array with no launch entry. The handler
            // below adds one to `which`, so case numbers mean the same action in both arrays. For
            // example, the first item of the short list becomes 1, which is uninstall.
            if(app.fClassName == null)
                dialogItems = R.array.nostart_app_context_dialog_items;

            new AlertDialog.Builder( this ).
                setTitle( app.fLabel )
                .setNegativeButton( R.string.context_menu_cancel
                ,   new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Result discarded
                        }
                    })
                .setItems( dialogItems, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int which )
                        {
                            // No launch item when the app has no launchable class
                            if(app.fClassName == null)
                                which+=1;
                            switch( which )
                            {
                                case 0: // ACTION_MAIN
                                	Statistic.getInstance().log("app_context", "launch");
                                    // Launching is skipped when the selected app is this app
                                    // itself.
                                    if( !getApplicationContext().getPackageName().equals( app.fPackageName ))
                                    {
                                        Intent intent_launch = new Intent( Intent.ACTION_MAIN );
                                        ComponentName comp_launch = new ComponentName( app.fPackageName, app.fClassName );
                                        intent_launch.setComponent( comp_launch );
                                        // NEW_TASK opens the other app in its own task instead of
                                        // stacking it on this one.
                                        intent_launch.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                        startActivity( intent_launch );
                                    }
                                    break;
                                case 1: // ACTION_DELETE
                                	Statistic.getInstance().log("app_context", "uninstall");
                                	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppMonster.this);
                                	// With ask-on-uninstall on, the user chooses between deleting
                                	// the app's whole backup folder as well, and just
                                	// uninstalling. With it off, the app is uninstalled and its
                                	// backups stay.
                                	if(prefs.getBoolean("pref_ask_on_uninstall", false) == true){
                                		new AlertDialog.Builder(AppMonster.this)
                                    	.setTitle(app.fLabel)
                                    	.setIcon(android.R.drawable.ic_dialog_alert)
                                    	.setMessage(R.string.q_remove_archive_also)
                                    	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Deleting a backup tree can take a while, so it
                                                // runs on a worker thread, and the uninstaller
                                                // starts from that worker only after the delete
                                                // finishes.
                                                new Thread(new Runnable() {
													
													@Override
													public void run() {
                                                    	// Delete all archive folder
                                                        FileUtils.deleteDir(AppMonster.getBackupPath(AppMonster.this) + "/" + app.fPackageName);
                                                        startUninstallActivity( app.fPackageName );						
													}
												}).start();
                                            }
                                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Just remove it
                                            	startUninstallActivity( app.fPackageName );	
                                            }
                                        }).show();
                                	}else{
                                        startUninstallActivity( app.fPackageName );	
                                	}
                                    break;
                                case 2: // ACTION_BACKUP
                                	Statistic.getInstance().log("app_context", "backup");
                                	// A backup needs storage mounted writable. The read-only state
                                	// falls through to the error alert.
                                	if(Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ))
    	                                backupSingleApp(app);
                                	else
                                    	showOkAlert(android.R.drawable.ic_dialog_alert, R.string.error, R.string.sd_not_accessible);
                                    break;
                                case 3: {// ACTION_MARKET
                                	Statistic.getInstance().log("app_context", "market");
                                    // Opens the app's store page through whatever app handles the
                                    // URI from getMarketURIString, and shows an alert when nothing
                                    // can handle it.
                                    Intent intent_market = new Intent( Intent.ACTION_VIEW, Uri.parse( app.getMarketURIString() ) );
                                    try {
                                        startActivity( intent_market );
                                    } catch (ActivityNotFoundException e) {
                                        UIUtils.showOkAlert(AppMonster.this, android.R.drawable.ic_dialog_alert, R.string.error, R.string.no_app_to_open);
                                    }
                                    break;
                                }
                                case 4: // ACTION_APP2SD
                                	Statistic.getInstance().log("app_context", "app2sd");
                                	
                                    // Opens the system details screen for the app. The RQ_APP_2SD
                                    // result triggers an App2SD refresh in onActivityResult, since
                                    // the user may have moved the app there.
                                    startActivityForResult( app.getDetailsIntent(), RQ_APP_2SD);
                                    break;
                                case 5: // ACTION_SEND
                                    Statistic.getInstance().log("app_context", "share");
                                    sendSingleAppInfo(app);
                                    break;
                                case 6: // ACTION_VIEW_VER
                                	Statistic.getInstance().log("app_context", "view_backup_versions");
                                    // The versions screen opens only if backups exist. Its extras
                                    // are keyed by this app's own package name plus a suffix, for
                                    // example <pkg>.PATH set to <backup path>/<target package>.
                                    if(app.hasBackups(AppMonster.this)){
	                                    Intent intent_task = new Intent();
	                                    intent_task.setClass(AppMonster.this, SingleArchiveView.class);
	                                    intent_task.putExtra(AppMonster.this.getPackageName() + ".PATH", getBackupPath(AppMonster.this) + "/" + app.fPackageName);
	                                    intent_task.putExtra(AppMonster.this.getPackageName() + ".LABEL", app.fLabel);
	                                    intent_task.putExtra(AppMonster.this.getPackageName() + ".PACKAGE_NAME", app.fPackageName);
	                                    startActivity(intent_task);
                                    }else{
                                    	UIUtils.showOkAlert(AppMonster.this, android.R.drawable.ic_dialog_alert, R.string.error, R.string.dialog_app_has_no_backups);
                                    }
                                    break;
                            }
                        }
                    })
                .show();
        }
    }

	/**
	 * Backs up one app into <backup path>/<package>. The apk goes to rev/<versionCode>.apk, and
	 * icon.png and app.json sit in the package folder. Directory setup and preference reads run on
	 * the calling thread, and the file writes run on a worker thread that reports back through
	 * runOnUiThread.
	 */
	private void backupSingleApp(final DataApp app) {
		final String appDirPath = getBackupPath(this) + "/" + app.fPackageName;
		final String appRevPath = appDirPath + DEFAULT_REV_FOLDER ;
		
		final File appFile = new File(appRevPath + "/"  + app.fVersionCode + ".apk");
		final File backupDir = new File(appRevPath);
		// mkdirs returns false when the folder already exists, so exists() covers that case. If
		// neither is true, the method ends without any message.
		if(backupDir.mkdirs() || backupDir.exists()){
			
			try {
				// An empty .nomedia file at the backup root keeps media scanners from indexing the
				// saved icons. createNewFile simply returns false when the file is already there.
				File nomedia = new File(getBackupPath(this) + "/" + ".nomedia");
				nomedia.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			File appFileR = new File(appRevPath + "/"  + app.fVersionCode + ".r.apk");
			// A plain or .r.apk copy of this version marks the row EXISTS and shows a toast. The
			// check does not stop the backup below, so the worker's final DONE or FAILED state
			// replaces EXISTS when it finishes.
			if(appFile.exists() || appFileR.exists()){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						app.fTmpBackupState = BACKUP_STATE_EXISTS;
						fAppListAdapter.notifyDataSetChanged();
						Toast.makeText(AppMonster.this, app.fLabel + " " +  getResources().getString(R.string.save_file_already), Toast.LENGTH_LONG).show();
					}
				});
		    }
		    
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    final boolean cleanUp = prefs.getBoolean("pref_cleanup_versions", false);
		    // Preferences are read here and captured as finals for the worker. pref_max_versions
		    // must parse as a whole number.
		    final int maxVer = Integer.valueOf(prefs.getString("pref_max_versions", "0"));
		    final boolean osBackup = prefs.getBoolean("pref_os_backup", false);
		    
		    new Thread(new Runnable() {
				@Override
				public void run() {
					
					// Old-style backups go into one flat folder, with each apk named by
					// createFileName. A name already present is not copied again, apps flagged
					// fProtected are skipped, and this copy does not count toward success.
					if (osBackup && !app.fProtected) {
						new File(getOSBackupPath(AppMonster.this)).mkdirs();
						
						String fn = AppMonster.createFileName(app);
						File fileToSave = new File(getOSBackupPath(AppMonster.this) + "/" + fn + ".apk");
						if (FileUtils.isFilenameExists(fileToSave) == false ) {
							FileUtils.copyFile(new File(app.fFilePath), fileToSave);
						}
					}
					
					// success counts three steps: the icon written, the apk saved (or the app
					// being protected), and app.json written. Only 3 marks the app DONE. For
					// example, an icon and a json written but a failed backupApp gives 2, so the
					// app is marked FAILED.
					int success = 0;
					
					File iconFile = new File(appDirPath + "/icon.png");
					// fIcon must be a BitmapDrawable. Any other drawable throws
					// ClassCastException: the icon is not written and the backup fails.
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(iconFile);
						((BitmapDrawable) app.fIcon).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
						try {
							out.flush();
							out.close();
							success++;
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (ClassCastException e) {
						e.printStackTrace();
						try {
							out.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
					
					// Protected apps get no apk copy, and that step counts as done, so the icon
					// and app.json alone decide their result.
					if (app.fProtected) {
						success++;
					}else{
						if(FileUtils.backupApp(app, appFile, cleanUp, maxVer))
							success++;
					}

					StringBuilder body =  new StringBuilder();
					JSONObject appObj = new JSONObject();
					try {
						appObj.put(PARAM_APP_LABEL, app.fLabel);
						appObj.put(PARAM_URL, app.getMarketURIString());
						// The date is milliseconds since the epoch. The PARAM_ keys are shared
						// with doBackupAll, which writes the same four fields.
						appObj.put(PARAM_DATE, System.currentTimeMillis());
						appObj.put(PARAM_ONLY_MARKET, app.fProtected);
						Writer jsonWriter = null;
						try{
							body.setLength(0);
							body.append(appDirPath);
							body.append("/app.json");
							jsonWriter = new OutputStreamWriter(new FileOutputStream(body.toString()));
							
							// toString(1) writes the JSON indented by one space per level. The
							// write counts toward success only if it does not throw.
							jsonWriter.write(appObj.toString(1));
							success++;
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if(jsonWriter != null){
								try {
									jsonWriter.flush();
									jsonWriter.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							jsonWriter = null;
							appObj = null;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					// fTmpBackupState is read by the adapter and toasts need a thread with a
					// looper, so both outcomes are applied on the main thread through
					// runOnUiThread.
					if(success!=3){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								app.fTmpBackupState = BACKUP_STATE_FAILED;
								fAppListAdapter.notifyDataSetChanged();
								Toast.makeText(AppMonster.this, app.fLabel + " " + getResources().getString(R.string.save_file_failed), Toast.LENGTH_LONG).show();
							}
						});
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								app.fTmpBackupState = BACKUP_STATE_DONE;
								fAppListAdapter.notifyDataSetChanged();
								Toast.makeText(AppMonster.this, app.fLabel + " " + getResources().getString(R.string.save_file_success), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}).start();
		}
	}

    /**
     * Adds the menu items with order values 1, 2, 3, 4, 6 and 7, which set their position in the
     * menu whatever their ids are.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        super.onCreateOptionsMenu( menu );

		menu.add(0, MENU_ITEM_BACKUP, 1, getResources().getText(R.string.menu_backup_all)).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_save)); //save
		menu.add(0, MENU_ITEM_INSTALL, 2, getResources().getText(R.string.menu_archive)).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_agenda)); //view
		menu.add(0, MENU_ITEM_SCAN_SD, 3, getResources().getText(R.string.menu_scansd)).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_search));
        menu.add(0, MENU_ITEM_EXPORT, 4, getResources().getText(R.string.menu_export)).setIcon( getResources().getDrawable( android.R.drawable.ic_menu_share ) );
		menu.add(0, MENU_ITEM_PREFS, 6, getResources().getText(R.string.menu_prefs)).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_preferences)); //prefs
		menu.add(0, MENU_ITEM_INFO, 7, getResources().getText(R.string.menu_info)).setIcon(getResources().getDrawable(android.R.drawable.ic_menu_info_details)); // info

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Refreshes the subclass's stored-list state every time the menu is about to show, before
    	// the items are enabled.
    	storeLoad();
        // Backing up needs writable storage, while viewing the backup list and scanning the SD
        // card also work on read-only storage.
        menu.findItem( MENU_ITEM_BACKUP ).setEnabled( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) );
        menu.findItem( MENU_ITEM_INSTALL ).setEnabled( 
                Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) || 
                Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED_READ_ONLY ));
        menu.findItem( MENU_ITEM_SCAN_SD ).setEnabled(
                Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ||
                Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED_READ_ONLY ));
        return true;
    }

    /**
     * Open menu item.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch( item.getItemId() )
        {
        case MENU_ITEM_INFO:
        	Statistic.getInstance().log("app_menu", "about");
        	showAboutDialog();
        	break;
        case MENU_ITEM_PREFS:
        	Statistic.getInstance().log("app_menu", "settings");
            showPreferences();
            break;
        case MENU_ITEM_INSTALL: {
            Statistic.getInstance().log("app_menu", "view_backups");
        	startBackupList();
			break;
		}
        case MENU_ITEM_BACKUP:
            Statistic.getInstance().log("app_menu", "backup_all");
            if(Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ))
                doBackupAll();
            else
            	showOkAlert(android.R.drawable.ic_dialog_alert, R.string.error, R.string.sd_not_accessible);
            break;
        case MENU_ITEM_HELP:

            break;
        case MENU_ITEM_EXPORT:
            Statistic.getInstance().log("app_menu", "share_all");
        	sendAppList();
        	break;
        case MENU_ITEM_SCAN_SD: {
        	Statistic.getInstance().log("app_menu", "scan_sd");
			// Opens the SD scanner screen. It is enabled only while storage is mounted, as set in
			// onPrepareOptionsMenu.
			startActivity(new Intent().setClass(AppMonster.this, SDScanner.class));
		    break;
        }
        }
        return false;
    }

    /**
     * showDialog builds a managed dialog once per id and reuses it afterwards, so this code runs
     * only the first time. It cannot be cancelled with back, which leaves MSG_BACKUP_DONE or the
     * folder failure branch as the only paths that close it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch(id) {
        case PROGRESS_DIALOG:
            progressBackupDialog = new ProgressDialog(AppMonster.this);
            progressBackupDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressBackupDialog.setMessage(getResources().getText(R.string.backup_process));
            progressBackupDialog.setCancelable(false);
            progressBackupDialog.setMax(mAppList.getCount());
            dialog = progressBackupDialog;
            
            break;
        default:
            dialog = null;
        }
        return dialog;
}

    /**
     * Start backup all applications.
     */
    private void doBackupAll() {

        // The progress dialog is shown before the folder check, and its max is the app count of
        // this run.
        showDialog(PROGRESS_DIALOG);
        // On the first call, showDialog runs onCreateDialog synchronously, so the field is set by
        // this point. On later runs the dialog is reused, so the maximum is set again here in case
        // the list size changed.
        progressBackupDialog.setMax(mAppList.getCount());

        final String backup_folder_path = getBackupPath(this);
        File backup_folder = new File(backup_folder_path);
        // The backup root must exist or be creatable. Otherwise the else branch closes the dialog
        // and reports the SD card as not accessible.
        if(backup_folder.mkdirs() || backup_folder.exists()){
        	try {
				File nomedia = new File(getBackupPath(this) + "/" + ".nomedia");
				nomedia.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
        	
            // Refreshes the subclass's stored-list state before the run starts.
            storeLoad();
            
            /*
             * Create os backup dir
             */
            new File(getOSBackupPath(this)).mkdirs();
            
    		// Preferences and the old-style path are captured as finals so that the worker never
    		// touches preferences.
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	    final boolean cleanUp = prefs.getBoolean("pref_cleanup_versions", false);
    	    final int maxVer = Integer.valueOf(prefs.getString("pref_max_versions", "0"));
    	    final boolean osBackup = prefs.getBoolean("pref_os_backup", false);
            final String osPath = AppMonster.getOSBackupPath(this);
            // The worker reads this copy, since the list can change on the main thread meanwhile.
            final List<DataApp> apps = new ArrayList<DataApp>(mAppList.getList());
            
            // Processes each app in the copied list in order. For each one it may make an
            // old-style copy, then checks the apk, the icon and app.json, sets the app's backup
            // state, and posts progress. After the loop it posts MSG_BACKUP_DONE with the number
            // of apps fully saved.
            Thread backupThread = new Thread( new Runnable() {
                @Override
                public void run() {
                    int s = apps.size();

                    // success is reset for each app, while savedCount accumulates only the apps
                    // that reached all three steps.
                    int success, savedCount = 0;
                    // One builder is reused for every path, and setLength(0) clears it before each
                    // new path is built.
                    final StringBuilder body = new StringBuilder();
                    for(int i=0; i<s; i++){
                        final DataApp app = apps.get(i);
                        
                        if (osBackup && !app.fProtected) {
                        	
                        	String fn = AppMonster.createFileName(app);
    						File fileToSave = new File(osPath + "/" + fn + ".apk");
    						if (FileUtils.isFilenameExists(fileToSave) == false ) {
    	                    	File tmpApk = new File(app.fFilePath);
    	                    	FileUtils.copyFile(tmpApk, fileToSave);
    						}
                    	}
                        
                        success = 0;
                        if(!app.fProtected){ 
	                        // Builds <backup>/<package>/rev/<versionCode>.apk, then the .r.apk
	                        // form of the same name. Either file already existing counts as saved.
	                        body.setLength(0);
	                        body.append(backup_folder_path);
	                        body.append("/");
	                        body.append(app.fPackageName);
	                        body.append(DEFAULT_REV_FOLDER);
	                        body.append("/");
	                        body.append(app.fVersionCode);
	                        body.append(".apk");
	                        final File appFile = new File(body.toString());
	                        
	                        body.setLength(0);
	                        body.append(backup_folder_path);
	                        body.append("/");
	                        body.append(app.fPackageName);
	                        body.append(DEFAULT_REV_FOLDER);
	                        body.append("/");
	                        body.append(app.fVersionCode);
	                        body.append(".r.apk");
	                        final File appFileR = new File(body.toString());
	                        
	                        // A version that is already saved counts as success without being
	                        // copied again, so repeated runs only store new versions.
	                        if(appFile.exists() || appFileR.exists()){ // Is this file already backuped
	            				success++;
	            			}else{
	            				final File backupDir = new File(appFile.getParentFile().getAbsolutePath());
			        			// The first exists() skips mkdirs for a folder that is already
			        			// there. mkdirs can return false if the folder appeared in the
			        			// meantime, so exists() is checked again.
			        			if(backupDir.exists() || backupDir.mkdirs() || backupDir.exists()){ // Does target directory exist now?
	            				
			        				if(FileUtils.backupApp(app, appFile, cleanUp, maxVer))
				    					success++;
	            					
	            			   }else{	            				 
		            				 // If the folder cannot be created, the app is marked FAILED
		            				 // and its icon and json steps are skipped.
		            				 app.fTmpBackupState = BACKUP_STATE_FAILED;
		            				 continue;
	            			   }
	            			}
                        }else{
                        	success++;
                        }
                        	
                		body.setLength(0);
                		body.append(backup_folder_path);
                		body.append("/");
                		body.append(app.fPackageName);
                		body.append("/");
                		body.append("icon.png");
                        final File iconFile = new File(body.toString());
                        
    			        // An icon that is already present counts as success. Otherwise it is
    			        // written as a PNG, and any exception, including a drawable that is not a
    			        // BitmapDrawable, leaves the step uncounted.
    			        if(iconFile.exists() || iconFile.getParentFile().mkdirs() || iconFile.getParentFile().exists()){
        					if(!iconFile.exists()){
								FileOutputStream out = null;
								try {
									out = new FileOutputStream(iconFile);
									((BitmapDrawable)app.fIcon).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
									out.flush();
									out.close();
									
									success++;
								} catch (Exception e) {
									e.printStackTrace();
									try {
										if (out != null)
											out.close();
									} catch (IOException e2) {
										e2.printStackTrace();
									}
								}
        					}else{
								success++;
        					}
    			        }else{
	            				 app.fTmpBackupState = BACKUP_STATE_FAILED;
	            				 continue;
    			        }
                		
                		/*
                		 * Create app.json
                		 */
                        body.setLength(0);
                		body.append(backup_folder_path);
                		body.append("/");
                		body.append(app.fPackageName);
                		body.append("/app.json");
                        
    			        final File jsonFile = new File(body.toString());
                        
    			        // app.json is written only if it is missing, and an existing one counts as
    			        // success, so the date in the file reflects the first backup of the
    			        // package.
    			        if(!jsonFile.exists()){
	                		JSONObject appObj = new JSONObject();
	    					try {
	    						appObj.put(PARAM_APP_LABEL, app.fLabel);
	    						appObj.put(PARAM_URL, app.getMarketURIString());
	    						appObj.put(PARAM_DATE, System.currentTimeMillis());
	    						appObj.put(PARAM_ONLY_MARKET, app.fProtected);
	    						Writer jsonWriter = null;
	    						try{
	    							jsonWriter = new OutputStreamWriter(new FileOutputStream(body.toString()));
	    							
	    							jsonWriter.write(appObj.toString(1));
	    							success++;
	    						} catch (Exception e) {
	    							e.printStackTrace();
	    						} finally {
	    							if(jsonWriter != null){
	    								try {
	    									jsonWriter.flush();
	    									jsonWriter.close();
	    								} catch (IOException e) {
	    									e.printStackTrace();
	    								}
	    							}
	    							jsonWriter = null;
	    							appObj = null;
	    						}
	    					} catch (JSONException e1) {
	    						e1.printStackTrace();
	    					}
    			        }else{
    			        	success++;
    			        }
            				
                        // The state is set here on the worker thread, directly on the shared
                        // DataApp. It becomes visible when MSG_BACKUP_DONE triggers
                        // notifyDataSetChanged.
                        if(success==3){ 
                            app.fTmpBackupState = BACKUP_STATE_DONE;
                            savedCount++;
                        }else
                            app.fTmpBackupState = BACKUP_STATE_FAILED;

                        // arg1 counts from 1. With 40 apps, the third app posts 3, and the last
                        // posts 40, which equals the maximum set in doBackupAll.
                        sendMessageToHandler(MSG_BACKUP_PROGRESS, i+1);
                    }
                    sendMessageToHandler(MSG_BACKUP_DONE, savedCount);
                }
            });
            backupThread.start();
        }else{
        		// If the backup root cannot be created, the progress dialog shown at the start is
        		// closed and an error alert is shown.
        		progressBackupDialog.dismiss();
        		showOkAlert(android.R.drawable.ic_dialog_alert, R.string.error, R.string.sd_not_accessible);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Runs after every returning activity, whether uninstall or details, since either can
		// change storage use.
		calcSpace();
    	
        if(requestCode == RQ_APP_2SD){
            new Thread (new Runnable() {
				@Override
				public void run() {
                    // Moving apps to external storage exists only from Froyo on. The refresh runs
                    // off the main thread, so any list update has to arrive through the listener
                    // callbacks.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
                    	mAppList.refreshApp2SD();
                    }
				}
			}).start();
        }
    }

    /**
     * Show dialog with only button for result.
     * @param icon resource id of an icon
     * @param title title of dialog
     * @param message message of dialog
     */
    private void showOkAlert(int icon, final int title, final int message) {
        // A single confirm button with an empty listener. Tapping it just closes the dialog.
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setIcon(icon)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .show();
    }
    
    /**
     * Show about dialog.
     */
	private void showAboutDialog() {
		// Uses the subclass's name and icon resources, so each variant shows its own branding in
		// the about box.
		new AboutDialog(this)
        .setAppName(getAppNameResId())
        .setAppIcon(getAppIconResId())
        .setAppVersion(R.string.version_name)
        .setAppText(R.string.copyright_row1)
        .setAppLink(R.string.homepage_link)
        .hideButton().show();
	}
	
	/**
	 * Export info about application as text.
	 * @param app app for export 
	 */
    public void sendSingleAppInfo(DataApp app) {

		// The capacity is only an initial size, and StringBuilder grows as text is appended. The
		// text gives the label, the version with its size, and the app's store page.
		StringBuilder body =  new StringBuilder(mAppList.getCount()*3);
		body.append(app.fLabel);
		body.append("\n");
		body.append("Version: ");
		body.append(app.fVersionName);
		body.append(" (");
		body.append(app.fSizeText);
		body.append(")\n");
		body.append("http://play.google.com/store/apps/details?id=");
		body.append(app.fPackageName);
		body.append("\n\n");
		
		body.append("\n-------------------\n");
		body.append("Powered by AppMonster http://app-share.example");
		
		// Shares plain text through a chooser, so the user picks the target app, and the subject
		// is the app label.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, app.fLabel);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.applist_export_chooser)));
	}
	
	public void sendAppList() {
		
		StringBuilder body =  new StringBuilder(mAppList.getCount()*3);
		// Saves the current order, sorts by index 0 for the export, and restores the order
		// afterwards, so the on-screen list ends up as it was.
		int so = mAppList.getSortOrder();
		mAppList.sort(0);
		for (DataApp app : mAppList.getList()){
			body.append(app.fLabel);
			body.append("\n");
			body.append("Version: ");
			body.append(app.fVersionName);
			body.append(" (");
			body.append(app.fSizeText);
			body.append(")\n");
			body.append("http://play.google.com/store/apps/details?id=");
			body.append(app.fPackageName);
			body.append("\n\n");
		}
		mAppList.sort(so);
		body.append("\n-------------------\n");
		body.append("Powered by AppMonster http://app-share.example");
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		
		// The subject ends with the app count, for example " (42)" for 42 apps.
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getText(R.string.applist_export_subj) + " (" + mAppList.getCount() + ")");
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.applist_export_chooser)));
	}
	/**
	 * Not implemented yet. 
	 */
    public void exportAppList() {
		Writer jsonWriter = null;
		try{
			jsonWriter = new OutputStreamWriter(new FileOutputStream("PATH"));
			
			jsonWriter.write("EXPORT");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(jsonWriter != null){
				try {
					jsonWriter.flush();
					jsonWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			jsonWriter = null;
		}
	}
	/**
	 * Send message to main handler.
	 * @param msgId message ID
	 * @param data bundle of data
	 */
    private void sendMessageToHandler( int msgId, Bundle data )
    {
        // obtainMessage takes a message from the shared pool. The bundle carries ATTR_PKG_NAME for
        // the install and remove cases.
        Message msg = handler.obtainMessage( msgId );
        msg.setData( data );
        handler.sendMessage( msg );
    }
    /**
     * Send message that contains no data.
     * @param msgId message ID
     */
    private void sendMessageToHandler( int msgId )
    {
        // Used for messages that need no data. The handler sees an empty bundle and a null package
        // name.
        handler.sendEmptyMessage(msgId);
    }
    
    /**
     * Send message to handler with data package.
     * @param msgId message ID
     * @param arg1 data of int
     */
    private void sendMessageToHandler( int msgId, int arg1 )
    {
        // Carries a number in arg1 without creating a bundle. Java chooses this overload for int
        // arguments, such as progress counts, rather than the Object one.
        Message msg = handler.obtainMessage( msgId );
        msg.arg1 = arg1;
        handler.sendMessage( msg );
    }
    
    /**
     * Send message to handler with data package.
     * @param msgId message ID
     * @param obj data of Object
     */
    private void sendMessageToHandler( int msgId, Object obj )
    {
        // Carries an object such as a DataApp in msg.obj, which handleMessage casts back for
        // MSG_APP_GENERATED.
        Message msg = handler.obtainMessage( msgId );
        msg.obj = obj;
        handler.sendMessage( msg );
    }
    
    /**
     * Application list adapter.
     *
     */
    class AppListAdapter extends BaseAdapter {

        /**
         * Created from the context given to the adapter and used for every row that has no
         * recycled view.
         */
        private LayoutInflater mInflater;

        public AppListAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Recycles rows. A new row looks up its views once and stores them in a ViewHolderApp tag,
         * while a recycled row reuses that holder. Every field is set on every call, so a recycled
         * row never keeps the previous app's values.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolderApp holder;
    	    if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.list_item_app, parent, false);
    			
				holder = new ViewHolderApp();
				holder.icon = ((ImageView) convertView.findViewById(R.id.app_icon));
				holder.name = ((TextView) convertView.findViewById(R.id.app_name));
				holder.version = ((TextView) convertView.findViewById(R.id.app_version));
				holder.admob = ((TextView) convertView.findViewById(R.id.app_admob));
				holder.isprotected  = ((TextView) convertView.findViewById(R.id.app_isprotected));
				holder.isprotected_real  = ((TextView) convertView.findViewById(R.id.app_isprotected_real));
				holder.date = (TextView) convertView.findViewById(R.id.app_date);
				holder.app2sd = (TextView) convertView.findViewById(R.id.app_2sd);
				holder.size = (TextView) convertView.findViewById(R.id.app_size);
	            convertView.setTag(holder);
    	    }else{
    	    	holder = (ViewHolderApp) convertView.getTag(); 
    	    }

            final DataApp app = mAppList.get(position);

            holder.icon.setImageDrawable(app.fIcon);
            holder.name.setText(app.fLabel);
            holder.version.setText(app.fVersionName);
            holder.size.setText(app.fSizeText);

            // The flag shows a fixed label. The blank branch is needed so a recycled row loses the
            // previous app's label.
            if(app.fAdMob)
            	holder.admob.setText( "AdMob" );
            else
            	holder.admob.setText( " " );

            // Maps the backup state to a mark and a color. The default case clears the mark for
            // apps with no backup state.
            switch(app.fTmpBackupState){
            case BACKUP_STATE_DONE:
                holder.isprotected.setText(R.string.backup_mark_true);
                holder.isprotected.setTextColor(Color.YELLOW);
                break;
            case BACKUP_STATE_FAILED:
                holder.isprotected.setText(R.string.backup_mark_false);
                holder.isprotected.setTextColor(Color.RED);
                break;
            case BACKUP_STATE_EXISTS:
                holder.isprotected.setText(R.string.backup_mark_exists);
                holder.isprotected.setTextColor(Color.GREEN);
                break;
            default:
                holder.isprotected.setText(" ");
                holder.isprotected.setTextColor(Color.YELLOW);
                break;
            }

            // Protected apps get a red marker, and other apps get a blank one so that recycled
            // rows are reset.
            if (app.fProtected) {
                holder.isprotected_real.setText(R.string.protected_app);
                holder.isprotected_real.setTextColor(Color.RED);
            } else {
                holder.isprotected_real.setText(" ");
                holder.isprotected_real.setTextColor(Color.YELLOW);
            }
            
            // fApp2SD value 2 shows "SD", value 3 shows "App2SD", and any other value shows blank.
            switch (app.fApp2SD) {
            case 2:
            	holder.app2sd.setText("SD");
            	break;
            case 3:
            	holder.app2sd.setText("App2SD");
            	break;
            default:
            	holder.app2sd.setText(" ");
            	break;
            }
            
            holder.date.setText(app.fLastModDateStr);
            
            return convertView;
        }

        @Override
        public int getCount() {
            // Delegates to AppList, so after a notify the adapter always shows the list's current,
            // possibly filtered, size.
            return mAppList.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAppList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position itself, so an id follows the row slot, not the app, across
            // sorts and searches.
            return position;
        }
    }
    
    /**
     * Builds the old-style apk name from the label and the version, then passes it through
     * makeSafeFilename. A label "My App" with version name "1.2.3-beta-build7" (17 characters) is
     * cut to "1.2.3-beta", giving "My App 1.2.3-beta". A null version name falls back to the
     * version code, for example "My App 12".
     */
    public static String createFileName(DataApp app) {
		String versionname = app.fVersionName;
		if (versionname != null ) {
			if(versionname.length() > 10)
				versionname = versionname.substring(0,10);
		}else{
			versionname = String.valueOf(app.fVersionCode);
		}
    	return FileUtils.makeSafeFilename(app.fLabel.toString() + " " + versionname);
	}
    
    /**
     * Get path for application backup.
     * @return Path value.
     */
    public static String getBackupPath(Context context) {
    	// Static, so any class with a Context can find the backup root. It uses the saved path, or
    	// DEFAULT_BACKUP_PATH if none was ever stored.
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getString("pref_backup_path", DEFAULT_BACKUP_PATH);
    }
    
    /**
     * Get path for old style application backup.
     * @return Path value.
     */
    public static String getOSBackupPath(Context context) {
    	// Same lookup for the old-style copy folder, falling back to DEFAULT_OS_BACKUP_PATH.
    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	return prefs.getString("pref_os_backup_path", DEFAULT_OS_BACKUP_PATH);
    }
    
    /**
     * Application name.
     * @return String id of app name in resources.
     */
    abstract protected int getAppNameResId();
    /**
     * Application icon.
     * @return Resource ID of application icon.
     */
    abstract protected int getAppIconResId();
    /**
     * Prepare data to load.
     */
    abstract public void prepareLoad();
    /**
     * Restore existing application list.
     */
    abstract public boolean storeLoad();
    /**
     * Start UI for backup application list.
     */
    abstract protected void startBackupList();
    /**
     * UI for preferences.
     */
    abstract protected void showPreferences();
}
