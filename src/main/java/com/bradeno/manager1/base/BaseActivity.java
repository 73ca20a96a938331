/*
 * Helpers for subclass activities that can be called from any thread, because each one posts its
 * work to the UI thread with runOnUiThread. They show a loading dialog with a message, hide it, or
 * show a short toast. The show and hide helpers share the one LoadingDialog the activity holds.
 */
package com.bradeno.manager1.base;

import android.app.Activity;
import android.widget.Toast;

import com.bradeno.manager1.component.LoadingDialog;

public class BaseActivity extends Activity {
    private LoadingDialog loadingDialog = new LoadingDialog();

    public void showLoading(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    // Dismissing first means a repeated showLoading call closes the dialog and
                    // shows it again with the new message.
                    loadingDialog.dismiss();
                }
                loadingDialog.setMessage(message);
                loadingDialog.show(BaseActivity.this, message, null);
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
