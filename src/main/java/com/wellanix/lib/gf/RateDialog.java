/*
 * Shows a rating prompt only after enough counted starts and once the reminder interval has
 * passed, keeping its state in default shared preferences. Each show() call counts as one start
 * while prompting is on. The three buttons record the user's choice: rate and never turn prompting
 * off, and remind stores the current time. Rate also opens the given market URI.
 */
package com.wellanix.lib.gf;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class RateDialog {
	
	Context mContext;
	/**
	 * Minimum milliseconds after a "remind later" tap before show() may display the dialog again.
	 */
	Long mRemind;
	/**
	 * Counted starts needed before the dialog can appear at all.
	 */
	Integer mMinStarts;
	
	Dialog dialog;

	public RateDialog(Context context, final String marketURI, Long remind, int minStarts) { 
		mContext = context;
		mRemind = remind;
		mMinStarts = minStarts;
		
	    dialog = new Dialog(mContext);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rate);
	    // Cancelling with back or an outside touch writes nothing, so the dialog can reappear on
	    // the next show().
	    dialog.setCancelable(true);
	    dialog.setCanceledOnTouchOutside(true);
	    
	    // The buttons share the keys "prefs_rate_on" and "prefs_last_remind" with show(), which
	    // also uses "prefs_rate_starts".
	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	
		Button b = (Button) dialog.findViewById (R.id.btn_rate);
		b.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) { 
	        	//Rate Now => Rate and stops further show up
	        	SharedPreferences.Editor edit = prefs.edit();
	        	// Once false, show() neither counts starts nor displays the dialog.
	        	edit.putBoolean("prefs_rate_on", false);
	        	edit.commit();
	        	dialog.dismiss();
	        	Intent intent_market = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURI));		        
	        	// The preference is committed before this, so prompting stays off even when no app
	        	// can open the URI and the exception is only logged.
	        	try {
	        		mContext.startActivity(intent_market);
	        	} catch (ActivityNotFoundException e) {
	        		e.printStackTrace();
	        	}
	        } 
		});
		
		b = (Button) dialog.findViewById (R.id.btn_remind);
		b.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) { 
	        	//Remind me later  => Remind me later only
	        	SharedPreferences.Editor edit = prefs.edit();
	        	// show() measures the reminder interval from this timestamp.
	        	edit.putLong("prefs_last_remind", System.currentTimeMillis());
	        	edit.commit();
	        	dialog.dismiss();
	        } 
		});
		
		b = (Button) dialog.findViewById (R.id.btn_never);
		b.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) { 
	        	//Rate Never => Stop further show up
	        	SharedPreferences.Editor edit = prefs.edit();
	        	edit.putBoolean("prefs_rate_on", false);
	        	edit.commit();
	        	dialog.dismiss();
	        } 
		});
	}
	
	
	/**
	 * Displays without checking or changing any preference.
	 */
	public void testShow(){
		dialog.show();
	}
	
	public void show(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		if (prefs.getBoolean("prefs_rate_on", true)){
			//increment starts		
			SharedPreferences.Editor edit = prefs.edit();
        	// Committed before the threshold check, so the read below sees the new count; with
        	// minStarts 3, the third call is the first that can display.
        	edit.putInt("prefs_rate_starts", prefs.getInt("prefs_rate_starts", 0)+1);
        	edit.commit();
			
			if (prefs.getInt("prefs_rate_starts", 0) >= mMinStarts){
				
				// With no stored reminder the default 0 makes the difference the whole current
				// time, so it passes; after a remind tap with remind 86400000, calls within one
				// day are skipped.
				if ((System.currentTimeMillis() - (prefs.getLong("prefs_last_remind", 0))) > mRemind){
					dialog.show();	
				}
				
			}
			
			
			
		

		}
	}
	
	

}
