// Stand-in for the maker's dialog helper com.game.engine.ui.dialog.DialogBoxHandler (no registry serves it):
// shows a plain Android alert dialog on the activity in app.AppContext.context.
package com.game.engine.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.AppContext;

public class DialogBoxHandler {

    /** Told which button (by index) closed the dialog with the given id. */
    public interface Listener {
        void onDialogButton(int id, int buttonIndex, String action);
    }

    /**
     * Shows a message with up to three buttons (positive, negative, neutral in array order), from
     * any thread. actions, when given, holds one value per button that is handed to the listener.
     */
    public static void showDialog(final int id, final String title, final String message, final String[] buttons, final String[] actions, final Listener listener) {
        System.out.println("[stand-in dialog] " + id + " '" + title + "': " + message);
        final Activity activity = AppContext.context instanceof Activity ? (Activity) AppContext.context : null;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false);
                for (int i = 0; buttons != null && i < buttons.length && i < 3; i++) {
                    final int index = i;
                    DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                            if (listener != null) {
                                listener.onDialogButton(id, index, actions != null && index < actions.length ? actions[index] : null);
                            }
                        }
                    };
                    if (i == 0) b.setPositiveButton(buttons[i], click);
                    else if (i == 1) b.setNegativeButton(buttons[i], click);
                    else b.setNeutralButton(buttons[i], click);
                }
                b.show();
            }
        });
    }
}
