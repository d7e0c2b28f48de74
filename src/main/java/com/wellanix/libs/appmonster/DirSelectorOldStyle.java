/*
 * Lets the user browse the device's directories and save one as the backup path in the default
 * shared preferences. onCreate opens the saved path under cPREF_KEY, or the external storage root
 * if none is stored, and wires the list and buttons. Every navigation goes through load, which
 * refills the shared mDirs list that DirListAdapter reads, so each load is followed by
 * notifyDataSetChanged. The search button runs DirFinderTask off the UI thread and loads whatever
 * directory it finds.
 */
package com.wellanix.libs.appmonster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.wellanix.lib.gf.UIUtils;
import com.wellanix.libs.appmonster.utils.DirFinder;
import com.wellanix.libs.appmonster.utils.Statistic;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DirSelectorOldStyle extends Activity implements AdapterView.OnItemClickListener {
	
	/**
	 * Kept so that anonymous listener classes can reach the activity as a Context, since this
	 * inside them refers to the listener.
	 */
	private Context me = this;
	/**
	 * Child directories of mCurrentDir, sorted by name; read by the adapter and by onItemClick by
	 * position.
	 */
	private List<File> mDirs;
	/**
	 * Canonical form of mCurrentDir, shown in the title and stored in preferences on confirmation.
	 */
	private String mCurrentDirPath;
	private File mCurrentDir;
	private DirListAdapter fDirListAdapter;
	
	private static final String cPREF_KEY = "pref_os_backup_path";
	
	private ProgressDialog mProgressDialog;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dir_selector);
        
        mDirs = new ArrayList<File>();
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(me); 
        // The stored path is used as given; load handles a path that cannot be listed by leaving
        // the previous entries in place.
        load(new File(sharedPref.getString(cPREF_KEY, Environment.getExternalStorageDirectory().getAbsolutePath())));
        
        fDirListAdapter = new DirListAdapter(this);
        ListView dirlist_view = (ListView)findViewById(R.id.dir_list_view);
        dirlist_view.setAdapter(fDirListAdapter);
        
        dirlist_view.setOnItemClickListener(this);
        
        Button button_back = (Button)findViewById(R.id.button_back);
        button_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// At the filesystem root getParentFile returns null, so the button does nothing
				// there.
				if (mCurrentDir.getParentFile() != null) {
					load(mCurrentDir.getParentFile());
					fDirListAdapter.notifyDataSetChanged();
				}
			}
		});
        
        Button button_ok = (Button)findViewById(R.id.button_set);
        button_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 // Asks for confirmation before saving; only the positive button writes the
				 // preference, and the negative one just closes the dialog.
				 String message = getResources().getString(R.string.dir_select_message) + mCurrentDirPath;
				 new AlertDialog.Builder(me)
				 .setTitle(R.string.dir_select_title)
				 .setIcon(android.R.drawable.ic_dialog_alert)
				 .setMessage(message)
				 .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(me); 
						SharedPreferences.Editor edit = sharedPref.edit();
						edit.putString(cPREF_KEY, mCurrentDirPath);
						// commit writes synchronously, so the new path is stored before finish
						// closes the activity.
						edit.commit();
						finish();
					}
				 })
				 .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
					}
				 }).show();
				
			}
		});
        
        Button button_cancel = (Button)findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        Button button_search = (Button)findViewById(R.id.button_search);
        button_search.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		new DirFinderTask().execute();
        	}
        });
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		// Paired with the end call in onStop so statistics cover only the time the activity is
		// visible.
		Statistic.getInstance().start(this);
	}
    
    @Override
	public void onStop() {
		super.onStop();
		Statistic.getInstance().end(this);
	}  
    
    /**
     * Makes aDir current, refreshes mDirs with its visible subdirectories and updates the title;
     * callers must notify the adapter afterwards.
     */
    private void load (File aDir) {
    	mCurrentDir = aDir;
    	try {
			// If canonicalization fails, mCurrentDirPath keeps its previous value.
			mCurrentDirPath = mCurrentDir.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	// Keeps only non-hidden directories; listFiles returns null when aDir cannot be listed.
    	File[] dirs = mCurrentDir.listFiles(new FileFilter() {
			
			public boolean accept(File pathname) {
				if (pathname.isDirectory() && !pathname.isHidden()) 
					return true;
				else 
					return false;
			}
		});
    	
    	// When the listing is null, mDirs is not cleared, so the list still shows the earlier
    	// directory's children.
    	if (dirs != null) {
	    	Arrays.sort(dirs, new Comparator<File>() {
				@Override
				public int compare(File object1, File object2) {
					// Case-insensitive order, so "alarms" sorts before "Music" even though 'M'
					// comes before 'a' in plain string order.
					return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
				}    	
			});
	    	
	    	mDirs.clear(); 
	    	for (File dir : dirs) {
	    		mDirs.add(dir);
	    	}
    	}
    	((TextView) findViewById(R.id.current_dir_title)).setText(getResources().getString(R.string.dir_select_folder) + mCurrentDirPath);
    }
    
	/**
	 * Adapter over the outer mDirs list; it holds no copy, so it sees each reload once notified.
	 */
	private class DirListAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;

	    @Override
		public int getCount() {
			return mDirs==null?0:mDirs.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the File; callers look up mDirs directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	    public DirListAdapter(Context context) {
	        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	if (mDirs == null) return null;
	    	
	    	File dir = mDirs.get(position);
	    	
	    	if (convertView == null) {
	    		convertView = mInflater.inflate(R.layout.list_item_dir, parent, false);
	    		
	    		((TextView) convertView.findViewById(R.id.dir_title)).setText(dir.getName());
	    	} else {
	    		((TextView) convertView.findViewById(R.id.dir_title)).setText(dir.getName());
	    	}
	    	
	    	// Directories that can't be written are shown in red
	    	if (!dir.canWrite()) {
	    		((TextView) convertView.findViewById(R.id.dir_title)).setTextColor(Color.RED);
	    	} else {
	    		((TextView) convertView.findViewById(R.id.dir_title)).setTextColor(Color.WHITE);
	    	}
	        
	        return convertView;
	    }
	}

	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// Only writable directories can be entered; taps on others are ignored.
		if (mDirs.get(position).canWrite()) {
			load(mDirs.get(position));
			fDirListAdapter.notifyDataSetChanged();
		}
	}
	
	class DirFinderTask extends AsyncTask<Object, Void, File>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is indeterminate and cancelable; its cancel listener is empty, so
			// cancelling only hides the dialog while the search keeps running.
			mProgressDialog = ProgressDialog.show(me, "", getResources().getText(R.string.backupfolder_searching), true, true, new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialog) {
				}
			});
		}

		@Override
		protected File doInBackground(Object... params) {
			// Searches the external storage tree for a directory matched by the two given names,
			// returning null when nothing is found.
			return new DirFinder("appmonster2","old_style_backup").find(Environment.getExternalStorageDirectory());			
		}

		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			mProgressDialog.dismiss();
			
			// A found directory becomes current but is not saved until the user confirms with the
			// set button.
			if (result != null) {
				load(result);
				fDirListAdapter.notifyDataSetChanged();
				UIUtils.showOkAlert(me, android.R.drawable.ic_dialog_alert, R.string.backupfolder, R.string.backupfolder_found);
			} else {
				UIUtils.showOkAlert(me, android.R.drawable.ic_dialog_alert, R.string.backupfolder, R.string.backupfolder_not_found);
			}
		}
		
		
		
	}
    
}
