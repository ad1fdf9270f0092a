/*
 * One non-cancelable progress dialog per screen, created on first show and reused; dismiss does
 * nothing when it is not showing, and onDestroy dismisses it.
 */
package com.bytedance.ttgame.sdk.module.ui;

import android.app.Dialog;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

/** An SDK screen that can cover itself with a loading dialog while a request runs. */
public class BaseGameActivity extends AppCompatActivity {
    private Dialog loadingDialog;

    public void showLoadingDialog() {
        // A show after finish() is ignored.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.setContentView(new ProgressBar(this));
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the dialog is not left attached to a destroyed window.
        dismissLoadingDialog();
        super.onDestroy();
    }
}
