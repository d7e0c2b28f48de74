/*
 * Builds a title-less, cancelable about dialog from the about layout, with a close button that
 * dismisses it. Each setter puts a resource id into one view of that layout and returns the same
 * instance, so calls can be chained and then finished with show(). The setters work on views
 * inflated in the constructor.
 */
package com.wellanix.lib.gf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutDialog {
	
	/**
	 * Created once in the constructor; every setter looks up its view inside this dialog, so the
	 * about layout must hold all of those ids.
	 */
	Dialog dialog;

	public AboutDialog(Context context){
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.about);
	    dialog.setCancelable(true);
	    dialog.setCanceledOnTouchOutside(true);
		
		// The listener dismisses the same dialog that show() displays; after hideButton() the user
		// can still close it with back or an outside touch, since cancel is enabled above.
		final Button b = (Button) dialog.findViewById (R.id.button_close);
		b.setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) { 
	        	dialog.dismiss();
	        } 
		});
		
	}
    
	/**
	 * Setters take resource ids, not literal values, and the cast assumes the view with that id
	 * has the cast type.
	 */
	public AboutDialog setAppIcon(int id){
		((ImageView)dialog.findViewById(R.id.iv_appicon)).setImageResource(id);
		return this;
	}
	
	public AboutDialog setAppName(int id){
		((TextView)dialog.findViewById(R.id.name_view)).setText(id);
		return this;
	}
	
	public AboutDialog setAppVersion(int id){
		((TextView)dialog.findViewById(R.id.version_view)).setText(id);
		return this;
	}
	
	public AboutDialog setAppText(int id){
		((TextView)dialog.findViewById(R.id.cpy_view)).setText(id);
		return this;
	}
	
	public AboutDialog setAppLink(int id){
		((TextView)dialog.findViewById(R.id.link_view)).setText(id);
		return this;
	}
	
	public AboutDialog setChangeLog(int id){
		((TextView)dialog.findViewById(R.id.changelog_view)).setText(id);
		return this;
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden button takes no layout space.
	 */
	public AboutDialog hideButton(){
		((Button)dialog.findViewById(R.id.button_close)).setVisibility(View.GONE);
		return this;
	}
	
	public void show(){
		dialog.show();
	}
	
	

}
