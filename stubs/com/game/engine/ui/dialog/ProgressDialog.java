// Stand-in for the maker's dialog helper com.game.engine.ui.dialog.ProgressDialog (no registry serves it):
// a plain Android progress dialog shown on the activity in app.AppContext.context.
package com.game.engine.ui.dialog;

import android.app.Activity;

import app.AppContext;

/**
 * May be driven from any thread: every change is posted to the activity's UI thread, in call
 * order. Without an activity it only logs.
 */
public class ProgressDialog {
    /** android.app.ProgressDialog style: 0 spinner, 1 horizontal bar. */
    private final int style;
    private String message = "";
    private android.app.ProgressDialog dialog;

    public ProgressDialog(int style) {
        this.style = style;
    }

    private static Activity activity() {
        return AppContext.context instanceof Activity ? (Activity) AppContext.context : null;
    }

    private void onUiThread(final Runnable r) {
        Activity a = activity();
        if (a == null) {
            System.out.println("[stand-in dialog] no activity: " + getClass().getSimpleName() + " '" + message + "'");
            return;
        }
        a.runOnUiThread(r);
    }

    public void setMessage(final String message) {
        this.message = message;
        onUiThread(new Runnable() {
            public void run() {
                if (dialog != null) {
                    dialog.setMessage(message);
                }
            }
        });
    }

    public void setVisible(final boolean visible) {
        onUiThread(new Runnable() {
            public void run() {
                if (visible) {
                    if (dialog == null) {
                        dialog = new android.app.ProgressDialog(activity());
                        dialog.setProgressStyle(style);
                        dialog.setIndeterminate(true);
                        dialog.setCancelable(false);
                    }
                    dialog.setMessage(message);
                    dialog.show();
                } else if (dialog != null) {
                    dialog.hide();
                }
            }
        });
    }

    public void dismiss() {
        onUiThread(new Runnable() {
            public void run() {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }
}
