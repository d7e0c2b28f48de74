/*
 * Searches depth-first below a start directory for a subdirectory whose name matches the wanted
 * parent, ignoring case, and returns that parent's child directory whose name matches the wanted
 * child. Creating a finder records an analytics event carrying the child name. For example, with
 * parent "android" and child "data", a tree holding Android/Data returns that Data directory.
 */
package com.wellanix.libs.appmonster.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public class DirFinder {
	
    private boolean mAbort = false;
	
	private String mWantedParent;
	private String mWantedChild;
	
	public DirFinder(String wantedparent, String wantedchild) {
		mWantedParent = wantedparent;
		mWantedChild = wantedchild;
		
        Statistic.getInstance().log("dir_finder", wantedchild);
	}
	
	public File find(File startdir) {
		File ret = null;
		
		// While mAbort is true, each call returns null before touching the file system.
		if (mAbort) {
			return ret;
		}
		
		File[] subdirs = startdir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				}
				return false;
			}
		});
		
		// listFiles gives null when startdir is not a readable directory, which ends this branch
		// of the search.
		if (subdirs == null) {
			return ret;
		}
		
		for(File subdir : subdirs) {
			// A matching parent is never searched deeper, even when it has no matching child, so a
			// deeper match below it is not found.
			if (subdir.getName().toLowerCase().equals(mWantedParent.toLowerCase())) {
				File[] wanteddirs = subdir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (new File(dir, name).isDirectory()) {
							if (name.toLowerCase().equals(mWantedChild.toLowerCase())) return true;
						}
						return false;
					}
				});
				
				// When several children match, the first one listFiles returns wins.
				if ((wanteddirs != null) && (wanteddirs.length > 0)) {
					ret = wanteddirs[0];
					break;
				}
			}
			else {
				// Any other directory is searched recursively, and the first result that is not
				// null stops the loop.
				File res = find(subdir);
				if (res != null) {
					ret = res;
					break;
				}
			}
		}
		
		return ret;
	}
}
