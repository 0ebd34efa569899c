/*
 * Shows a JavaScript alert as a custom dialog and reports the user's choice through
 * OnAlertDialogListener. The constructor builds and shows a separate styled Dialog at once. Both
 * buttons pass the same JsResult to the listener and then close that dialog.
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

public class WebAlertDialog extends Dialog {

    /**
     * Each method receives the JsResult given to the constructor: the confirm button calls
     * userSelectedAValue, and the close button calls userCanceled.
     */
    public interface OnAlertDialogListener {
        public void userSelectedAValue(JsResult result);
        public void userCanceled(JsResult result);
    }

    private OnAlertDialogListener AlertDialogListener;

    /**
     * The dialog is already showing when the constructor returns, so this must be called right
     * after construction, before a button is tapped.
     */
    public void setOnAlertDialogListener(OnAlertDialogListener e) {
        AlertDialogListener = e;
    }

    public WebAlertDialog(Context context, String message, String title, final JsResult result) {
        super(context);

        final Dialog dialog = new Dialog(context, R.style.myDialog);
        View myView = LayoutInflater.from(context).inflate(R.layout.co_dialogalert, null);

        //Set view here
        dialog.setContentView(myView);

        //set texts here
        TextView textviewTitle = myView.findViewById(R.id.textview_CoDialog_Title);
        textviewTitle.setText(title);
        TextView textviewMessage = myView.findViewById(R.id.textview_CoDialog_Message);
        textviewMessage.setText(message);

        //close button cancels the alert
        ImageButton imagebuttonClose = myView.findViewById(R.id.imagebutton_CoDialog_Close);
        imagebuttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogListener.userCanceled(result);
                dialog.cancel();
            }
        });
        //confirm button accepts the alert
        Button buttonView = myView.findViewById(R.id.button_CoDialog_Confirm);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogListener.userSelectedAValue(result);
                dialog.cancel();
            }
        });

        // Back and outside taps don't dismiss the dialog, so one of the two buttons always decides
        // the result.
        dialog.setCancelable(false);
        dialog.show();
    }
}
