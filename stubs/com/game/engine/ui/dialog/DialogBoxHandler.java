// Stand-in for the maker's dialog helper com.game.engine.ui.dialog.DialogBoxHandler (no registry serves it):
// shows a plain Android alert dialog on the activity in app.AppContext.context.
package com.game.engine.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import app.AppContext;

public class DialogBoxHandler {

    /**
     * Shows a message with up to three buttons (positive, negative, neutral in array order), from
     * any thread; a button closes the dialog. Every caller passes null actions and listener.
     */
    public static void showDialog(int id, final String title, final String message, final String[] buttons, Object actions, Object listener) {
        System.out.println("[stand-in dialog] " + id + " '" + title + "': " + message);
        final Activity activity = AppContext.context instanceof Activity ? (Activity) AppContext.context : null;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false);
                for (int i = 0; buttons != null && i < buttons.length && i < 3; i++) {
                    if (i == 0) b.setPositiveButton(buttons[i], null);
                    else if (i == 1) b.setNegativeButton(buttons[i], null);
                    else b.setNeutralButton(buttons[i], null);
                }
                b.show();
            }
        });
    }
}
