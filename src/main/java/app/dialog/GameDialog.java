/*
 * Holds a dialog's id, title and message, and leaves building the Android Dialog to subclasses.
 * Creating and dismissing happen only on the UI thread. dialog is written by the posted show task,
 * so it stays null until that task has run.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;

import app.AppContext;
import app.editor.Logger;
import app.util.Utils2;

/**
 * Base of the Android dialogs the service code shows over the game: builds its dialog on the UI
 * thread of the activity in AppContext.context.
 */
public abstract class GameDialog {
    public final int id;
    public final String title;
    public final String message;
    public Dialog dialog;

    public GameDialog(int id, String title, String message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** Builds the Android dialog; called on the UI thread. */
    protected abstract Dialog createDialog(Activity activity);

    /** Shows the dialog; may be called from any thread. Without an activity it is only logged. */
    public void show() {
        // On desktop the context stays null, so the instanceof check fails and only the log line
        // is written.
        if (!(AppContext.context instanceof Activity)) {
            Logger.info("GameDialog " + id + " not shown (no activity): " + title + " - " + message);
            return;
        }
        final Activity activity = (Activity) AppContext.context;
        Utils2.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity can start finishing between the post and the run; in that case
                // nothing is built or shown.
                if (activity.isFinishing())
                    return;
                dialog = createDialog(activity);
                dialog.show();
            }
        });
    }

    public void dismiss() {
        Utils2.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // dialog is null when show was skipped or its task has not run yet, and then
                // dismiss does nothing.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }
}
