/*
 * Keeps at most one ProgressDialog reference: show creates and stores it, setMessage changes its
 * text only while one is stored, and dismiss closes it and clears the field.
 */
package com.bradeno.manager1.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A spinning loading dialog with a message; dismiss closes the one showing, if any.
 */
public class LoadingDialog {
    private ProgressDialog dialog;

    public void setMessage(String message) {
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    public void show(Context context, String message, DialogInterface.OnCancelListener cancelListener) {
        // The spinner is indeterminate, and the dialog can be cancelled only when a listener is
        // given.
        dialog = ProgressDialog.show(context, null, message, true, cancelListener != null, cancelListener);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
