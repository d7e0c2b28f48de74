/*
 * Holds the views of one app list row: name, dates, version, size, icon, and text marks for admob,
 * app2sd and the two protection states.
 */
package com.wellanix.libs.appmonster.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderApp {
	 public TextView name;
	 public TextView admob;
	 public TextView app2sd;
	 public TextView date;
	 public TextView version;
	 public TextView isprotected;
	 public TextView isprotected_real;
	 public TextView size;
	 public ImageView icon;
}
