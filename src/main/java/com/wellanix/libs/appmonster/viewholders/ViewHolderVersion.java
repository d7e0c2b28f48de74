/*
 * Holds the text views of one version row, including its installed and keep marks.
 */
package com.wellanix.libs.appmonster.viewholders;

import android.widget.TextView;

public class ViewHolderVersion {
	
	public TextView name;
	public TextView date;
	public TextView code;
	public TextView installedMark;
	public TextView keepMark;
	public TextView size;
	
}
