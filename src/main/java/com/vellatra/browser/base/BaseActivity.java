/*
 * Sets each subclass's content view at creation from getContentViewId, so a subclass's onCreate
 * can find views right after calling super. It also keeps one loading dialog that is reused across
 * calls.
 */
package com.vellatra.browser.base;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.vellatra.browser.R;

/**
 * Sets the layout named by getContentViewId as the content view, and shows a loading dialog on
 * request.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private Dialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());
    }

    protected abstract int getContentViewId();

    public void showLoading() {
        if (loadingDialog == null) {
            // Built once and reused. It cannot be cancelled, so only dismissLoading closes it.
            loadingDialog = new Dialog(this, R.style.Loading_dialog);
            loadingDialog.setContentView(new ProgressBar(this));
            loadingDialog.setCancelable(false);
        }
        // A finishing activity can no longer show a window, so the dialog is not shown then.
        if (!isFinishing()) {
            loadingDialog.show();
        }
    }

    public void dismissLoading() {
        // Does nothing when no dialog has been built or it is not showing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
