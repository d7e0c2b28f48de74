/*
 * Shows a focusable search popup laid over the lo_bar view of the given activity and manages the
 * soft keyboard for its text field. A non-empty query goes to the IPopupSearcher, and then the
 * keyboard is hidden and the popup closes.
 */
package com.wellanix.libs.appmonster.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.wellanix.libs.appmonster.R;

public class UIParts {

    /**
     * search_layout must contain the views et_search and iv_search, and the activity must contain
     * lo_bar, or the lookups below return null.
     */
    public static void showSearchPopup(final Activity context, int search_layout, final IPopupSearcher parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(search_layout, (ViewGroup) context.findViewById(R.id.popup_element));
        // Passing true makes the popup focusable, so its text field can take keyboard input.
        final PopupWindow pw = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
        final EditText searchField = (EditText) layout.findViewById(R.id.et_search);
        final InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        pw.setBackgroundDrawable(new BitmapDrawable());
        pw.setOutsideTouchable(true);
        // An outside touch closes the popup and is consumed by returning true, while other touches
        // pass on to the popup.
        pw.setTouchInterceptor(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    pw.dismiss();
                    ret = true;
                }
                return ret;
            }
        });
        LinearLayout bar = (LinearLayout) context.findViewById(R.id.lo_bar);
        // The negative bar height moves the popup up over the bar. A bar 48 px tall gives a y
        // offset of -48, so the popup's top lines up with the bar's top.
        pw.showAsDropDown(context.findViewById(R.id.lo_bar), 0, -bar.getHeight());

        mgr.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);

        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // When the field gains focus, the keyboard is forced open. When it loses
                    // focus, the keyboard is hidden using the field's window token.
                    mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    mgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }

        });

        ImageView btn_search = (ImageView) layout.findViewById(R.id.iv_search);
        btn_search.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String word = searchField.getText().toString();
                // An empty query does nothing and leaves the popup open.
                if (word.length() > 0) {
                    parent.search(word);
                    mgr.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    pw.dismiss();
                }
            }
        });

    }
}
