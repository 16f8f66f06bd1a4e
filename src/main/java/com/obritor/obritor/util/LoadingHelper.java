/*
 * Keeps one process-wide spinner dialog: inject builds it for a context and triggerLoading shows
 * or hides it. triggerLoading does nothing until inject has run.
 */
package com.obritor.obritor.util;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingHelper {

    private ProgressDialog mDialog;

    private static LoadingHelper sInstance;

    public static LoadingHelper instance() {
        if (null == sInstance) {
            sInstance = new LoadingHelper();
        }
        return sInstance;
    }

    private LoadingHelper() {
    }

    /**
     * A dialog already on screen is kept and the new context ignored; a hidden one is replaced by
     * a non-cancelable indeterminate spinner for this context.
     */
    public void inject(Context context) {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                return;
            } else {
                mDialog.dismiss();
                mDialog = null;
            }
        }
        mDialog = new ProgressDialog(context);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage("Loading....");
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
    }

    public void triggerLoading(boolean isTriggered) {
        if (mDialog != null) {
            if (isTriggered) {
                // Dismissing before show means a repeated trigger re-shows the same dialog.
                mDialog.dismiss();
                mDialog.show();
            } else {
                mDialog.dismiss();
            }
        }
    }
}
