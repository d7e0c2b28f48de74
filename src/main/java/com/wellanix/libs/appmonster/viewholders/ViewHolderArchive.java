/*
 * Holds the views of one archive list row, including a CheckBox that marks the row.
 */
package com.wellanix.libs.appmonster.viewholders;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderArchive {
	 public TextView name;
	 public TextView date;
	 public TextView versions;
	 public TextView size;
	 public TextView state;
	 public ImageView icon;	
	 public CheckBox  mark;
}
