/*
 * Wraps an AlertDialog builder that starts with the system info icon; setters take resource ids
 * and return this for chaining, and show() builds and displays the dialog.
 */
package com.wellanix.lib.gf;

import android.app.AlertDialog;
import android.content.Context;

public class SimpleInfoDialog {
	
	AlertDialog.Builder dialog;

	public SimpleInfoDialog(Context context){
				
		dialog = new AlertDialog.Builder(context);
		
		// Default icon, replaced if setIcon is called.
		dialog.setIcon(android.R.drawable.ic_dialog_info);
	}
	
	public SimpleInfoDialog setIcon(int id){
		dialog.setIcon(id);
		return this;
	}
	
	public SimpleInfoDialog setTitle(int id){
		dialog.setTitle(id);
		return this;
	}
	
	public SimpleInfoDialog setMessage(int id){
		dialog.setMessage(id);
		return this;
	}
	
	public void show(){
		dialog.show();
	}
	
	

}
