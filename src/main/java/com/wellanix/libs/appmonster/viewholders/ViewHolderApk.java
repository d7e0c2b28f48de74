/*
 * Holds the name, path and icon views of one APK list row.
 */
package com.wellanix.libs.appmonster.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderApk {
	 public TextView name;
	 public TextView path;
	 public ImageView icon;
}
