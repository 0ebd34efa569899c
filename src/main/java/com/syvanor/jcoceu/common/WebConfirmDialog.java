/*
 * Shows a styled dialog for a page's JavaScript confirm() and reports the user's choice, together
 * with the pending JsResult, to a listener. The constructor builds and shows a separate Dialog
 * with the myDialog style. setOnConfirmDialogListener must be called before any button is clicked,
 * because each click handler reads the listener field at click time.
 */
package com.syvanor.jcoceu.common;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syvanor.jcoceu.R;

public class WebConfirmDialog extends Dialog {

	private OnConfirmDialogListener ConfirmDialogListener;
	
	public interface OnConfirmDialogListener {
		public abstract void userSelectedAValue(Boolean booleanValue, JsResult jsResult);
	    public abstract void userCanceled(JsResult jsResult);
	}
	
	public WebConfirmDialog(Context context, String message, String title, final JsResult jsResult) {
		super(context);
		
		// The inner Dialog carries the layout and the buttons, and the click handlers cancel it
		// rather than this object.
		final Dialog dialog = new Dialog(context, R.style.myDialog);
		View view = LayoutInflater.from(context).inflate(R.layout.co_dialog, null);
		
		dialog.setContentView(view);
		
		// Set Title       
		((TextView) view.findViewById(R.id.textview_CoDialog_Title)).setText(title);
		
		// Set Message
        ((TextView) view.findViewById(R.id.textview_CoDialog_Message)).setText(message);
        
        ((ImageButton) view.findViewById(R.id.imagebutton_CoDialog_Close)).setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View arg0) {
        		ConfirmDialogListener.userCanceled(jsResult);
                dialog.cancel();
            }
        });
		// Back key and outside touches cannot close it, so it ends only through one of the three
		// buttons, and each of them answers the JsResult through the listener.
		dialog.setCancelable(false); 
		// Set button
        ((Button) view.findViewById(R.id.button_CoDialog_Cancel)).setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		ConfirmDialogListener.userSelectedAValue(false, jsResult);
                dialog.cancel();
            }
        });

        
        ((Button) view.findViewById(R.id.button_CoDialog_Confirm)).setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		ConfirmDialogListener.userSelectedAValue(true, jsResult);
        		dialog.cancel();
            }
        });
		
		// show dialog 
		dialog.show();
	}
	
	public void setOnConfirmDialogListener(OnConfirmDialogListener onConfirmDialogListener) {
		// Replaces any earlier listener; the close button reports userCanceled, Cancel reports
		// false and Confirm reports true.
		ConfirmDialogListener = onConfirmDialogListener;
	}
}
